/*
 * Each draw takes the scan frame from the CameraManager singleton, shades the four areas around
 * it, paints the corner marks and the moving line, writes the tip below, then schedules another
 * draw of the frame area 30 ms later, so the animation keeps itself going. Until
 * CameraManager.init has run, nothing is drawn and no redraw is scheduled.
 */
package com.belsalin.hbydt.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belsalin.hbydt.zxing.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside the scan frame, marks the frame's
 * corners, moves a scan line down the frame and shows a tip below it.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 30L;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTipText = "";
    private int mLineOffset = 0;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setTipText(String text) {
        mTipText = text == null ? "" : text;
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.get();
        if (manager == null) {
            return;
        }
        Rect frame = manager.getFramingRect();
        int width = getWidth(), height = getHeight();
        mPaint.setColor(0x60000000);
        // Top and bottom bands span the full width while the side strips span only the frame's
        // height, so the four rects cover everything outside the frame without overlapping.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setColor(0xFF00C000);
        // Example: a frame 600 wide gives marks 60 long and max(4, 10) = 10 thick.
        int len = frame.width() / 10, thick = Math.max(4, len / 6);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, mPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, mPaint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, mPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, mPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, mPaint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, mPaint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, mPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, mPaint);

        // The line moves a hundredth of the frame height per draw, at least one pixel, and wraps
        // back to the top; a 500-high frame steps by 5 and takes 100 draws per pass. The max(1,
        // ...) guards keep the modulo from dividing by zero for an empty frame.
        mLineOffset = (mLineOffset + Math.max(1, frame.height() / 100)) % Math.max(1, frame.height());
        canvas.drawRect(frame.left + thick, frame.top + mLineOffset, frame.right - thick, frame.top + mLineOffset + 2, mPaint);

        mPaint.setColor(0xFFFFFFFF);
        canvas.drawText(mTipText, width / 2f, frame.bottom + mPaint.getTextSize() * 2, mPaint);

        // Only the frame's rectangle is invalidated, so the shaded outside is not redrawn with
        // every step.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
