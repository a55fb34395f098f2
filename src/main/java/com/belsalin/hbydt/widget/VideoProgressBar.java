/*
 * Draws a progress ring sized to the smaller side of the view: a faint full circle as the track, a
 * white arc over it whose sweep follows the stored percent, and the percent as text centred in the
 * ring; setProgress stores the value and asks for a redraw.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress of a video download: a ring that fills clockwise from the top, with the percent
 * in the middle. setProgress takes 0 to 100.
 */
public class VideoProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress = 0;

    public VideoProgressBar(Context context) {
        this(context, null);
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped rather than refused, so 150 draws as 100 and -5 as 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Example: a 120 by 200 view gives size 120 and stroke 10, so the oval runs from (10, 50)
        // to (110, 150), the centred square inset by one stroke.
        float stroke = size / 12;
        mOval.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x66FFFFFF);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.WHITE);
        // -90 degrees is the top, and 3.6 degrees per percent makes 100 a full turn, so 25 sweeps
        // 90 degrees clockwise to the right side.
        canvas.drawArc(mOval, -90, mProgress * 3.6f, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(size / 4);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // far enough to centre the digits vertically.
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
