/*
 * Container that inflates a single video view with a bottom line under it and exposes both as
 * public fields. Every constructor runs the same inflation, so the fields are set whether the view
 * is created from code or XML.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belsalin.hbydt.R;

public class ChildVideoView extends LinearLayout {

    static final String TAG = ChildVideoView.class.getSimpleName();

    public SingleVideoView mVideoView;

    public View mBottomMargin;


    public ChildVideoView(Context context) {
        super(context);
        initView(context);
    }

    public ChildVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChildVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    void initView(Context context) {
        // 加载子视图
        View layout = LayoutInflater.from(context).inflate(R.layout.widget_child_video, this);

        mVideoView = (SingleVideoView)layout.findViewById(R.id.single_video_view);
        mBottomMargin = layout.findViewById(R.id.bottom_line);

    }
}
