/*
 * Puts the pager's touch handling behind one flag: while it is off, both touch hooks return false
 * without running the pager's own handling, so swipes never start a page change.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off (setScrollable(false)); setCurrentItem
 * still works.
 */
public class ViewPagerEx extends ViewPager {
    private boolean mScrollable = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so a disabled pager neither intercepts nor tracks the gesture,
        // which then goes to the child views.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollable && super.onTouchEvent(ev);
    }
}
