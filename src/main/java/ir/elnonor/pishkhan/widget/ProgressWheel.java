/*
 * Draws a light grey full ring and, over it, an arc in the mainRed_color colour whose sweep is the
 * progress in degrees. setProgress stores the clamped value and asks the view to redraw.
 */
package ir.elnonor.pishkhan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ir.elnonor.pishkhan.R;

/**
 * A ring that fills clockwise from the top as the progress, in degrees, goes from 0 to 360.
 */
public class ProgressWheel extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width is 3 dp converted to pixels, and both paints share it.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(getResources().getColor(R.color.mainRed_color));
    }

    /** Sets the filled part in degrees; values outside 0..360 are clamped. */
    public void setProgress(int degrees) {
        // For example, 400 becomes 360 (a full ring) and -5 becomes 0 (the track only).
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is inset by half the stroke width. The stroke is drawn centred on the bounds,
        // so without the inset it would be cut off at the view's edges or padding.
        float inset = arcPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // Angle 0 is at three o'clock, so starting at -90 begins the arc at the top, and a
        // positive sweep runs clockwise; 90 fills the top-right quarter.
        canvas.drawArc(bounds, -90, progress, false, arcPaint);
    }
}
