/*
 * Lets the user zoom, pan, fling and tap a picture drawn by a PlaySurfaceView by keeping one
 * Matrix that maps the padded viewport rectangle onto the rectangle where the image appears, and
 * by handing that matrix to the base view through setTransform after every change. Touch events go
 * to a ScaleGestureDetector and a GestureDetector. Pinch and drag edit the matrix directly, while
 * double tap, fling and the snap-back after the finger lifts animate a rectangle towards
 * mDestinationRect and rebuild the matrix from it on each frame. The fitted rectangle
 * mOriginalDisplayRect, built from the image aspect ratio, the viewport and the ScaleType, is the
 * 1x reference for every limit. The mGestureState bits and the single mGestureAnimator are shared
 * by all handlers, and onRestore waits until both are idle before it corrects the position.
 */
package com.belsalin.hbydt.widget;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.belsalin.playsdk.PlaySurfaceView;

/**
 * Gesture handling stays off until setEnableGestureFlag sets bits. Without a positive image size
 * and a non-empty view, mOriginalDisplayRect stays empty and the handlers that would move the
 * image give up.
 */
public class GesturePlaySurfaceView extends PlaySurfaceView {

    static final String TAG = GesturePlaySurfaceView.class.getSimpleName();

    /**
     * This is the value after construction: every flag-checked callback stays inactive and
     * onRestore returns at once.
     */
    public static final int GESTURE_FLAG_NONE = 0x0;

    /**
     * 是否启用缩放手势
     */
    public static final int GESTURE_FLAG_SCALE = 0x1 << 0;

    /**
     * 是否启用滚动手势
     */
    public static final int GESTURE_FLAG_SCROLL = 0x1 << 1;

    /**
     * 是否启用快滑手势
     */
    public static final int GESTURE_FLAG_FLING = 0x1 << 2;

    /**
     * 是否启用单击手势
     */
    public static final int GESTURE_FLAG_SINGLE_TAP = 0x1 << 4;

    /**
     * 是否启用双击手势
     */
    public static final int GESTURE_FLAG_DOUBLE_TAP = 0x1 << 5;

    /**
     * 是否启用长按手势
     */
    public static final int GESTURE_FLAG_LONG_PRESS = 0x1 << 6;

    /**
     * 是否启用按下手势
     */
    public static final int GESTURE_FLAG_DOWN = 0x1 << 7;

    /**
     * 全部
     */
    public static final int GESTURE_FLAG_ALL = GESTURE_FLAG_SCALE | GESTURE_FLAG_SCROLL | GESTURE_FLAG_FLING | GESTURE_FLAG_SINGLE_TAP | GESTURE_FLAG_DOUBLE_TAP | GESTURE_FLAG_LONG_PRESS | GESTURE_FLAG_DOWN;

    /**
     * Scale 1 is measured against mOriginalDisplayRect; onRestore snaps anything smaller back to
     * the fitted rect, and setDoubleTapFactor uses it as the lower clamp.
     */
    protected static final float SCALE_FACTOR_1X = 1f;

    /**
     * Chooses how calcOriginalDisplayRect fits the image into the viewport; changing it through
     * setScaleType recomputes the fitted rect and resets the zoom.
     */
    public static enum ScaleType {
        /**
         * 拉伸模式，充满视图
         */
        FIT_XY,
        /**
         * 适应中心模式(居中且整个显示，当图像过小时放大)
         */
        FIT_CENTER,
    }

    /**
     * Each callback receives the view and an image rectangle in view coordinates; the RectF passed
     * is one of the view's own working rectangles that later gestures overwrite, so a listener
     * that keeps it should copy it.
     */
    public static interface OnGestureChangeListener {
        /**
         * Sent from GestureDetector's onDown only when GESTURE_FLAG_DOWN is set, after the display
         * rect has been recomputed from the matrix.
         */
        void onImageDown(GesturePlaySurfaceView view, RectF current, MotionEvent event);

        /**
         * Fires on every matrix change: initial placement, each pinch or scroll step, and each
         * animation frame.
         */
        void onImageChanged(GesturePlaySurfaceView view, RectF current);

        void onImageSingleTapConfirmed(GesturePlaySurfaceView view, RectF current, MotionEvent event);

        /**
         * Called before the view starts its own zoom animation, so current is the rect from before
         * the tap.
         */
        void onImageDoubleTap(GesturePlaySurfaceView view, RectF current, MotionEvent event);

        void onImageLongPress(GesturePlaySurfaceView view, RectF current, MotionEvent event);

        /**
         * distanceX and distanceY come straight from GestureDetector; the image itself moves by
         * their negation after border limiting.
         */
        void onImageScroll(GesturePlaySurfaceView view, RectF current, MotionEvent event1, MotionEvent event2, float distanceX, float distanceY);
    }

    /**
     * Empty implementation so a listener can override only the callbacks it needs.
     */
    public static class SimpleOnGestureChangeListener implements OnGestureChangeListener {

        @Override
        public void onImageDown(GesturePlaySurfaceView view, RectF current, MotionEvent event) {
            return;
        }

        @Override
        public void onImageChanged(GesturePlaySurfaceView view, RectF current) {
            return;
        }

        @Override
        public void onImageSingleTapConfirmed(GesturePlaySurfaceView view, RectF current, MotionEvent event) {
            return;
        }

        @Override
        public void onImageDoubleTap(GesturePlaySurfaceView view, RectF current, MotionEvent event) {
            return;
        }

