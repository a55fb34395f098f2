// Stand-in: local replacement of the TwinklingRefreshLayout library: a FrameLayout around one content view.
// Pulling the content down from its top shows the header; letting go past the header height (or calling
// startRefresh()) starts a refresh and calls the listener's onRefresh; finishRefreshing() lets the header end
// and calls onFinishRefresh. Loading more by pulling up is not offered.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private final float mHeadHeight;
    private final float mMaxHeadHeight;
    private final int mTouchSlop;
    private IHeaderView mHeader;
    private RefreshListenerAdapter mListener;
    private float mDownY;
    private float mOffset;
    private boolean mDragging;
    private boolean mRefreshing;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, which reads header heights and other options from XML attributes,
        // this stub ignores attrs and fixes the header at 60dp and the furthest pull at 120dp.
        float density = getResources().getDisplayMetrics().density;
        mHeadHeight = 60 * density;
        mMaxHeadHeight = 120 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(IHeaderView header) {
        if (mHeader != null) {
            removeView(mHeader.getView());
        }
        mHeader = header;
        addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, (int) mHeadHeight, Gravity.TOP));
        move(mOffset);
    }

    /**
     * Ignored here, so onLoadMore and onFinishLoadMore are never called, whereas the library uses
     * this to switch pulling up to load more on or off.
     */
    public void setEnableLoadmore(boolean enable) {
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void startRefresh() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        move(mHeadHeight);
        if (mHeader != null) {
            mHeader.onPullReleasing(1f, mMaxHeadHeight, mHeadHeight);
            mHeader.startAnim(mMaxHeadHeight, mHeadHeight);
        }
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    public void finishRefreshing() {
        if (!mRefreshing) {
            return;
        }
        OnAnimEndListener end = new OnAnimEndListener() {
            @Override
            public void onAnimEnd() {
                mRefreshing = false;
                move(0);
                if (mHeader != null) {
                    mHeader.reset();
                }
                if (mListener != null) {
                    mListener.onFinishRefresh();
                }
            }
        };
        if (mHeader != null) {
            mHeader.onFinish(end);
        } else {
            end.onAnimEnd();
        }
    }

    public void finishLoadmore() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing) {
            View content = content();
            mDragging = ev.getY() - mDownY > mTouchSlop && (content == null || !content.canScrollVertically(-1));
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                move(Math.max(0, Math.min(mMaxHeadHeight, ev.getY() - mDownY)));
                float fraction = mOffset / mHeadHeight;
                if (mHeader != null) {
                    mHeader.onPullingDown(fraction, mMaxHeadHeight, mHeadHeight);
                }
                if (mListener != null) {
                    mListener.onPullingDown(this, fraction);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (mOffset >= mHeadHeight) {
                    startRefresh();
                } else {
                    move(0);
                }
                break;
        }
        return true;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (mHeader == null || getChildAt(i) != mHeader.getView()) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void move(float offset) {
        // Jumps straight to the offset, where the library animates the header opening and closing.
        mOffset = offset;
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (mHeader != null) {
            mHeader.getView().setTranslationY(offset - mHeadHeight);
        }
    }
}
