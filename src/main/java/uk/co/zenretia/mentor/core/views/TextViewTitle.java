/*
 * Text view that, after each draw, reports its left edge in parent coordinates to an optional
 * TextViewHome.IDraw listener. TextViewHome uses the same callback with its right edge.
 */
package uk.co.zenretia.mentor.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTitle extends TextView{

	public TextViewTitle(Context context) {
		super(context);
	}

    TextViewHome.IDraw iDraw;

    public void setListener(TextViewHome.IDraw iDraw) {
        this.iDraw = iDraw;
    }
	
	public TextViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);


	}
	public TextViewTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		
	}
    @SuppressLint("WrongCall")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (iDraw != null) {
            // Called after super.onDraw, so the listener hears of the position only once the text
            // has been drawn.
            iDraw.onDraw(getLeft());
        }

    }
}