        @Override
        public void onImageLongPress(GesturePlaySurfaceView view, RectF current, MotionEvent event) {
            return;
        }

        @Override
        public void onImageScroll(GesturePlaySurfaceView view, RectF current, MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return;
        }
    }

    /**
     * 最小缩放倍数，低于此值不再缩小
     * 松手后回弹到原始大小
     */
    protected static final float MIN_LIMITED_SCALE_FACTOR = 0.6f;

    /**
     * 最大缩放倍数
     * 超过此值时将有缩放阻力，松手后回弹
     */
    protected static final float MAX_SCALE_FACTOR = 4f;

    /**
     * 最大缩放倍数上限，超过此值不再放大
     */
    protected static final float MAX_LIMITED_SCALE_FACTOR = 6f;

    /**
     * A zoom beyond this many times the fitted size is shrunk back to exactly this factor by
     * onRestore once the fingers lift.
     */
    public float getMaxScaleFactor() {
        return MAX_SCALE_FACTOR;
    }

    /**
     * FIT_XY fills the viewport and ignores the image ratio for placement, though limitBorder
     * still uses the ratio.
     */
    protected ScaleType mScaleType = ScaleType.FIT_XY;

    protected int mImageWidth = 0;

    protected int mImageHeight = 0;

    /**
     * Width divided by height, or 0 while either dimension is not positive; 0 makes
     * calcOriginalDisplayRect empty the fitted rect.
     */
    protected float mImageRatio = 0;

    /**
     * 图像显示区域
     * 以视图左上角为坐标原点
     */
    protected final RectF mDisplayRect = new RectF();

    /**
     * 图像在当前缩放填充方式下的大小
     */
    protected final RectF mOriginalDisplayRect = new RectF();

    /**
     * 目标显示区域(图像区域 or 视图区域)
     */
    private final RectF mDestinationRect = new RectF();

    /**
     * 图像可显示区域
     * 以视图左上角为坐标原点，去除了padding
     */
    protected final RectF mViewportRect = new RectF();

    /**
     * 图像变换矩阵
     */
    protected final Matrix mMatrix = new Matrix();

    /**
     * Zoom level a double tap applies from the fitted state, clamped to 1..MAX_SCALE_FACTOR by
     * setDoubleTapFactor; at 1 a double tap never zooms in.
     */
    protected float mDoubleTapFactor = 1f;

    /**
     * Bitmask of GESTURE_FLAG_* values; each listener callback tests its own bit.
     */
    protected int mEnableGestureFlag = GESTURE_FLAG_NONE;

    /**
     * Both detectors are fed every touch event in onTouchEvent.
     */
    protected GestureDetector mGestureDetector;

    protected ScaleGestureDetector mScaleGestureDetector;

    /**
     * May be null; every call site checks before invoking it.
     */
    protected OnGestureChangeListener mOnGestureChangeListener;

    public GesturePlaySurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public GesturePlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GesturePlaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Shared by all three constructors; the detectors call back into the inner listener classes,
     * which read and write this view's fields.
     */
    private void initView(final Context context) {

        mEnableGestureFlag = GESTURE_FLAG_NONE;

        mGestureState = 0;

        mScaleType = ScaleType.FIT_XY;

        mOnGestureChangeListener = null;

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());

        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 去除padding
        mViewportRect.left = getPaddingLeft();
        mViewportRect.top = getPaddingTop();
        // The viewport excludes padding, so the fitted rect and all border limits respect it.
        mViewportRect.right = w - getPaddingRight();
        mViewportRect.bottom = h - getPaddingBottom();
        // A size change discards the current zoom: the matrix is rebuilt from the new fitted rect,
        // but only when that rect is non-empty, which needs a known image size.
        if (calcOriginalDisplayRect()) {
            placeInitialImage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event, scale first; their return values are ignored, and the
        // base onTouchEvent result decides whether the event stream keeps arriving.
        mScaleGestureDetector.onTouchEvent(event);

        mGestureDetector.onTouchEvent(event);

        // Lift or cancel ends the gesture; onRestore then pulls an over-zoomed, under-zoomed or
        // off-border image back into range, waiting first if a gesture or animation is still
        // running.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //恢复
                Log.i(TAG, "onTouchEvent: " + event.getActionMasked() + ", 请求onRestore()");
                onRestore();
                break;
            default:
                break;
        }

