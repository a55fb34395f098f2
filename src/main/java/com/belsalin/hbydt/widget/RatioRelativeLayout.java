/*
 * Derives one side of the layout from the other before RelativeLayout measures its children. The
 * two setters exclude each other: each clears the other ratio and requests a new layout. onMeasure
 * then applies whichever ratio is positive.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that keeps an aspect ratio: its height follows its width
 * (setLayoutRatioBasedWidth) or its width follows its height (setLayoutRatioBasedHeight). A ratio
 * of zero or less switches that off.
 */
public class RatioRelativeLayout extends RelativeLayout {
    private float mRatioBasedWidth = -1;
    private float mRatioBasedHeight = -1;

    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * height = width * ratio
     */
    public void setLayoutRatioBasedWidth(float ratio) {
        mRatioBasedWidth = ratio;
        mRatioBasedHeight = -1;
        requestLayout();
    }

    /**
     * width = height * ratio
     */
    public void setLayoutRatioBasedHeight(float ratio) {
        mRatioBasedHeight = ratio;
        mRatioBasedWidth = -1;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatioBasedWidth > 0) {
            // getDefaultSize returns the offered size for EXACTLY and AT_MOST but 0 for
            // UNSPECIFIED, so an unspecified width makes both sides 0.
            int width = View.getDefaultSize(0, widthMeasureSpec);
            // Example: width 1080 with ratio 0.5625 gives 607, since the int cast truncates 607.5.
            // Both specs become EXACTLY, so children are measured against the fixed size.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * mRatioBasedWidth), MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (mRatioBasedHeight > 0) {
            int height = View.getDefaultSize(0, heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * mRatioBasedHeight), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
