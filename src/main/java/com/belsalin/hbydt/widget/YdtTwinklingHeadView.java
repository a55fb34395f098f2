/*
 * Supplies the pull-to-refresh header for the tkrefreshlayout library, which calls its IHeaderView
 * methods as the user drags, releases and the refresh ends. Pulling and releasing set the start
 * and refreshing strings, startAnim runs the frame animation on refresh_img, and onFinish shows
 * the success text. getView returns this frame, which holds the inflated header layout as its only
 * child.
 */
package com.belsalin.hbydt.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

public class YdtTwinklingHeadView extends FrameLayout implements IHeaderView {

    Context mContext;

    View mHeadView;

    ImageView mHeadImg;

    TextView mHeadText;

    private ValueAnimator waveAnimator;
    private ValueAnimator circleAnimator;

    public YdtTwinklingHeadView(@NonNull Context context) {
        this(context, null);
    }

    public YdtTwinklingHeadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YdtTwinklingHeadView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflated without a parent and then added, so the layout becomes this frame's child.
        mHeadView = LayoutInflater.from(mContext).inflate(R.layout.twinkling_head_view, null);
        mHeadImg = (ImageView) mHeadView.findViewById(R.id.refresh_img);
        mHeadText = (TextView) mHeadView.findViewById(R.id.refresh_text);

        addView(mHeadView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        if (circleAnimator != null) {
            circleAnimator.cancel();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        mHeadText.setText(mContext.getResources().getString(R.string.twinkling_refresh_head_start));
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        mHeadText.setText(mContext.getResources().getString(R.string.twinkling_refresh_head_refreshing));
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {

        ((AnimationDrawable)mHeadImg.getDrawable()).start();
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        mHeadText.setText(mContext.getResources().getString(R.string.twinkling_refresh_head_suc));
        // The callback runs at once, so the library goes on without waiting for any closing
        // animation.
        animEndListener.onAnimEnd();
    }

    @Override
    public void reset() {
    }
}
