// Stand-in: local replacement of the PhotoView library: an ImageView that zooms with a pinch (between the
// minimum and maximum scale) and steps minimum -> medium -> maximum on a double tap; taps stay clicks.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float mMinScale = 1f;
    private float mMediumScale = 1.75f;
    private float mMaxScale = 3f;
    private OnScaleChangedListener mScaleListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mTapDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoom(getScale() * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float s = getScale();
                zoom(s < mMediumScale ? mMediumScale : s < mMaxScale ? mMaxScale : mMinScale, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Unlike PhotoView, which throws IllegalArgumentException unless minimum < medium < maximum,
     * this stub stores any value unchecked.
     */
    public void setMaximumScale(float scale) {
        mMaxScale = scale;
    }

    public void setMediumScale(float scale) {
        mMediumScale = scale;
    }

    public float getMinimumScale() {
        return mMinScale;
    }

    public float getScale() {
        return getScaleX();
    }

    public void setScale(float scale) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mScaleListener = listener;
    }

    private void zoom(float scale, float focusX, float focusY) {
        float s = Math.max(mMinScale, Math.min(mMaxScale, scale));
        float factor = s / getScale();
        if (factor == 1f) {
            return;
        }
        setPivotX(focusX);
        setPivotY(focusY);
        // This stub scales the whole view about the focus point, not the image inside the view's
        // bounds as PhotoView does, and it offers no panning of a zoomed image.
        setScaleX(s);
        setScaleY(s);
        if (mScaleListener != null) {
            mScaleListener.onScaleChange(factor, focusX, focusY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }
}
