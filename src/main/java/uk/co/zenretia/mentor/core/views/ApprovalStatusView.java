/*
 * Draws one anti-aliased filled circle centred in the view, its diameter the shorter side;
 * setCircleColor changes the paint, and invalidate asks for a redraw.
 */
package uk.co.zenretia.mentor.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled dot showing an approval status in the colour set with setCircleColor.
 */
public class ApprovalStatusView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ApprovalStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        // Grey until setCircleColor is called.
        paint.setColor(Color.parseColor("#98a6ad"));
    }

    public void setCircleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 40 by 24 view gets radius 12, centred at (20, 12).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
