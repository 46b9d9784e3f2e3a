/*
 * Draws a fixed-colour full ring as a track and, over it, a round-capped arc in the button colour
 * whose sweep follows the stored percentage. setProgress stores the value and calls invalidate,
 * and onDraw rebuilds the ring bounds from the current view size on every draw.
 */
package com.quabenix.albatha.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quabenix.albatha.R;

/**
 * A ring whose arc, drawn clockwise from the top, is filled to the percentage given to setProgress.
 */
public class CircleProgressBar extends View {

    /**
     * Both paints get the same stroke width in the constructor, and onDraw reads that width back
     * from trackPaint to inset the ring.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * Read as a percentage by onDraw; setProgress stores it without clamping.
     */
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = Utils.dpToPx(context, 10);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.btn_color));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half the stroke keeps it
        // inside the view; a 10dp stroke puts the ring 5dp in from each side.
        float inset = trackPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, trackPaint);
        // An angle of -90 starts the arc at twelve o'clock. Dividing by 100f keeps the fraction,
        // so 25 gives a 90-degree sweep and 33 gives 118.8.
        canvas.drawArc(ring, -90, 360 * progress / 100f, false, progressPaint);
    }
}
