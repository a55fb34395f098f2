/*
 * An empty-state placeholder that inflates an image, a description and an action text inside a
 * center block, and exposes them as public fields for callers to fill in. setMarginBootom moves
 * the center block up from the bottom by the main screen's tab bar height.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;

public class NoContentView extends RelativeLayout {

    public ImageView mNoContentImage;
    public TextView mNoContentDescription;
    public TextView mNoContentAction;
    public LinearLayout mCenterLayout;

    boolean isHaveTabBar;
    public NoContentView(Context context) {

        super(context);

        initView(context);
    }

    public NoContentView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initView(context);
    }

    public NoContentView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initView(context);
    }

    void initView(Context context){

        View view = null;

        // Casting the context means this view must be built with an Activity context; any other
        // context throws ClassCastException.
        Activity activity = (Activity) context;
        view = LayoutInflater.from(context).inflate(R.layout.widget_no_content, this);

        mNoContentImage = (ImageView)view.findViewById(R.id.no_content_image);
        mNoContentDescription = (TextView)view.findViewById(R.id.no_content_description);
        mNoContentAction = (TextView)view.findViewById(R.id.no_content_action);
        mCenterLayout = (LinearLayout)view.findViewById(R.id.center_layout);

        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels; // 高度（PX）

        int space = height / 4;
    }

    /**
     * Runs only while isHaveTabBar is false, and replaces all four margins of the center block,
     * leaving only the bottom one non-zero.
     */
    public void setMarginBootom() {

        if (!isHaveTabBar) {
            int bottomHeight = MainActivity.getTabBarHeight() ;

            // The cast needs the center block's parent in the inflated layout to be a
            // LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCenterLayout.getLayoutParams();
            lp.setMargins(0, 0, 0, bottomHeight);
            // Setting the params again applies the new margin and requests a new layout.
            mCenterLayout.setLayoutParams(lp);
        }
    }
}
