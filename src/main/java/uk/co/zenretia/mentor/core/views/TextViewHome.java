/*
 * Text view that, after drawing its text each time, reports its right edge in parent coordinates
 * to an optional IDraw listener. A single field holds the listener, and leaving it null turns the
 * callback off.
 */
package uk.co.zenretia.mentor.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewHome extends TextView{

    IDraw iDraw;

	public TextViewHome(Context context) {
		super(context);
		
	}

	public TextViewHome(Context context, AttributeSet attrs) {
		super(context, attrs);


	}
	public TextViewHome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		
	}

    public void setListener(IDraw iDraw) {
        this.iDraw = iDraw;
    }
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iDraw != null) {
            iDraw.onDraw(getRight());
        }
    }

    public interface IDraw {
        void onDraw(int left);
    }
}
