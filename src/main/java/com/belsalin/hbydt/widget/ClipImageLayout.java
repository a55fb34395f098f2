/*
 * Lets the user crop a picture to a square. The layout holds one ClipZoomImageView filling it and,
 * after drawing it, dims everything outside that view's frame() square and outlines the square.
 * The inner view keeps its own Matrix. The Matrix is fitted when a picture or a size arrives and
 * then changed by pinch and drag. After each change it is pushed back so the picture still covers
 * the frame, and clip() renders the inner view and cuts the frame out.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Picture cropping: a picture that can be moved and pinch-zoomed under a square frame in the
 * middle (side = the smaller of width and height). clip() returns what the frame shows.
 */
public class ClipImageLayout extends RelativeLayout {
    private final ClipZoomImageView mZoomImageView;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mZoomImageView = new ClipZoomImageView(context);
        addView(mZoomImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ClipZoomImageView getZoomImageView() {
        return mZoomImageView;
    }

    public Bitmap clip() {
        return mZoomImageView.clip();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Children are drawn first so the shading lies over the picture; the four bands (full
        // width above and below, then left and right between frame.top and frame.bottom) do not
        // overlap, so no area is darkened twice.
        RectF frame = mZoomImageView.frame();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xAA000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, mPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, mPaint);
    }

    /**
     * The picture under the frame. It always covers the frame: the smallest zoom just fills it,
     * the largest is four times that.
     */
    public static class ClipZoomImageView extends ImageView {
        private final Matrix mMatrix = new Matrix();
        private final ScaleGestureDetector mScaleDetector;
        private String mImagePath = "";
        /**
         * True once the matrix fits the current picture and size; setImageBitmap and onSizeChanged
         * clear it so the next onGlobalLayout1 fits again.
         */
        private boolean mFitted = false;
        private float mMinScale = 1;
        private float mLastX, mLastY;
        /**
         * Pointer count of the previous event; a change in it makes the next event a new starting
         * point rather than a move.
         */
        private int mLastPointerCount;

        public ClipZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = currentScale();
                    // The factor is clamped so the resulting scale stays in range: with a minimum
                    // of 1.08 and a current scale of 4.0, a pinch factor of 1.2 is cut to 4.32 /
                    // 4.0 = 1.08. Zooming out about the focus point can uncover a frame edge,
                    // hence applyMatrix.
                    float factor = Math.max(mMinScale / scale, Math.min(mMinScale * 4 / scale, detector.getScaleFactor()));
                    mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    applyMatrix();
                    return true;
                }
            });
        }

        /**
         * The file the picture came from; empty when it came from memory.
         */
        public void setImagePath(String path) {
            mImagePath = path == null ? "" : path;
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
            mFitted = false;
            // If the view is not laid out yet, this returns early and the later onSizeChanged does
            // the fitting.
            onGlobalLayout1();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mFitted = false;
            onGlobalLayout1();
        }

        /**
         * Centres the picture and zooms it to just fill the frame, once per picture and size;
         * does nothing before the view is laid out or the picture is set.
         */
        public void onGlobalLayout1() {
            Drawable d = getDrawable();
            if (mFitted || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
                return;
            }
            float side = frame().width();
            // The larger ratio makes the shorter side match the frame. Example: a 1080 x 1920 view
            // has a 1080 frame; a 2000 x 1000 picture gets max(0.54, 1.08) = 1.08, becomes 2160 x
            // 1080 and is moved by (-540, 420) to centre it.
            mMinScale = Math.max(side / d.getIntrinsicWidth(), side / d.getIntrinsicHeight());
            mMatrix.setScale(mMinScale, mMinScale);
            mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * mMinScale) / 2,
                    (getHeight() - d.getIntrinsicHeight() * mMinScale) / 2);
            setImageMatrix(mMatrix);
            mFitted = true;
        }

        RectF frame() {
            float side = Math.min(getWidth(), getHeight());
            return new RectF((getWidth() - side) / 2, (getHeight() - side) / 2,
                    (getWidth() + side) / 2, (getHeight() + side) / 2);
        }

        private float currentScale() {
            float[] values = new float[9];
            mMatrix.getValues(values);
            // Only scales and translations are ever applied to mMatrix, so the x scale entry is
            // the zoom level.
            return values[Matrix.MSCALE_X];
        }

        /**
         * Moves the picture back where it would leave part of the frame uncovered.
         */
        private void applyMatrix() {
            Drawable d = getDrawable();
            if (d != null) {
                RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                mMatrix.mapRect(rect);
                RectF frame = frame();
                // Each axis is corrected on one side: a left edge inside the frame is pulled back
                // to the frame's left, otherwise a right edge inside is pushed out to the frame's
                // right. With the scale kept at or above the fit scale, the picture is at least as
                // large as the frame.
                float dx = rect.left > frame.left ? frame.left - rect.left : rect.right < frame.right ? frame.right - rect.right : 0;
                float dy = rect.top > frame.top ? frame.top - rect.top : rect.bottom < frame.bottom ? frame.bottom - rect.bottom : 0;
                mMatrix.postTranslate(dx, dy);
            }
            setImageMatrix(mMatrix);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getDrawable() == null) {
                return true;
            }
            mScaleDetector.onTouchEvent(event);
            float x = 0, y = 0;
            int count = event.getPointerCount();
            // Works on the average of all pointers, so a two-finger gesture pans as well as zooms.
            for (int i = 0; i < count; i++) {
                x += event.getX(i) / count;
                y += event.getY(i) / count;
            }
            // Adding or lifting a finger makes the average jump; that event only records the new
            // position instead of moving the picture.
            if (count != mLastPointerCount || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLastPointerCount = count;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mMatrix.postTranslate(x - mLastX, y - mLastY);
                applyMatrix();
            }
            mLastX = x;
            mLastY = y;
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mLastPointerCount = 0;
            }
            return true;
        }

        Bitmap clip() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // Draws only this view, not the parent's shading, into a view-sized bitmap, then cuts
            // out the frame square.
            draw(new Canvas(bitmap));
            RectF frame = frame();
            return Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top, (int) frame.width(), (int) frame.height());
        }
    }
}
