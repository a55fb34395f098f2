/*
 * A LinearLayout that takes vertical drags away from its children. On a move event it intercepts
 * once the pointer has moved from the down point more vertically than horizontally and by more
 * than mMinDis pixels. All other events go to LinearLayout's default interception.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.belsalin.hbydt.util.Log;

public class LinearLayoutScroll extends LinearLayout {
    String TAG = "LinearLayoutScrllo";

    /**
     * Offsets are measured from the ACTION_DOWN point, because mLastX and mLastY are set only on
     * down, not on each move.
     */
    int mDX;
    int mDY;
    int mLastX;
    int mLastY;
    /**
     * Minimum vertical travel in pixels before a drag counts as vertical.
     */
    int mMinDis = 16;



    public LinearLayoutScroll(Context context) {
        super(context);
    }

    public LinearLayoutScroll(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutScroll(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bCosume = true;

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "onInterceptTouchEvent : ACTION_MOVE");

                // For example, down at (100,100) and a move to (105,130) give dx 5 and dy 30, so
                // the move is intercepted.
                mDX = (int)(ev.getX() - mLastX);
                mDY = (int)(ev.getY() - mLastY);
                // Vertical drag: |dy| > 16 and |dy| > |dx|. Magnitudes are compared, so up and
                // down drags are treated alike.
                if (Math.abs(mDY) > Math.abs(mDX) && Math.abs(mDY) > mMinDis) {
                    //垂直滑动
                    return bCosume;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                mLastX = (int) ev.getX();
                mLastY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Down, up, horizontal or short moves, and any other action reach this point and use the
        // default result.
        bCosume = super.onInterceptTouchEvent(ev);
        return bCosume;
    }
}
