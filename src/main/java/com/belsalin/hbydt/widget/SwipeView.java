/*
 * Slides a row left to reveal a menu beside it, using ViewDragHelper. mOffset is the one position
 * both children are laid out from, so a drag of either child, a settle animation or fastClose
 * moves them together. The drag callbacks clamp the move, update mOffset, lay the children out
 * again and recompute the status. On release, open() or close() settles the row and computeScroll
 * drives that animation.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row that slides left to show a menu behind its right edge. The first child is the row,
 * the second the menu (for example a delete button), laid out right of the row.
 */
public class SwipeView extends FrameLayout {

    public enum SwipeStatus { Open, Close, Swiping }

    public interface OnSwipeStatusChangeListener {
        void onOpen(SwipeView openedSwipeView);

        void onClose(SwipeView closedSwipeView);

        void onSwiping(SwipeView swipingSwipeView);
    }

    private final ViewDragHelper mDragHelper;
    private View mContent, mMenu;
    private int mOffset = 0; // row's left edge, from -menu width (open) to 0 (closed)
    private SwipeStatus mStatus = SwipeStatus.Close;
    private OnSwipeStatusChangeListener mListener;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Either child can be grabbed; dragging the menu moves the row with it through
                // onViewPositionChanged.
                return child == mContent || child == mMenu;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // Once a drag starts, a parent such as a list can no longer intercept this gesture
                // for scrolling.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return mMenu.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int shift = child == mContent ? 0 : getWidth();
                // The row's left edge stays in [-menu width, 0] and the menu's in [width - menu
                // width, width]; with a 200 px menu in a 1080 px row, that is [-200, 0] and [880,
                // 1080].
                return Math.max(shift - mMenu.getWidth(), Math.min(shift, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Converted to the row's left edge whichever child moved, so the two stay side by
                // side.
                mOffset = changedView == mContent ? left : left - getWidth();
                layoutChildren();
                updateStatus();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A leftward fling opens and a rightward one closes; with no velocity, the row
                // opens only past half the menu, so a 200 px menu at offset -120 opens and at -80
                // closes.
                if (xvel < 0 || (xvel == 0 && mOffset < -mMenu.getWidth() / 2)) {
                    open();
                } else {
                    close();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        // Layout and drag code use these two children directly, so the view needs both from its
        // inflated layout.
        mMenu = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ignores FrameLayout's stacking and places both children from mOffset, so a relayout
        // keeps the current slide position.
        layoutChildren();
    }

    private void layoutChildren() {
        int width = getWidth(), height = getHeight();
        mContent.layout(mOffset, 0, mOffset + width, height);
        mMenu.layout(mOffset + width, 0, mOffset + width + mMenu.getMeasuredWidth(), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setOnSwipeStatusChangeListener(OnSwipeStatusChangeListener listener) {
        mListener = listener;
    }

    public SwipeStatus getSwipeStatus() {
        return mStatus;
    }

    public void open() {
        slideTo(-mMenu.getWidth());
    }

    public void close() {
        slideTo(0);
    }

    /**
     * Closes at once, without animation.
     */
    public void fastClose() {
        // Stops any drag or settling first, so the helper does not move the row after the reset.
        mDragHelper.abort();
        mOffset = 0;
        layoutChildren();
        updateStatus();
    }

    private void slideTo(int offset) {
        if (mDragHelper.smoothSlideViewTo(mContent, offset, 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void updateStatus() {
        // The ends are reached exactly because positions are clamped to 0 and -menu width;
        // onSwiping fires once when the row leaves an end, not on every step.
        SwipeStatus status = mOffset == 0 ? SwipeStatus.Close
                : mOffset == -mMenu.getWidth() ? SwipeStatus.Open : SwipeStatus.Swiping;
        if (status != mStatus) {
            mStatus = status;
            if (mListener != null) {
                if (status == SwipeStatus.Open) {
                    mListener.onOpen(this);
                } else if (status == SwipeStatus.Close) {
                    mListener.onClose(this);
                } else {
                    mListener.onSwiping(this);
                }
            }
        }
    }
}
