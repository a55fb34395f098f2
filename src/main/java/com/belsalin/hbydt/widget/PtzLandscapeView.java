/*
 * Landscape overlay of hold-to-act camera buttons for direction, zoom, focus and iris. Pressing a
 * button stores its code in mPtzAction, hides the other controls, starts a looping hint animation
 * and schedules a PtzActionTimer on the account timer pool. That timer resends the code to every
 * channel in mPtzChannels every PTZ_ACTION_PERIOD ms. Releasing the button cancels the timer,
 * posts code 0 to the channels one period later, brings the controls back and stops the animation.
 * mPtzAction and mPtzChannels are shared between the UI thread and the timer thread, and commands
 * only reach channels handed in through setChannels.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The layout is inflated into this RelativeLayout itself, so every view looked up below is a
 * descendant of this view and no separate root is kept.
 */
public class PtzLandscapeView extends RelativeLayout{

    /**
     * Length in milliseconds of one cycle of every hint animation. Each part loops with RESTART,
     * so the image jumps back to its start every 3000 ms.
     */
    static final int ANIMATION_DURATION = 3000;
    /**
     * Milliseconds between repeated commands from PtzActionTimer. The same value is the delay
     * before code 0 is sent after release, so the stop follows the last repeated command.
     */
    static final int PTZ_ACTION_PERIOD = 200;

    /**
     * Read only when an animation starts. When false, no hint animation plays, but the other
     * controls are still hidden and shown and commands are still sent.
     */
    boolean mEnableAnimation = true;

    /**
     * Zone 0 holds mPtzImage0 for the four directions. Zone 1 holds mPtzImage1 and
     * mPtzBackgroundImage for zoom, focus and iris. Both zones start INVISIBLE rather than GONE,
     * so they keep their laid-out size, which the translate animations read.
     */
    View mPtzAnimationZone0;
    View mPtzAnimationZone1;
    ImageView mPtzBackgroundImage;
    ImageView mPtzImage0;
    ImageView mPtzImage1;

    /**
     * Direction buttons. onPtzStart passes each one to hideMenus as the exception view for its own
     * action, so it stays visible while held.
     */
    View mMenuPtzLeft;
    View mMenuPtzRight;
    View mMenuPtzUp;
    View mMenuPtzDown;

    View mMenuPtzZoomOut;
    View mMenuPtzZoomIn;
    View mMenuFocusMinus;
    View mMenuFocusAdd;
    View mMenuIrisMinus;
    View mMenuIrisAdd;

    /**
     * Labels beside the zoom, focus and iris pairs. The layout listener in initZone1 gives all
     * three the width of the widest.
     */
    View mPtzZoomText;
    View mPtzFocusText;
    View mPtzIrisText;

    /**
     * Optional, and may be null; the close button forwards its clicks to it.
     */
    OnClickListener mOnClickCloseListener;
    View mPtzClose;


    /**
     * Non-null only while a press has a timer scheduled. onPtzTouch creates it on ACTION_DOWN and
     * cancels and clears it on ACTION_UP or ACTION_CANCEL; detaching also cancels and clears it.
     */
    ScheduledFuture<?> mPtzActionFuture = null;
    /**
     * Code of the button held now, or 0 when none is held. It is written on the UI thread and read
     * by PtzActionTimer on a pool thread.
     */
    int mPtzAction = 0;
    /**
     * A Vector, so the timer thread can take a snapshot with toArray while setChannels changes the
     * list; each of its methods is synchronized.
     */
    final List<Channel> mPtzChannels = new Vector<Channel>();

    /**
     * Every constructor inflates and wires the layout through initView, so the view is ready
     * whether it is built from XML or from code.
     */
    public PtzLandscapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PtzLandscapeView(Context context) {
        super(context);
        initView(context);
    }

