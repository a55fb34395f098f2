/*
 * Plays looping hint animations for pan, tilt, zoom, focus and iris controls inside two overlay
 * zones that stay invisible until needed. Directional moves slide mPtzImage0 across zone 0. Zoom,
 * focus and iris scale mPtzImage1 in zone 1, and iris also rotates it; the background image is
 * shown only for focus. Each start method returns early when animations are disabled; otherwise it
 * builds a fresh AnimationSet of infinitely repeating parts, shows its zone, sets the drawable and
 * starts it. The paired stop method clears the image's animation and hides the zone.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsalin.hbydt.R;

public class PtzAnimationPortraitView extends RelativeLayout {
    final static String TAG = PtzAnimationPortraitView.class.getSimpleName();

    /**
     * Length in milliseconds of one cycle of every part. Each part restarts after it, so the loop
     * repeats every 3 seconds.
     */
    final static int ANIMATION_DURATION = 3000;

    /**
     * mPtzImage0 and zone 0 serve the four directional slides. mPtzImage1, zone 1 and the
     * background image serve zoom, focus and iris, so starting another animation in the same zone
     * replaces the running one.
     */
    ImageView mPtzImage0, mPtzImage1, mPtzBackgroundImage;
    View mPtzAnimationZone0, mPtzAnimationZone1;

    /**
     * Checked only by the start methods. Turning it off does not stop an animation that is already
     * running, and the stop methods work either way.
     */
    boolean mEnableAnimation = true;

    public PtzAnimationPortraitView(Context context) {
        super(context);
        initView(context);
    }

    public PtzAnimationPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PtzAnimationPortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Both zones start invisible, so nothing shows until a start method runs.
     */
    void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.widget_ptz_animation_portrait, this);

        mPtzAnimationZone0 = v.findViewById(R.id.ptz_animation_zone_0);
        mPtzAnimationZone0.setVisibility(View.INVISIBLE);

        mPtzImage0 = (ImageView) v.findViewById(R.id.ptz_image_0);

        mPtzAnimationZone1 = v.findViewById(R.id.ptz_animation_zone_1);
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);

        mPtzBackgroundImage = (ImageView) v.findViewById(R.id.ptz_background_image);
        mPtzImage1 = (ImageView) v.findViewById(R.id.ptz_image_1);
    }

    public void enableAnimation(boolean value) {
        mEnableAnimation = value;
    }

    /**
     * Shows the ptz_tip string as a short toast and does not touch the animations.
     */
    public void showTipText() {
        Toast.makeText(getContext(), R.string.ptz_tip, Toast.LENGTH_SHORT).show();
    }

    public void startLeftAnimation() {
        if (mEnableAnimation == false)
            return;

        // Offsets are measured from the image's laid-out position. With zone width 300, image x
        // 100 and width 50, the image moves from +200 (left edge at 300) to -150 (right edge at
        // 0), crossing right to left. Before layout these sizes read 0, so calling earlier gives
        // offsets built from zeros.
        TranslateAnimation transAnim = new TranslateAnimation(
                mPtzAnimationZone0.getWidth() - mPtzImage0.getX(), -mPtzImage0.getX() - mPtzImage0.getWidth(),
                0, 0);
        transAnim.setDuration(ANIMATION_DURATION);
        transAnim.setRepeatCount(Animation.INFINITE);
        transAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        // Passing true makes the set's interpolator apply to all its children, so the slide and
        // the fade from 1.0 to 0.6 both speed up toward the end of each cycle.
        AnimationSet s = new AnimationSet(true);
        s.addAnimation(transAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        // The zone is made visible before starting, since the image inside an invisible zone would
        // not be drawn.
        mPtzAnimationZone0.setVisibility(View.VISIBLE);

        mPtzImage0.setImageResource(R.drawable.ptz_left_animatiomn);
        mPtzImage0.startAnimation(s);
    }

    /**
     * Zone 0 is shared with the other directional animations, so this clears whichever one is
     * running there.
     */
    public void stopLeftAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(View.INVISIBLE);
    }

    public void startRightAnimation() {
        if (mEnableAnimation == false)
            return;

        // The reverse of the left slide: with the same numbers it goes from -150 to +200, left to
        // right.
        TranslateAnimation transAnim = new TranslateAnimation(
                -mPtzImage0.getX() - mPtzImage0.getWidth(), mPtzAnimationZone0.getWidth() - mPtzImage0.getX(),
                0, 0);
        transAnim.setDuration(ANIMATION_DURATION);
        transAnim.setRepeatCount(Animation.INFINITE);
        transAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(transAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone0.setVisibility(View.VISIBLE);

        mPtzImage0.setImageResource(R.drawable.ptz_right_animatiomn);
        mPtzImage0.startAnimation(s);
    }

    /**
     * Same body as stopLeftAnimation, so either one ends any slide in zone 0.
     */
    public void stopRightAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(View.INVISIBLE);
    }

    public void startUpAnimation() {
        if (mEnableAnimation == false)
            return;

        // Same scheme on the vertical axis. With zone height 200, image y 80 and height 40, the
        // image goes from +120 (top edge at 200) to -120 (bottom edge at 0), moving upward.
        TranslateAnimation transAnim = new TranslateAnimation(
                0, 0, mPtzAnimationZone0.getHeight() - mPtzImage0.getY(),
                -mPtzImage0.getY() - mPtzImage0.getHeight());
        transAnim.setDuration(ANIMATION_DURATION);
        transAnim.setRepeatCount(Animation.INFINITE);
        transAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(transAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone0.setVisibility(View.VISIBLE);

        mPtzImage0.setImageResource(R.drawable.ptz_up_animatiomn);
        mPtzImage0.startAnimation(s);
    }

    public void stopUpAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(View.INVISIBLE);
    }

    public void startDownAnimation() {
        if (mEnableAnimation == false)
            return;

        // Downward mirror of the up slide: from -120 to +120 with the same numbers.
        TranslateAnimation transAnim = new TranslateAnimation(
                0, 0, -mPtzImage0.getY() - mPtzImage0.getHeight(), mPtzAnimationZone0.getHeight() - mPtzImage0.getY());
        transAnim.setDuration(ANIMATION_DURATION);
        transAnim.setRepeatCount(Animation.INFINITE);
        transAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(transAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone0.setVisibility(View.VISIBLE);

        mPtzImage0.setImageResource(R.drawable.ptz_down_animatiomn);
        mPtzImage0.startAnimation(s);
    }

    public void stopDownAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(View.INVISIBLE);
    }

    public void startZoomOutAnimation() {
        if (mEnableAnimation == false)
            return;

        // Shrinks from full size to 20% about the image centre (pivot at 0.5 of its own width and
        // height) while fading, with acceleration.
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim.setDuration(ANIMATION_DURATION);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        // Zoom hides the background image. The stop methods leave this visibility as it is, so
        // each start method sets it again.
        mPtzBackgroundImage.setVisibility(View.INVISIBLE);
        mPtzImage1.setImageResource(R.drawable.ptz_zoom_animation_portrait);
        mPtzImage1.startAnimation(s);
    }

    /**
     * Only clears mPtzImage1 and hides zone 1, so it also ends any other zone 1 animation that
     * shares the image.
     */
    public void stopZoomOutAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }

    public void startZoomInAnimation() {
        if (mEnableAnimation == false)
            return;

        // Reverse of zoom out: grows from 20% to full size while brightening from 0.6 to 1.0, and
        // slows down toward the end through the decelerate interpolator.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim.setDuration(ANIMATION_DURATION);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.6f, 1.0f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new DecelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        mPtzBackgroundImage.setVisibility(View.INVISIBLE);
        mPtzImage1.setImageResource(R.drawable.ptz_zoom_animation_portrait);
        mPtzImage1.startAnimation(s);
    }

    public void stopZoomInAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }

    public void startFocusAddAnimation() {
        if (mEnableAnimation == false)
            return;

        // Focus uses a narrower range than zoom, scaling from 0.6515 to 1 about the centre, and
        // keeps the background image visible behind it.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.6515f, 1, 0.6515f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim.setDuration(ANIMATION_DURATION);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.6f, 1.0f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new DecelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        mPtzBackgroundImage.setVisibility(View.VISIBLE);
        // Both focus animations use this same drawable; only the direction of scale and fade and
        // the interpolator differ.
        mPtzImage1.setImageResource(R.drawable.ptz_focus_animation_portrait_1);
        mPtzImage1.startAnimation(s);
    }

    public void stopFocusAddAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }

    public void startFocusMinusAnimation() {
        if (mEnableAnimation == false)
            return;

        // Mirror of focus add: scales from 1 down to 0.6515 while fading, with acceleration.
        ScaleAnimation scaleAnim1 = new ScaleAnimation(1, 0.6515f, 1, 0.6515f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim1.setDuration(ANIMATION_DURATION);
        scaleAnim1.setRepeatCount(Animation.INFINITE);
        scaleAnim1.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim1);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        mPtzBackgroundImage.setVisibility(View.VISIBLE);
        mPtzImage1.setImageResource(R.drawable.ptz_focus_animation_portrait_1);
        mPtzImage1.startAnimation(s);
    }

    public void stopFocusMinusAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }

    public void startIrisAddAnimation() {
        if (mEnableAnimation == false)
            return;

        ScaleAnimation scaleAnim = new ScaleAnimation(0.2f, 1, 0.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(ANIMATION_DURATION);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

        // Iris adds a full turn about the centre on top of the scale and fade. All three parts
        // share the 3000 ms cycle, so they restart together.
        RotateAnimation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(ANIMATION_DURATION);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.6f, 1.0f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim);
        s.addAnimation(rotateAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new DecelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        // The background is hidden as for zoom; only the focus pair shows it.
        mPtzBackgroundImage.setVisibility(View.INVISIBLE);
        mPtzImage1.setImageResource(R.drawable.ptz_iris_animation_portrait);
        mPtzImage1.startAnimation(s);
    }

    public void stopIrisAddAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }

    public void startIrisMinusAnimation() {
        if (mEnableAnimation == false)
            return;

        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(ANIMATION_DURATION);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(Animation.RESTART);

        // The counter-rotation from 360 to 0 pairs with the shrink from 1 to 0.2, the reverse of
        // iris add.
        RotateAnimation rotateAnim = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(ANIMATION_DURATION);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setRepeatMode(Animation.RESTART);

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
        alphaAnim.setDuration(ANIMATION_DURATION);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.RESTART);

        AnimationSet s = new AnimationSet(true);
        s.addAnimation(scaleAnim);
        s.addAnimation(rotateAnim);
        s.addAnimation(alphaAnim);
        s.setInterpolator(new AccelerateInterpolator());

        mPtzAnimationZone1.setVisibility(View.VISIBLE);

        mPtzBackgroundImage.setVisibility(View.INVISIBLE);
        mPtzImage1.setImageResource(R.drawable.ptz_iris_animation_portrait);
        mPtzImage1.startAnimation(s);
    }

    /**
     * Like every stop method, this can be called when animations are disabled or nothing is
     * running.
     */
    public void stopIrisMinusAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(View.INVISIBLE);
    }
}