        // setEnableGestureFlag makes the view long-clickable, and a long-clickable View consumes
        // ACTION_DOWN, so the rest of the gesture is delivered here.
        return super.onTouchEvent(event);
    }

    /**
     * 计算图像在当前缩放填充方式下的大小
     *
     * @return 成功返回true，失败返回false
     */
    private boolean calcOriginalDisplayRect() {

        // Fails with an empty fitted rect when no image ratio is known or the view has no size
        // yet.
        if (mImageRatio <= 0 || mViewportRect.isEmpty()) {
            mOriginalDisplayRect.setEmpty();
        } else {
            switch (mScaleType) {
                case FIT_CENTER:

                    // FIT_CENTER example: a 1000x500 viewport (ratio 2) and a 1280x720 image
                    // (ratio about 1.778). The view is relatively wider, so the rect spans the
                    // full height and is 500 x 1.778 = 888.9 wide, centred from 55.6 to 944.4.
                    float ratio_view = mViewportRect.width() / mViewportRect.height();

                    // 图像填充
                    if (ratio_view > mImageRatio) {
                        float w = mViewportRect.height() * mImageRatio;
                        mOriginalDisplayRect.left = mViewportRect.centerX() - w / 2f;
                        mOriginalDisplayRect.right = mViewportRect.centerX() + w / 2f;
                        mOriginalDisplayRect.top = mViewportRect.top;
                        mOriginalDisplayRect.bottom = mViewportRect.bottom;
                    } else {
                        // Here the image is relatively wider or equal, so it takes the full
                        // viewport width and a height of width / ratio, centred vertically.
                        float h = mViewportRect.width() / mImageRatio;
                        mOriginalDisplayRect.top = mViewportRect.centerY() - h / 2f;
                        mOriginalDisplayRect.bottom = mViewportRect.centerY() + h / 2f;
                        mOriginalDisplayRect.left = mViewportRect.left;
                        mOriginalDisplayRect.right = mViewportRect.right;
                    }

                    break;

                case FIT_XY:
                default:
                    // FIT_XY stretches to the whole viewport, so the matrix that places it is the
                    // identity.
                    mOriginalDisplayRect.set(mViewportRect);
                    break;
            }
        }

        return !mOriginalDisplayRect.isEmpty();
    }

    /**
     * 计算图像显示矩阵
     *
     * @return 成功返回true，失败返回false
     */
    private boolean calcDisplayRect() {

        // The fitted rect is recomputed here only when it is empty; otherwise it is reused until
        // onSizeChanged, setImageSize or setScaleType recompute it.
        if (mOriginalDisplayRect.isEmpty() && !calcOriginalDisplayRect()) {
            mDisplayRect.setEmpty();

            Log.w(TAG, "calcDisplayRect失败" +
                    ", mViewportRect=" + mViewportRect +
                    ", mOriginalDisplayRect=" + mOriginalDisplayRect +
                    ", mImageWidth=" + mImageWidth +
                    ", mImageHeight=" + mImageHeight
            );

            return false;
        } else {
            // The display rect is the viewport pushed through the current matrix; mapRect returns
            // false only if the matrix stops rectangles staying axis-aligned, which the scales and
            // translations used here never do.
            return mMatrix.mapRect(mDisplayRect, mViewportRect);
        }
    }

    /**
     * Resets zoom and pan: FILL maps the viewport exactly onto the fitted rect, so under
     * FIT_CENTER the matrix scales the viewport down to the centred rect.
     */
    private boolean placeInitialImage() {
        boolean ret = false;
        if (!mViewportRect.isEmpty()
                && !mOriginalDisplayRect.isEmpty()
                && mMatrix.setRectToRect(mViewportRect, mOriginalDisplayRect, Matrix.ScaleToFit.FILL)) {

            setTransform(mMatrix);

            if (mOnGestureChangeListener != null) {
                mOnGestureChangeListener.onImageChanged(this, mOriginalDisplayRect);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Brings the image back within limits after a gesture ends. Below 1x it returns to the fitted
     * rect, above MAX_SCALE_FACTOR it shrinks to exactly that factor around the viewport centre,
     * and otherwise it is only pushed back inside the viewport edges.
     */
    private void onRestore() {
        if ((mEnableGestureFlag & GESTURE_FLAG_ALL) == 0) {
            // 没开启关联手势
            return;
        }

        // A scale, fling or animation still in progress would fight the correction, so the check
        // repeats every 50 ms until both the state bits and the animator are idle.
        if (mGestureState != 0 || (mGestureAnimator != null && mGestureAnimator.isStarted())) {
            // 正在变换
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "延迟onRestore()" +
                            ", mGestureState=" + String.format("0x%x", mGestureState) +
                            ", mGestureAnimator=" + mGestureAnimator);
                    onRestore();
                }
            }, 50);
            return;
        }

        if (!calcDisplayRect()) {
            return;
        }

        // Starts from the current rect; mDestinationRect is scratch space shared with the other
        // handlers.
        mDestinationRect.set(mDisplayRect);

        // 重置矩阵
        if (mDestinationRect.width() + 0.001 < mOriginalDisplayRect.width() * SCALE_FACTOR_1X
                || mDestinationRect.height() + 0.001 < mOriginalDisplayRect.height() * SCALE_FACTOR_1X) {
            // The 0.001 margin in the test above keeps float rounding at exactly 1x from
            // triggering a needless snap to the fitted rect.
            mDestinationRect.set(mOriginalDisplayRect);
        } else if (mDestinationRect.width() > mOriginalDisplayRect.width() * MAX_SCALE_FACTOR
                || mDestinationRect.height() > mOriginalDisplayRect.height() * MAX_SCALE_FACTOR) {
            // 缩放到最大倍数
            float x0 = mViewportRect.centerX();
            // The image point under the viewport centre stays there while the rect shrinks.
            float y0 = mViewportRect.centerY();
            float percentX = (x0 - mDestinationRect.left) / mDestinationRect.width();
            float percentY = (y0 - mDestinationRect.top) / mDestinationRect.height();

            // Worked example: fitted 100x50 (ratio 2) and current 500x250 at 5x. dx = (500 - 400)
            // / 2 = 50 and dy = (250 - 200) / 2 = 25. dx is not greater than dy x 2, so the rect
            // is inset by 50 and 25 per side to 400x200, which is exactly 4x with the aspect kept.
            float originalRatio = mOriginalDisplayRect.width() / mOriginalDisplayRect.height();
            float dx = (mDestinationRect.width() - mOriginalDisplayRect.width() * MAX_SCALE_FACTOR) / 2f;
            float dy = (mDestinationRect.height() - mOriginalDisplayRect.height() * MAX_SCALE_FACTOR) / 2f;

            // Insets by whichever axis overshoots more and derives the other inset from the fitted
            // ratio, so the aspect never drifts.
            if (dx > dy * originalRatio) {
                mDestinationRect.inset(dx, dx / originalRatio);
            } else {
                mDestinationRect.inset(dy * originalRatio, dy);
            }

            // Where the formerly centred image point lands after the inset; the offset moves it
            // back to (x0, y0).
            float x1 = mDestinationRect.left + mDestinationRect.width() * percentX;
            float y1 = mDestinationRect.top + mDestinationRect.height() * percentY;
            mDestinationRect.offset(-(x1 - x0), -(y1 - y0));

            // Re-centring can open a gap at an edge, so the shrunk rect is pushed back against the
            // viewport.
            limitBorder(mDestinationRect, mViewportRect, mImageRatio);
        } else {
            // Between 1x and MAX_SCALE_FACTOR the size is kept and only the position is corrected.
            limitBorder(mDestinationRect, mViewportRect, mImageRatio);
        }

        // Already in place within 0.001 on every edge: no animation is started and the state is
        // cleared.
        if (approximatesRectF(mDisplayRect, mDestinationRect)) {
            mGestureState = 0;
            return;
        }

        Log.i(TAG, "onRestore 恢复图像从" + mDisplayRect + "到" + mDestinationRect);

        // The evaluator interpolates each edge linearly and returns one reused RectF, so each
        // frame's value overwrites the previous one.
        mGestureAnimator = ValueAnimator.ofObject(new TypeEvaluator() {
            RectF rect = new RectF();

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                RectF startRect = (RectF) startValue;
                RectF endRect = (RectF) endValue;

                rect.left = startRect.left + (endRect.left - startRect.left) * fraction;
                rect.top = startRect.top + (endRect.top - startRect.top) * fraction;
                rect.right = startRect.right + (endRect.right - startRect.right) * fraction;
                rect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * fraction;

                return rect;
            }
        }, mDisplayRect, mDestinationRect);
        mGestureAnimator.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        mGestureAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each frame rebuilds the whole matrix from the interpolated rect, replacing it rather
        // than composing steps, so rounding does not pile up.
        mGestureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectF rect = (RectF) animation.getAnimatedValue();
                mMatrix.setRectToRect(mViewportRect, rect, Matrix.ScaleToFit.FILL);
                setTransform(mMatrix);
                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageChanged(GesturePlaySurfaceView.this, rect);
                }
            }
        });
        mGestureAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Sets bits 1 and 2 for the run; end or cancel then clears every bit, including
                // any set by other handlers.
                mGestureState |= 3;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mGestureState = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mGestureState = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mGestureAnimator.start();
    }

    /**
     * At most one animation drives the matrix. Double tap, fling, scroll and pinch cancel the
     * previous one through ensureCancelLastAnimator, while onRestore instead waits until it has
     * stopped.
     */
    private ValueAnimator mGestureAnimator;

    /**
     * ValueAnimator.cancel calls onAnimationCancel and then onAnimationEnd, which clears that
     * animation's state bit; the cancelled flag in the double-tap and fling listeners stops that
     * end from starting onRestore.
     */
    private void ensureCancelLastAnimator() {
        if (mGestureAnimator != null) {
            if (mGestureAnimator.isStarted()) {
                mGestureAnimator.cancel();
            }
            mGestureAnimator = null;
        }
    }

    /**
     * 限制图像边界
     *
     * @param src       图像区域(图像真实边界)
     * @param dst       目标窗口(视图边界)
     * @param srcRatio  图像宽高比
     */
    private void limitBorder(RectF src, RectF dst, float srcRatio) {
        // Mutates src in place so it sits inside dst: an axis no longer than dst is kept inside
        // it, and an axis longer than dst may leave no gap at either edge. An empty dst empties
        // src.
        if (dst.isEmpty()) {
            src.setEmpty();
            return;
        }

        // Only the axis on which the image is relatively narrower than the window is centred. For
        // example, a 1000x500 window (ratio 2) with image ratio 1.5 centres horizontally, so an
        // 800-wide src becomes 100..900.
        float ratio_border = dst.width() / dst.height();

        if (ratio_border > srcRatio) {
            if (src.width() < dst.width()) {
                float dx = (dst.width() - src.width());
                src.left = dst.left + dx / 2f;
                src.right = dst.right - dx / 2f;
            }
        } else {
            if (src.height() < dst.height()) {
                float dy = (dst.height() - src.height());
                src.top = dst.top + dy / 2f;
                src.bottom = dst.bottom - dy / 2f;
            }
        }

        // If src is wider than dst, a gap at the left or right edge is closed by shifting;
        // otherwise src is shifted back inside if it pokes out. Example: with dst 0..1000, src
        // 300..2300 shifts left by 300 to 0..2000.
        if (src.width() > dst.width()) {
            if (src.left > dst.left) {
                src.offset((dst.left - src.left), 0f);
            } else if (src.right < dst.right) {
                src.offset((dst.right - src.right), 0f);
            }
        } else {
            if (src.left < dst.left) {
                src.offset((dst.left - src.left), 0f);
            } else if (src.right > dst.right) {
                src.offset((dst.right - src.right), 0f);
            }
        }

        // The same rule is applied vertically.
        if (src.height() > dst.height()) {
            if (src.top > dst.top) {
                src.offset(0f, (dst.top - src.top));
            } else if (src.bottom < dst.bottom) {
                src.offset(0f, (dst.bottom - src.bottom));
            }
        } else {
            if (src.top < dst.top) {
                src.offset(0f, (dst.top - src.top));
            } else if (src.bottom > dst.bottom) {
                src.offset(0f, (dst.bottom - src.bottom));
            }
        }
    }

    /**
     * A null on either side counts as not equal; otherwise every edge must match within 0.001.
     */
    public static boolean approximatesRectF(RectF l, RectF r) {
        return (l != null) && (r != null) && approximatesFloat(l.left, r.left) && approximatesFloat(l.top, r.top) && approximatesFloat(l.right, r.right) && approximatesFloat(l.bottom, r.bottom);
    }

    /**
     * The fixed 0.001 pixel tolerance absorbs float error from matrix mapping and animation.
     */
    private static boolean approximatesFloat(float a, float b) {
        return Math.abs(a - b) < 0.001;
    }

    /**
     * Unchanged dimensions return early, so repeated calls keep the current zoom; a real change
     * re-places the image at its fitted size.
     */
    public void setImageSize(int width, int height) {

        if (mImageWidth == width && mImageHeight == height) {
            return;
        }

        mImageWidth = width;
        mImageHeight = height;

        // Both dimensions must be positive to derive a ratio; for example, 1280x720 gives about
        // 1.778.
        if (mImageWidth > 0 && mImageHeight > 0) {
            mImageRatio = (float) mImageWidth / (float) mImageHeight;

            if (calcOriginalDisplayRect()) {
                placeInitialImage();
            }
        } else {
            mImageRatio = 0;
        }
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Returns the live field rather than a copy, so it follows later resizes, and writing to it
     * changes the view's own state.
     */
    public RectF getViewportRect() {
        return mViewportRect;
    }

    /**
     * 图像在当前缩放填充方式下的大小
     *
     * @return
     */
    public RectF getOriginalDisplayRect() {
        // Returns the live field, which is recomputed on resize, image size change and scale type
        // change.
        return mOriginalDisplayRect;
    }

    /**
     * The new mask replaces the previous one entirely.
     */
    public void setEnableGestureFlag(int enableGestureFlag) {
        mEnableGestureFlag = enableGestureFlag;

        // 开启了手势时设置为可长点击
        if ((mEnableGestureFlag & GESTURE_FLAG_ALL) != 0) {
            // Any enabled gesture makes the view long-clickable so it keeps receiving the event
            // stream; clearing the flags later does not undo this.
            if (!isLongClickable()) {
                setLongClickable(true);
            }
        }
    }

    public int getEnableGestureFlag() {
        return mEnableGestureFlag;
    }

    /**
     * Only a real change recomputes the fitted rect, and it then resets any zoom to the new fit.
     */
    public void setScaleType(@NonNull ScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            if (calcOriginalDisplayRect()) {
                placeInitialImage();
            }
        }
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener l) {
        mOnGestureChangeListener = l;
    }

    /**
     * Handles taps, drag and fling; each callback acts only when its own flag bit is set, and
     * onTouchEvent does not use the boolean results.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_DOWN) != 0) {
                // Refreshes mDisplayRect from the matrix so the listener gets the current
                // position; on failure the rect is empty.
                calcDisplayRect();

                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageDown(GesturePlaySurfaceView.this, mDisplayRect, e);
                }

                result = true;
            }
            return result;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_DOUBLE_TAP) != 0) {

                // The listener is told before the view acts, with the rect from before the tap.
                boolean calc = calcDisplayRect();

                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageDoubleTap(GesturePlaySurfaceView.this, mDisplayRect, e);
                }

                // With no fitted rect yet, the tap is consumed without zooming.
                if (!calc) {
                    result = true;
                } else {
                    // Toggle: from the fitted state it zooms in by mDoubleTapFactor, and from any
                    // other state it animates back to the fit.
                    if (approximatesRectF(mDisplayRect, mOriginalDisplayRect)) {
                        if (mDoubleTapFactor <= SCALE_FACTOR_1X) {
                            return true;
                        }

                        // 放大
                        float x0 = e.getX();
                        float y0 = e.getY();

                        // Example: fitted 0,0,1000,500, factor 2, tap at (100,50). The percents
                        // are 0.1 and 0.1, and the destination is 0..2000 by 0..1000. The tapped
                        // point lands at (200,100), so the offset is (300,150), which brings it to
                        // the viewport centre (500,250). limitBorder then shifts the rect back to
                        // 0,0 because the left and top edges moved inward.
                        float percentX = (x0 - mDisplayRect.left) / mDisplayRect.width();
                        float percentY = (y0 - mDisplayRect.top) / mDisplayRect.height();

                        mDestinationRect.left = mOriginalDisplayRect.left;
                        mDestinationRect.top = mOriginalDisplayRect.top;
                        mDestinationRect.right = mDestinationRect.left + mOriginalDisplayRect.width() * mDoubleTapFactor;
                        mDestinationRect.bottom = mDestinationRect.top + mOriginalDisplayRect.height() * mDoubleTapFactor;

                        float x1 = mDestinationRect.left + mDestinationRect.width() * percentX;
                        float y1 = mDestinationRect.top + mDestinationRect.height() * percentY;
                        mDestinationRect.offset(mViewportRect.centerX() - x1, mViewportRect.centerY() - y1);

                        limitBorder(mDestinationRect, mViewportRect, mImageRatio);

                        Log.i(TAG, "onDoubleTap 从" + mDisplayRect + "放大到" + mDestinationRect);

                    } else {
                        mDestinationRect.set(mOriginalDisplayRect);

                        Log.i(TAG, "onDoubleTap 从" + mDisplayRect + "缩小到" + mDestinationRect);

                    }

                    // Cancels any running animation so only this one drives the matrix.
                    ensureCancelLastAnimator();

                    mGestureAnimator = ValueAnimator.ofObject(new TypeEvaluator() {
                        RectF rect = new RectF();

                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            RectF startRect = (RectF) startValue;
                            RectF endRect = (RectF) endValue;

                            rect.left = startRect.left + (endRect.left - startRect.left) * fraction;
                            rect.top = startRect.top + (endRect.top - startRect.top) * fraction;
                            rect.right = startRect.right + (endRect.right - startRect.right) * fraction;
                            rect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * fraction;

                            return rect;
                        }
                    }, mDisplayRect, mDestinationRect);
                    mGestureAnimator.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    mGestureAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    mGestureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            RectF rect = (RectF) animation.getAnimatedValue();
                            mMatrix.setRectToRect(mViewportRect, rect, Matrix.ScaleToFit.FILL);
                            setTransform(mMatrix);
                            if (mOnGestureChangeListener != null) {
                                mOnGestureChangeListener.onImageChanged(GesturePlaySurfaceView.this, rect);
                            }
                        }
                    });
                    mGestureAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Uses the scale bit so that onRestore waits for the zoom to finish.
                            mGestureState |= 1;
                        }

                        // Set on cancel so the onAnimationEnd that follows a cancel skips
                        // onRestore; the gesture that replaced this animation then owns the final
                        // position.
                        boolean mCanceled = false;

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mGestureState &= ~1;
                            if (!mCanceled) {
                                // A completed zoom is checked once by onRestore, which leaves it
                                // alone when it is already within limits.
                                onRestore();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mCanceled = true;
                            mGestureState &= ~1;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    mGestureAnimator.start();

                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_SCROLL) != 0) {

                boolean calc = calcDisplayRect();

                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageScroll(GesturePlaySurfaceView.this, mDisplayRect, e1, e2, distanceX, distanceY);
                }

                // Without a fitted rect, the drag is reported as not handled.
                if (!calc) {
                    result = false;
                } else if (approximatesRectF(mDisplayRect, mOriginalDisplayRect)) {
                    // At the fitted size there is nothing to pan, so the drag is consumed without
                    // moving.
                    result = true;
                } else {
                    mDestinationRect.set(mDisplayRect);
                    // GestureDetector reports distance as the previous position minus the current
                    // one, so the image moves by the negated amount.
                    mDestinationRect.offset(-distanceX, -distanceY);

                    limitBorder(mDestinationRect, mViewportRect, mImageRatio);

                    // The movement is measured after border limiting, so at an edge only the
                    // permitted part is applied; for example, a 40 px drag with 10 px left before
                    // the edge translates by 10.
                    float dx = mDestinationRect.centerX() - mDisplayRect.centerX();
                    float dy = mDestinationRect.centerY() - mDisplayRect.centerY();

                    if (approximatesFloat(dx, 0) && approximatesFloat(dy, 0)) {
                        result = true;
                    } else {
                        // A translation made during an animation would be overwritten by its next
                        // frame, so the animation is cancelled first.
                        ensureCancelLastAnimator();

                        // The translation is composed onto the existing matrix, which keeps the
                        // current zoom.
                        mMatrix.postTranslate(dx, dy);
                        setTransform(mMatrix);

                        if (mOnGestureChangeListener != null) {
                            mOnGestureChangeListener.onImageChanged(GesturePlaySurfaceView.this, mDestinationRect);
                        }

                        Log.i(TAG, "onScroll dx=" + dx + ", dy=" + dy);

                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_FLING) != 0) {

                if (!calcDisplayRect()) {
                    result = false;
                } else {
                    Log.i(TAG, "onFling velocityX=" + velocityX + ", velocityY=" + velocityY);

                    if (approximatesRectF(mDisplayRect, mOriginalDisplayRect)) {
                        result = true;
                    } else {
                        // The Scroller only calculates fling distance and duration from the
                        // velocity; it is never advanced as an animation.
                        Scroller flingHelper = new Scroller(getContext(), null, false);

                        // The bounds are the viewport edges, so the fling end point, and with it
                        // the distance, is clamped by how far the touch point is from those edges.
                        flingHelper.fling(
                                (int) e2.getX(),                // 当前X
                                (int) e2.getY(),                // 当前Y
                                (int) velocityX,                // X轴当前位置的初速度，单位是像素/秒
                                (int) velocityY,                // Y轴当前位置的初速度，单位是像素/秒
                                (int) mViewportRect.left,       // 可以接受的x最小值
                                (int) mViewportRect.right,      // 可以接受的x最大值
                                (int) mViewportRect.top,        // 可以接受的y最小值
                                (int) mViewportRect.bottom      // 可以接受的y最大值
                        );

                        // 因为适配边界，滑动距离可以和flingHelper.getFinalX()/flingHelper.getFinalY()不同
                        final float dx = flingHelper.getFinalX() - flingHelper.getStartX();
                        final float dy = flingHelper.getFinalY() - flingHelper.getStartY();

                        // This is the Scroller's duration for the whole fling; it is shortened
                        // below when the border cuts the travel.
                        int duration = flingHelper.getDuration();

                        mDestinationRect.set(mDisplayRect);
                        mDestinationRect.offset(dx, dy);

                        // 如果不需要约束边界不需要这个
                        limitBorder(mDestinationRect, mViewportRect, mImageRatio);

                        // The border is already reached, so there is nothing to animate.
                        if (approximatesRectF(mDisplayRect, mDestinationRect)) {
                            result = true;
                        } else {
                            // Example: the Scroller gives dx 300 but limitBorder allows 120, so
                            // percentX = 0.4. The duration is multiplied by the smaller of the two
                            // axis ratios, and a zero distance on an axis leaves that axis's ratio
                            // at 1.
                            float deltaX = mDestinationRect.centerX() - mDisplayRect.centerX();
                            float percentX = 1f;
                            if (0f != dx && 0f != deltaX) {
                                percentX = Math.abs(deltaX / dx);
                            }

                            float deltaY = mDestinationRect.centerY() - mDisplayRect.centerY();
                            float percentY = 1f;
                            if (0f != dy && 0f != deltaY) {
                                percentY = Math.abs(deltaY / dy);
                            }

                            duration = (int) (duration * Math.min(percentX, percentY));

                            ensureCancelLastAnimator();

                            mGestureAnimator = ValueAnimator.ofObject(new TypeEvaluator() {
                                RectF rect = new RectF();

                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    RectF startRect = (RectF) startValue;
                                    RectF endRect = (RectF) endValue;

                                    rect.left = startRect.left + (endRect.left - startRect.left) * fraction;
                                    rect.top = startRect.top + (endRect.top - startRect.top) * fraction;
                                    rect.right = startRect.right + (endRect.right - startRect.right) * fraction;
                                    rect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * fraction;

                                    return rect;
                                }
                            }, mDisplayRect, mDestinationRect);
                            mGestureAnimator.setDuration(duration);
                            // Decelerate follows the slowing of a fling, unlike the
                            // accelerate-decelerate curve used by the other animations.
                            mGestureAnimator.setInterpolator(new DecelerateInterpolator());
                            mGestureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    RectF rect = (RectF) animation.getAnimatedValue();
                                    mMatrix.setRectToRect(mViewportRect, rect, Matrix.ScaleToFit.FILL);
                                    setTransform(mMatrix);
                                    if (mOnGestureChangeListener != null) {
                                        mOnGestureChangeListener.onImageChanged(GesturePlaySurfaceView.this, rect);
                                    }
                                }
                            });
                            mGestureAnimator.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // Sets the fling bit so that onRestore waits until the glide
                                    // ends.
                                    mGestureState |= 4;
                                }

                                // Same role as in the double-tap listener: a cancelled fling does
                                // not start onRestore.
                                boolean mCanceled = false;

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mGestureState &= ~4;
                                    if (!mCanceled) {
                                        onRestore();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    mCanceled = true;
                                    mGestureState &= ~4;
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            mGestureAnimator.start();

                            Log.i(TAG, "onFling dx=" + dx + ", dy=" + dy + ", duration=" + duration + "ms");

                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_SINGLE_TAP) != 0) {

                // Only reports the current rect to the listener; the tap does not change the
                // image.
                calcDisplayRect();

                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageSingleTapConfirmed(GesturePlaySurfaceView.this, mDisplayRect, e);
                }

                result = true;
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long press only reports to the listener and never changes the image.
            if ((mEnableGestureFlag & GESTURE_FLAG_LONG_PRESS) != 0) {

                calcDisplayRect();

                if (mOnGestureChangeListener != null) {
                    mOnGestureChangeListener.onImageLongPress(GesturePlaySurfaceView.this, mDisplayRect, e);
                }
            }
        }
    }

    /**
     * Pinch zoom: the scale bit is held from begin to end so onRestore waits, and each step is
     * damped by limitScaleFactor.
     */
    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_SCALE) != 0) {
                // Cancels a running animation so it does not overwrite the matrix the pinch is
                // changing.
                ensureCancelLastAnimator();
                mGestureState |= 1;
                Log.i(TAG, "onScaleBegin");
                // Returning false while scale is disabled tells the detector to drop the rest of
                // this pinch.
                result = true;
            }
            return result;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean result = false;
            if ((mEnableGestureFlag & GESTURE_FLAG_SCALE) != 0) {

                if (calcDisplayRect()) {
                    // The detector's factor is relative to the previous step, so it is applied
                    // incrementally with postScale around the pinch focus.
                    float factor = detector.getScaleFactor();

                    factor = limitScaleFactor(factor, mDisplayRect, mOriginalDisplayRect);

                    mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setTransform(mMatrix);

                    if (mOnGestureChangeListener != null) {
                        // The resulting rect is mapped only when a listener is there to receive
                        // it.
                        mMatrix.mapRect(mDestinationRect, mViewportRect);
                        mOnGestureChangeListener.onImageChanged(GesturePlaySurfaceView.this, mDestinationRect);
                    }

                    Log.i(TAG, "onScale factor=" + factor + ", center( " + detector.getFocusX() + ", " + detector.getFocusY() + " ) ");

                    // Returning true makes the detector take this step as its new base, so the
                    // next factor is again relative to it.
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears only the scale bit, and does so even when scale gestures are disabled.
            mGestureState &= ~1;
            Log.i(TAG, "onScaleEnd");
        }

        /**
         * Compares the scaled rect with the border: from 1x to 4x the factor is unchanged, from 4x
         * to 6x or from 0.6x to 1x half the change is applied, and beyond 6x or below 0.6x it
         * becomes 1. Example with border width 100: rect 450 and factor 1.2 give 540, over 400, so
         * the factor becomes 1.1; rect 550 and factor 1.2 give 660, over 600, so it becomes 1.
         */
        float limitScaleFactor(float factor, RectF rect, RectF border) {
            if (rect != null && border != null) {

                // Shrink example with border width 100: rect 90 and factor 0.9 give 81, under 100,
                // so the factor becomes 0.95; rect 70 and factor 0.8 give 56, under 60, so it
                // becomes 1.
                if (factor > SCALE_FACTOR_1X) {
                    // 放大
                    if (rect.width() * factor > border.width() * MAX_LIMITED_SCALE_FACTOR || rect.height() * factor > border.height() * MAX_LIMITED_SCALE_FACTOR) {
                        // 超过最大缩放上限，不再放大
                        factor = SCALE_FACTOR_1X;
                    } else if (rect.width() * factor > border.width() * MAX_SCALE_FACTOR || rect.height() * factor > border.height() * MAX_SCALE_FACTOR) {
                        // 拉大阻力
                        factor = SCALE_FACTOR_1X + (factor - SCALE_FACTOR_1X) / 2f;
                    }
                } else if (factor < SCALE_FACTOR_1X) {
                    //缩小
                    if (rect.width() * factor < border.width() * MIN_LIMITED_SCALE_FACTOR || rect.height() * factor < border.height() * MIN_LIMITED_SCALE_FACTOR) {
                        // 超过最小缩放下限，不再缩小
                        factor = SCALE_FACTOR_1X;
                    } else if (rect.width() * factor < border.width() * SCALE_FACTOR_1X || rect.height() * factor < border.height() * SCALE_FACTOR_1X) {
                        // 拉小阻力
                        factor = SCALE_FACTOR_1X + (factor - SCALE_FACTOR_1X) / 2f;
                    }
                }
            }
            return factor;
        }
    }

    /**
     * Clamps into 1..MAX_SCALE_FACTOR; for example, 10 becomes 4 and 0.5 becomes 1, and at 1 a
     * double tap no longer zooms in.
     */
    public void setDoubleTapFactor(float factor) {
        mDoubleTapFactor = Math.min(factor, MAX_SCALE_FACTOR);
        mDoubleTapFactor = Math.max(mDoubleTapFactor, SCALE_FACTOR_1X);
    }

    public float getDoubleTapFactor() {
        return mDoubleTapFactor;
    }

    // 手势状态位：1 缩放，2 滚动，4 快滑，0 空闲
    protected int mGestureState = 0;

    @Override
    public boolean canScrollHorizontally(int direction) {

        // The base result stands when it already reports that scrolling is possible.
        boolean ret = super.canScrollHorizontally(direction);

        // This runs only when the image is zoomed away from its fitted rect, so a parent can take
        // horizontal drags once the image edge reaches the viewport. An axis narrower than the
        // viewport stays centred, so no scroll is reported on it.
        if (!ret && calcDisplayRect() && !approximatesRectF(mDisplayRect, mOriginalDisplayRect)) {

            // A negative direction asks about content to the left: the answer is true unless the
            // image's left edge already sits on the viewport's left edge.
            if (direction < 0) {
                // 滚到左边
                if (mDisplayRect.width() > mViewportRect.width()) {
                    ret = !approximatesFloat(mDisplayRect.left, mViewportRect.left);
                } else {
                    ret = false;
                }
            } else {
                // 滚到右边
                if (mDisplayRect.width() > mViewportRect.width()) {
                    ret = !approximatesFloat(mDisplayRect.right, mViewportRect.right);
                } else {
                    ret = false;
                }
            }
        }

        Log.i(TAG, "canScrollHorizontally( " + direction + " ) " + ret);

        return ret;
    }

    /**
     * Vertical counterpart: reports more content above or below while a zoomed image is taller
     * than the viewport and its top or bottom edge has not reached the viewport's edge.
     */
    @Override
    public boolean canScrollVertically(int direction) {

        boolean ret = super.canScrollVertically(direction);

        if (!ret && calcDisplayRect() && !approximatesRectF(mDisplayRect, mOriginalDisplayRect)) {

            if (direction < 0) {
                if (mDisplayRect.height() > mViewportRect.height()) {
                    ret = !approximatesFloat(mDisplayRect.top, mViewportRect.top);
                } else {
                    ret = false;
                }
            } else {
                if (mDisplayRect.height() > mViewportRect.height()) {
                    ret = !approximatesFloat(mDisplayRect.bottom, mViewportRect.bottom);
                } else {
                    ret = false;
                }
            }
        }

        Log.i(TAG, "canScrollVertically( " + direction + " ) " + ret);

        return ret;
    }
}