    public PtzLandscapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops the pool from sending further commands once the view has left the
        // window. cancel(false) lets a tick that is already running finish.
        if(mPtzActionFuture != null) {
            mPtzActionFuture.cancel(false);
            mPtzActionFuture = null;
        }
    }

    void initView(Context context) {
        // With a non-null root, inflate attaches the layout's children to this view and returns
        // this view itself, so rootView and this are the same object.
        View rootView = LayoutInflater.from(context).inflate(R.layout.widget_ptz_control_landscape, this);
        // All button, label and close fields must be set here before any touch arrives, because
        // hideMenus and showMenus call methods on every one of them without null checks.
        initZone0(rootView);
        initZone1(rootView);
        initAnimationZone(rootView);

        mPtzClose = rootView.findViewById(R.id.menu_ptz_close);
        // The listener field is read at click time. A listener set after construction still takes
        // effect, and a null one makes the click do nothing.
        mPtzClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnClickCloseListener != null) {
                    mOnClickCloseListener.onClick(v);
                }
            }
        });
    }

    // PTZ control codes: 0 stop, 1 up, 2 down, 3 left, 4 right, 9 zoom in, 10 zoom out,
    // 11 focus add, 12 focus minus, 13 iris add, 14 iris minus
    void initZone0(View rootView) {
        // Each direction button reports its own code to onPtzTouch. setClickable(true) gives it a
        // pressed state. The touch listener returns true for down, up and cancel, so those events
        // never reach the button's own click handling.
        mMenuPtzLeft = rootView.findViewById(R.id.menu_ptz_left);
        mMenuPtzLeft.setClickable(true);
        mMenuPtzLeft.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 3);
            }
        });
        mMenuPtzRight = rootView.findViewById(R.id.menu_ptz_right);
        mMenuPtzRight.setClickable(true);
        mMenuPtzRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 4);
            }
        });
        mMenuPtzUp = rootView.findViewById(R.id.menu_ptz_up);
        mMenuPtzUp.setClickable(true);
        mMenuPtzUp.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 1);
            }
        });
        mMenuPtzDown = rootView.findViewById(R.id.menu_ptz_down);
        mMenuPtzDown.setClickable(true);
        mMenuPtzDown.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 2);
            }
        });
    }

    void initZone1(View rootView) {
        // Zoom, focus and iris buttons follow the same pattern. Each code passed here must match a
        // case in onPtzStart and onPtzStop, or its button would be neither kept visible nor
        // animated.
        mMenuPtzZoomOut = rootView.findViewById(R.id.menu_ptz_zoom_out);
        mMenuPtzZoomOut.setClickable(true);
        mMenuPtzZoomOut.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 10);
            }
        });
        mMenuPtzZoomIn = rootView.findViewById(R.id.menu_ptz_zoom_in);
        mMenuPtzZoomIn.setClickable(true);
        mMenuPtzZoomIn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 9);
            }
        });

        mMenuFocusMinus = rootView.findViewById(R.id.menu_ptz_focus_minus);
        mMenuFocusMinus.setClickable(true);
        mMenuFocusMinus.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 12);
            }
        });
        mMenuFocusAdd = rootView.findViewById(R.id.menu_ptz_focus_add);
        mMenuFocusAdd.setClickable(true);
        mMenuFocusAdd.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 11);
            }
        });

        mMenuIrisMinus = rootView.findViewById(R.id.menu_ptz_iris_minus);
        mMenuIrisMinus.setClickable(true);
        mMenuIrisMinus.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 14);
            }
        });
        mMenuIrisAdd = rootView.findViewById(R.id.menu_ptz_iris_add);
        mMenuIrisAdd.setClickable(true);
        mMenuIrisAdd.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 13);
            }
        });

        // Looked up on this view, which is rootView, so these are the same labels the listener
        // below resizes.
        mPtzZoomText = findViewById(R.id.ptz_zoom_text);
        mPtzFocusText = findViewById(R.id.ptz_focus_text);
        mPtzIrisText = findViewById(R.id.ptz_iris_text);

        // After every layout pass, all three labels are set to the widest measured width so the
        // columns line up. Example: measured widths 80, 120 and 96 give size 120, and only labels
        // whose width is not already 120 get new params. The comparison matters because
        // setLayoutParams requests another layout, which fires this listener again. Once all three
        // hold size, no further request is made and the passes stop.
        rootView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int size = Math.max(mPtzZoomText.getMeasuredWidth(), mPtzFocusText.getMeasuredWidth());
                size = Math.max(size, mPtzIrisText.getMeasuredWidth());

                ViewGroup.LayoutParams layoutParams = mPtzZoomText.getLayoutParams();
                // A label without layout params is left at its own width.
                if(layoutParams != null && layoutParams.width != size) {
                    layoutParams.width = size;
                    mPtzZoomText.setLayoutParams(layoutParams);
                }

                layoutParams = mPtzFocusText.getLayoutParams();
                if(layoutParams != null && layoutParams.width != size) {
                    layoutParams.width = size;
                    mPtzFocusText.setLayoutParams(layoutParams);
                }

                layoutParams = mPtzIrisText.getLayoutParams();
                if(layoutParams != null && layoutParams.width != size) {
                    layoutParams.width = size;
                    mPtzIrisText.setLayoutParams(layoutParams);
                }
            }
        });
    }

    void initAnimationZone(View rootView) {
        // Both zones start hidden. The start methods show one zone and the stop methods hide it
        // again.
        mPtzAnimationZone0 = rootView.findViewById(R.id.ptz_animation_zone_0);
        mPtzAnimationZone0.setVisibility(INVISIBLE);
        mPtzImage0 = (ImageView) rootView.findViewById(R.id.ptz_image_0);
        mPtzAnimationZone1 = rootView.findViewById(R.id.ptz_animation_zone_1);
        mPtzAnimationZone1.setVisibility(INVISIBLE);
        mPtzBackgroundImage = (ImageView) rootView.findViewById(R.id.ptz_background_image);
        mPtzImage1 = (ImageView) rootView.findViewById(R.id.ptz_image_1);
    }

    /**
     * Returns true for down, up and cancel, so this listener consumes them. Any other action, such
     * as a move, returns false.
     */
    boolean onPtzTouch(View v, MotionEvent evt, int ptzAction) {
        boolean handled = false;
        switch(evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The code is set before scheduling so that the first tick, which runs with zero
                // delay, already sees it.
                mPtzAction = ptzAction;
                onPtzStart(ptzAction);

                // A timer left from an earlier press is reused rather than doubled, and it sends
                // whatever code mPtzAction now holds. Each new PtzActionTimer starts with its last
                // code at 0, so its first tick sends the new code at once.
                if(mPtzActionFuture == null) {
                    mPtzActionFuture = Account.getTimerPool().scheduleWithFixedDelay(new PtzActionTimer(), 0, PTZ_ACTION_PERIOD, TimeUnit.MILLISECONDS);
                }
                // The selected state lets the button's drawable show it as held.
                v.setSelected(true);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Clearing the code first means a tick still running sends 0 instead of repeating
                // the old command.
                mPtzAction = 0;
                // cancel(false) does not interrupt a tick in progress, which is why the stop below
                // waits one period.
                if(mPtzActionFuture != null) {
                    mPtzActionFuture.cancel(false);
                    mPtzActionFuture = null;
                }

                // Send a stop command once the last periodic action has gone out
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread after PTZ_ACTION_PERIOD. It sends 0 to the
                        // channels in the list at that moment, which are not those of the press if
                        // setChannels replaced them in between.
                        for(Channel channel : mPtzChannels) {
                            channel.getPtzControl().control(0);
                        }
                    }
                }, PTZ_ACTION_PERIOD);

                // Uses the code of the released button rather than mPtzAction, which is already 0,
                // so the matching animation is stopped.
                onPtzStop(ptzAction);
                v.setSelected(false);
                handled = true;
                break;
            }
        }

        return handled;
    }

    /**
     * Hides every control except the pressed button and starts that action's hint animation. An
     * unknown code does nothing here. The controls are hidden even when animations are disabled.
     */
    void onPtzStart(int ptzAction) {
        switch(ptzAction) {
            case 3: {
                hideMenus(mMenuPtzLeft);
                startLeftAnimation();
                break;
            }
            case 4: {
                hideMenus(mMenuPtzRight);
                startRightAnimation();
                break;
            }
            case 1: {
                hideMenus(mMenuPtzUp);
                startUpAnimation();
                break;
            }
            case 2: {
                hideMenus(mMenuPtzDown);
                startDownAnimation();
                break;
            }
            case 10: {
                hideMenus(mMenuPtzZoomOut);
                startZoomOutAnimation();
                break;
            }
            case 9: {
                hideMenus(mMenuPtzZoomIn);
                startZoomInAnimation();
                break;
            }
            case 12 : {
                hideMenus(mMenuFocusMinus);
                startFocusMinusAnimation();
                break;
            }
            case 11: {
                hideMenus(mMenuFocusAdd);
                startFocusAddAnimation();
                break;
            }
            case 14: {
                hideMenus(mMenuIrisMinus);
                startIrisMinusAnimation();
                break;
            }
            case 13: {
                hideMenus(mMenuIrisAdd);
                startIrisAddAnimation();
                break;
            }
        }
    }

    /**
     * Brings every control back first, then stops only the animation for the released code. A code
     * outside the ten handled ones only restores the controls.
     */
    void onPtzStop(int ptzAction) {
        showMenus();
        switch(ptzAction) {
            case 3: {
                stopLeftAnimation();
                break;
            }
            case 4: {
                stopRightAnimation();
                break;
            }
            case 1: {
                stopUpAnimation();
                break;
            }
            case 2: {
                stopDownAnimation();
                break;
            }
            case 10: {
                stopZoomOutAnimation();
                break;
            }
            case 9: {
                stopZoomInAnimation();
                break;
            }
            case 12 : {
                stopFocusMinusAnimation();
                break;
            }
            case 11: {
                stopFocusAddAnimation();
                break;
            }
            case 14: {
                stopIrisMinusAnimation();
                break;
            }
            case 13: {
                stopIrisAddAnimation();
                break;
            }
        }
    }

    /**
     * Shows R.string.ptz_tip as a short toast in this view's context.
     */
    public void showTipText() {
        Toast.makeText(getContext(), R.string.ptz_tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each control other than exceptionView is made INVISIBLE and then given the fade_out
     * animation. A parent still draws a child with a running animation even when it is invisible,
     * so the fade plays out and the view stays hidden when it ends. onPtzStart passes only
     * buttons, so from there the labels and the close button are always hidden.
     */
    void hideMenus(View exceptionView) {
        Context context = getContext();
        if(mMenuPtzUp != exceptionView) {
            mMenuPtzUp.setVisibility(INVISIBLE);
            mMenuPtzUp.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mMenuPtzDown != exceptionView) {
            mMenuPtzDown.setVisibility(INVISIBLE);
            mMenuPtzDown.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mMenuPtzLeft != exceptionView) {
            mMenuPtzLeft.setVisibility(INVISIBLE);
            mMenuPtzLeft.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mMenuPtzRight != exceptionView) {
            mMenuPtzRight.setVisibility(INVISIBLE);
            mMenuPtzRight.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mMenuPtzZoomOut != exceptionView) {
            mMenuPtzZoomOut.setVisibility(INVISIBLE);
            mMenuPtzZoomOut.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mMenuPtzZoomIn != exceptionView) {
            mMenuPtzZoomIn.setVisibility(INVISIBLE);
            mMenuPtzZoomIn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mMenuFocusMinus != exceptionView) {
            mMenuFocusMinus.setVisibility(INVISIBLE);
            mMenuFocusMinus.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mMenuFocusAdd != exceptionView) {
            mMenuFocusAdd.setVisibility(INVISIBLE);
            mMenuFocusAdd.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mMenuIrisMinus != exceptionView) {
            mMenuIrisMinus.setVisibility(INVISIBLE);
            mMenuIrisMinus.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mMenuIrisAdd != exceptionView) {
            mMenuIrisAdd.setVisibility(INVISIBLE);
            mMenuIrisAdd.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mPtzZoomText != exceptionView) {
            mPtzZoomText.setVisibility(INVISIBLE);
            mPtzZoomText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mPtzFocusText != exceptionView) {
            mPtzFocusText.setVisibility(INVISIBLE);
            mPtzFocusText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
        if(mPtzIrisText != exceptionView) {
            mPtzIrisText.setVisibility(INVISIBLE);
            mPtzIrisText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        if(mPtzClose != exceptionView) {
            mPtzClose.setVisibility(INVISIBLE);
            mPtzClose.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }
    }

    /**
     * Only views that are not already VISIBLE get the fade_in, so the button that stayed visible
     * while pressed does not flash.
     */
    void showMenus() {
        Context context = getContext();
        if(mMenuPtzUp.getVisibility() != VISIBLE) {
            mMenuPtzUp.setVisibility(VISIBLE);
            mMenuPtzUp.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mMenuPtzDown.getVisibility() != VISIBLE) {
            mMenuPtzDown.setVisibility(VISIBLE);
            mMenuPtzDown.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mMenuPtzLeft.getVisibility() != VISIBLE) {
            mMenuPtzLeft.setVisibility(VISIBLE);
            mMenuPtzLeft.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mMenuPtzRight.getVisibility() != VISIBLE) {
            mMenuPtzRight.setVisibility(VISIBLE);
            mMenuPtzRight.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mMenuPtzZoomOut.getVisibility() != VISIBLE) {
            mMenuPtzZoomOut.setVisibility(VISIBLE);
            mMenuPtzZoomOut.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mMenuPtzZoomIn.getVisibility() != VISIBLE) {
            mMenuPtzZoomIn.setVisibility(VISIBLE);
            mMenuPtzZoomIn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mMenuFocusMinus.getVisibility() != VISIBLE) {
            mMenuFocusMinus.setVisibility(VISIBLE);
            mMenuFocusMinus.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mMenuFocusAdd.getVisibility() != VISIBLE) {
            mMenuFocusAdd.setVisibility(VISIBLE);
            mMenuFocusAdd.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mMenuIrisMinus.getVisibility() != VISIBLE) {
            mMenuIrisMinus.setVisibility(VISIBLE);
            mMenuIrisMinus.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mMenuIrisAdd.getVisibility() != VISIBLE) {
            mMenuIrisAdd.setVisibility(VISIBLE);
            mMenuIrisAdd.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mPtzZoomText.getVisibility() != VISIBLE) {
            mPtzZoomText.setVisibility(VISIBLE);
            mPtzZoomText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mPtzFocusText.getVisibility() != VISIBLE) {
            mPtzFocusText.setVisibility(VISIBLE);
            mPtzFocusText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
        if(mPtzIrisText.getVisibility() != VISIBLE) {
            mPtzIrisText.setVisibility(VISIBLE);
            mPtzIrisText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }

        if(mPtzClose.getVisibility() != VISIBLE) {
            mPtzClose.setVisibility(VISIBLE);
            mPtzClose.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        }
    }

    /**
     * Moves the arrow image across zone 0 from right to left. Offsets are relative to the image's
     * own place and getX is its position in its parent. The start offset puts its left edge at the
     * zone's width and the end offset puts its right edge at 0. Example: zone width 400, image x
     * 150 and width 100 give 250 to -250, so the left edge runs from 400 to -100.
     */
    void startLeftAnimation() {
        if(mEnableAnimation) {
            TranslateAnimation m = new TranslateAnimation(mPtzAnimationZone0.getWidth() - mPtzImage0.getX(), -mPtzImage0.getX() - mPtzImage0.getWidth(), 0, 0);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            // AnimationSet(true) makes the set's interpolator apply to its children, so both the
            // motion and the fade speed up through each cycle.
            s.setInterpolator(new AccelerateInterpolator());
            // The zone is shown before the animation starts so that the moving image is drawn.
            mPtzAnimationZone0.setVisibility(VISIBLE);
            mPtzImage0.setImageResource(R.drawable.ptz_left_animatiomn);
            mPtzImage0.startAnimation(s);
        }
    }

    /**
     * Also runs when animations were disabled; clearAnimation with nothing running has no effect.
     */
    void stopLeftAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(INVISIBLE);
    }

    /**
     * Mirror of startLeftAnimation with the two offsets swapped: the image enters past the zone's
     * left edge and leaves past its right edge.
     */
    void startRightAnimation() {
        if(mEnableAnimation) {
            TranslateAnimation m = new TranslateAnimation(-mPtzImage0.getX() - mPtzImage0.getWidth(), mPtzAnimationZone0.getWidth() - mPtzImage0.getX(), 0, 0);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone0.setVisibility(VISIBLE);
            mPtzImage0.setImageResource(R.drawable.ptz_right_animatiomn);
            mPtzImage0.startAnimation(s);
        }
    }

    void stopRightAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(INVISIBLE);
    }

    /**
     * Vertical form of startLeftAnimation using getY and heights. The image starts with its top
     * edge at the zone's bottom and ends with its bottom edge at the zone's top. Example: zone
     * height 300, image y 100 and height 80 give 200 to -180, so the top edge runs from 300 to 20.
     */
    void startUpAnimation() {
        if(mEnableAnimation) {
            TranslateAnimation m = new TranslateAnimation(0, 0, mPtzAnimationZone0.getHeight() - mPtzImage0.getY(), -mPtzImage0.getY() - mPtzImage0.getHeight());
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone0.setVisibility(VISIBLE);
            mPtzImage0.setImageResource(R.drawable.ptz_up_animatiomn);
            mPtzImage0.startAnimation(s);
        }
    }

    void stopUpAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(INVISIBLE);
    }

    /**
     * Reverse of startUpAnimation: the image enters above the zone's top and leaves below its
     * bottom.
     */
    void startDownAnimation() {
        if(mEnableAnimation) {
            TranslateAnimation m = new TranslateAnimation(0, 0, -mPtzImage0.getY() - mPtzImage0.getHeight(), mPtzAnimationZone0.getHeight() - mPtzImage0.getY());
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone0.setVisibility(VISIBLE);
            mPtzImage0.setImageResource(R.drawable.ptz_down_animatiomn);
            mPtzImage0.startAnimation(s);
        }
    }

    void stopDownAnimation() {
        mPtzImage0.clearAnimation();
        mPtzAnimationZone0.setVisibility(INVISIBLE);
    }

    /**
     * Shrinks the image from full size to 0.2 about its own centre, with pivots at 0.5 of its
     * width and height, while fading to 0.6 and accelerating through each cycle. The plain
     * background image of zone 1 is hidden for zoom.
     */
    void startZoomOutAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(INVISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_zoom_animation_portrait);
            mPtzImage1.startAnimation(s);
        }
    }

    void stopZoomOutAnimation() {
        // Only the zone is hidden. mPtzBackgroundImage keeps whatever visibility the last start
        // method gave it, and each zone 1 start method sets it again.
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Reverse of zoom out: the image grows from 0.2 to full size and brightens from 0.6 to 1.
     * DecelerateInterpolator makes the growth slow toward the end of each cycle.
     */
    void startZoomInAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(0.6f, 1.0f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new DecelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(INVISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_zoom_animation_portrait);
            mPtzImage1.startAnimation(s);
        }
    }

    void stopZoomInAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Same form as zoom in but over a narrower range, 0.6515 to full size, with
     * mPtzBackgroundImage shown behind the scaled image.
     */
    void startFocusAddAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(0.6515f, 1.0f, 0.6515f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(0.6f, 1.0f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(a);

            s.setInterpolator(new DecelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(VISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_focus_animation_portrait_1);
            mPtzImage1.startAnimation(s);
        }
    }

    void stopFocusAddAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Reverse of focus add: the image shrinks from full size to 0.6515 and fades to 0.6,
     * accelerating, with the background image shown.
     */
    void startFocusMinusAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(1.0f, 0.6515f, 1.0f, 0.6515f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s1 = new AnimationSet(true);
            s1.addAnimation(m);
            s1.addAnimation(a);

            s1.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(VISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_focus_animation_portrait_1);
            mPtzImage1.startAnimation(s1);
        }
    }

    void stopFocusMinusAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Adds a full clockwise turn to the grow-and-brighten pattern. All three parts share the 3000
     * ms cycle, so one loop is one full turn. The background image is hidden.
     */
    void startIrisAddAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            RotateAnimation r = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            r.setDuration(ANIMATION_DURATION);
            r.setRepeatCount(Animation.INFINITE);
            r.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(0.6f, 1.0f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(r);
            s.addAnimation(a);

            s.setInterpolator(new DecelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(INVISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_iris_animation_portrait);
            mPtzImage1.startAnimation(s);
        }
    }

    void stopIrisAddAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Reverse of iris add: the image shrinks to 0.2, turns from 360 back to 0 (counter-clockwise)
     * and fades to 0.6, accelerating.
     */
    void startIrisMinusAnimation() {
        if(mEnableAnimation) {
            ScaleAnimation m = new ScaleAnimation(1.0f, 0.2f, 1.0f, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            m.setDuration(ANIMATION_DURATION);
            m.setRepeatCount(Animation.INFINITE);
            m.setRepeatMode(ScaleAnimation.RESTART);
            RotateAnimation r = new RotateAnimation(360, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            r.setDuration(ANIMATION_DURATION);
            r.setRepeatCount(Animation.INFINITE);
            r.setRepeatMode(ScaleAnimation.RESTART);
            AlphaAnimation a = new AlphaAnimation(1.0f, 0.6f);
            a.setDuration(ANIMATION_DURATION);
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(ScaleAnimation.RESTART);

            AnimationSet s = new AnimationSet(true);
            s.addAnimation(m);
            s.addAnimation(r);
            s.addAnimation(a);

            s.setInterpolator(new AccelerateInterpolator());
            mPtzAnimationZone1.setVisibility(VISIBLE);
            mPtzBackgroundImage.setVisibility(INVISIBLE);
            mPtzImage1.setImageResource(R.drawable.ptz_iris_animation_portrait);
            mPtzImage1.startAnimation(s);
        }
    }

    void stopIrisMinusAnimation() {
        mPtzImage1.clearAnimation();
        mPtzAnimationZone1.setVisibility(INVISIBLE);
    }

    /**
     * Affects only animations started later. One already running continues until its stop method
     * clears it.
     */
    public void enableAnimation(boolean enable) {
        mEnableAnimation = enable;
    }

    /**
     * Does nothing when the new list holds the same channels in the same order, since List
     * equality compares element by element. Otherwise each old channel gets video buffer mode 2,
     * the list is replaced, and each new channel gets mode 1. A channel in both lists is switched
     * to 2 and then back to 1. A null argument just releases the old channels and leaves the list
     * empty, so later commands reach no channel.
     */
    public void setChannels(List<Channel> channels) {
        if(!mPtzChannels.equals(channels)) {
            for(Channel channel : mPtzChannels) {
                channel.setVideoBufferMode(2);
            }
            mPtzChannels.clear();

            if(channels != null) {
                // Copies the references, so later changes to the caller's list do not reach this
                // view. A channel listed twice is sent every command twice.
                mPtzChannels.addAll(channels);
                for(Channel channel : mPtzChannels) {
                    channel.setVideoBufferMode(1);
                }
            }
        }
    }

    /**
     * Pass null to make the close button do nothing.
     */
    public void setOnClickCloseListener(OnClickListener l) {
        mOnClickCloseListener = l;
    }

    /**
     * Runs on the timer pool every PTZ_ACTION_PERIOD ms. It sends when the code has changed or
     * when the last code sent was not 0. A held code is therefore repeated every tick, while a
     * change to 0 is sent once, after which ticks stay idle. Trace: pressing code 3 gives ticks
     * sending 3, 3, and so on; after release sets 0, a tick still running sends 0 and records it,
     * and a later tick would send nothing.
     */
    class PtzActionTimer implements Runnable {

        /**
         * Starts at 0 for each new timer, so its first tick sends any non-zero code.
         */
        int mLastPtzAction = 0;

        @Override
        public void run() {
            if(mPtzAction != mLastPtzAction || mLastPtzAction != 0) {
                // toArray copies the Vector under its lock, so this loop does not fail if
                // setChannels clears or refills the list on another thread.
                for(Channel channel : mPtzChannels.toArray(new Channel[0])) {
                    channel.getPtzControl().control(mPtzAction);
                }
                mLastPtzAction = mPtzAction;
            }
        }
    }
}
