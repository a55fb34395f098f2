/*
 * Portrait panel of camera pan/tilt/zoom controls, split across two pages of a ViewSwitcher: a
 * direction pad and a zoom, focus and iris page. The user switches pages with a toggle button or a
 * vertical swipe. Pressing a control stores its action code in mPtzAction, tells the listener and
 * starts a fixed-delay timer on the account timer pool. While the control is held, PtzActionTimer
 * sends that code to every channel in mPtzChannels. Releasing the control resets the code to 0,
 * cancels the timer, posts one more stop command and tells the listener. Commands reach devices
 * only after setChannels has filled the channel list.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * PTZ surface in portrait.
 */
public class PtzPortraitView extends RelativeLayout {
    static final String TAG = PtzPortraitView.class.getSimpleName();

    /**
     * Page indices: ZONE_0 is the direction pad and ZONE_1 the zoom/focus/iris page. They are
     * stored in mZoneIndex and passed to setPtzZone.
     */
    public static final int ZONE_0 = 0;
    public static final int ZONE_1 = 1;

    /**
     * Vertical drag in pixels, measured from the down point, that a scroll must pass before the
     * page changes.
     */
    static final int GESTURE_SCROLL_THRESHOLD = 100;
    /**
     * Milliseconds between repeated PTZ commands, and also the delay before the extra stop command
     * after release.
     */
    static final int PTZ_ACTION_PERIOD = 200;

    /** View switcher. */
    ViewSwitcher mViewSwitcher;
    /** PTZ zone index. */
    int mZoneIndex = ZONE_0;
    /** Switch icon. */
    ImageView mSwitchIcon;
    /** Switch text. */
    TextView mSwitchText;

    /** Gesture detector. */
    protected GestureDetector mGestureDetector;

    /** PTZ action future. */
    ScheduledFuture<?> mPtzActionFuture = null;
    /** Ptz action. */
    volatile int mPtzAction = 0;

    /** PTZ channels. */
    final List<Channel> mPtzChannels = new Vector<Channel>();

    /** Control listener. */
    OnControlListener mOnControlListener;

    public PtzPortraitView(Context context) {
        super(context);
        initView(context);
    }

    public PtzPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PtzPortraitView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Cancels the repeating command timer so it stops posting commands once the view leaves the
     * window; cancel(false) lets a run already in progress finish.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != mPtzActionFuture) {
            mPtzActionFuture.cancel(false);
            mPtzActionFuture = null;
        }
    }

    /**
     * Initialize view.
     *
     * @param context context
     */
    void initView(Context context) {
        // Inflating with this as root attaches the layout to this view, so every lookup below
        // searches the whole inflated tree.
        View view = LayoutInflater.from(context).inflate(
                R.layout.widget_ptz_control_portrait, this);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        initZone0(view);
        initZone1(view);

        // Toggle between the two zones on click.
        View pageSwitch = view.findViewById(R.id.page_switch);
        pageSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From page 1 this goes to page 0; from any other index it goes to page 1.
                int newPage = 1 == mZoneIndex ? ZONE_0 : ZONE_1;
                setPtzZone(newPage, true);
            }
        });

        mSwitchText = (TextView) view.findViewById(R.id.switch_text);
        mSwitchIcon = (ImageView) view.findViewById(R.id.switch_icon);

        // The detector is fed from onTouchEvent. Because the listener's onDown returns false,
        // setLongClickable lets super.onTouchEvent consume ACTION_DOWN, so the move events that
        // onScroll needs keep reaching this view.
        mGestureDetector = new GestureDetector(context, new GestureListener());

        setLongClickable(true);
    }

    /**
     * Initialize ptz zone 0.
     *
     * @param view root view
     */
    void initZone0(View view) {
        // Direction buttons pass codes 3 (left), 4 (right), 1 (up) and 2 (down) to onPtzTouch,
        // which hands them unchanged to the timer and the listener.
        View menuPtzLeft = view.findViewById(R.id.menu_ptz_left);
        menuPtzLeft.setClickable(true);
        menuPtzLeft.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 3);
            }
        });

        View menuPtzRight = view.findViewById(R.id.menu_ptz_right);
        menuPtzRight.setClickable(true);
        menuPtzRight.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 4);
            }
        });

        View menuPtzUp = view.findViewById(R.id.menu_ptz_up);
        menuPtzUp.setClickable(true);
        menuPtzUp.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 1);
            }
        });

        View menuPtzDown = view.findViewById(R.id.menu_ptz_down);
        menuPtzDown.setClickable(true);
        menuPtzDown.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 2);
            }
        });
    }

    /**
     * Initialize ptz zone 1.
     *
     * @param view root view
     */
    void initZone1(View view) {
        // The zoom, focus and iris buttons pass codes 10, 9, 12, 11, 14 and 13 to onPtzTouch; each
        // pair is the minus and plus side of one control.
        View menuPtzZoomOut = view.findViewById(R.id.menu_ptz_zoom_out);
        menuPtzZoomOut.setClickable(true);
        menuPtzZoomOut.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 10);
            }
        });

        View menuPtzZoomIn = view.findViewById(R.id.menu_ptz_zoom_in);
        menuPtzZoomIn.setClickable(true);
        menuPtzZoomIn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 9);
            }
        });

        View menuFocusMinus = view.findViewById(R.id.menu_ptz_focus_minus);
        menuFocusMinus.setClickable(true);
        menuFocusMinus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 12);
            }
        });

        View menuFocusAdd = view.findViewById(R.id.menu_ptz_focus_add);
        menuFocusAdd.setClickable(true);
        menuFocusAdd.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 11);
            }
        });

        View menuIrisMinus = view.findViewById(R.id.menu_ptz_iris_minus);
        menuIrisMinus.setClickable(true);
        menuIrisMinus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 14);
            }
        });

        View menuIrisAdd = view.findViewById(R.id.menu_ptz_iris_add);
        menuIrisAdd.setClickable(true);
        menuIrisAdd.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPtzTouch(v, event, 13);
            }
        });

        // Runs after every layout pass. With measured widths 80, 120 and 95 px, all three texts
        // get width 120. The width != maxWidth check matters: setLayoutParams requests another
        // layout, and without the check this listener would keep triggering layouts.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                // Give the three texts the same width so they align.
                View ptzZoomText = PtzPortraitView.this
                        .findViewById(R.id.ptz_zoom_text);
                View ptzFocusText = PtzPortraitView.this
                        .findViewById(R.id.ptz_focus_text);
                View ptzIrisText = PtzPortraitView.this
                        .findViewById(R.id.ptz_iris_text);
                int maxWidth = Math.max(ptzZoomText.getMeasuredWidth(),
                        ptzFocusText.getMeasuredWidth());
                maxWidth = Math.max(maxWidth, ptzIrisText.getMeasuredWidth());
                ViewGroup.LayoutParams layoutParams;
                layoutParams = ptzZoomText.getLayoutParams();
                if (null != layoutParams && layoutParams.width != maxWidth) {
                    layoutParams.width = maxWidth;
                    ptzZoomText.setLayoutParams(layoutParams);
                }
                layoutParams = ptzFocusText.getLayoutParams();
                if (null != layoutParams && layoutParams.width != maxWidth) {
                    layoutParams.width = maxWidth;
                    ptzFocusText.setLayoutParams(layoutParams);
                }
                layoutParams = ptzIrisText.getLayoutParams();
                if (null != layoutParams && layoutParams.width != maxWidth) {
                    layoutParams.width = maxWidth;
                    ptzIrisText.setLayoutParams(layoutParams);
                }
            }

        });

    }

    /**
     * On ptz touch.
     *
     * @param v view
     * @param event motion event
     * @param ptzAction ptz action
     * @return true if consumed, false otherwise.
     */
    boolean onPtzTouch(View v, MotionEvent event, int ptzAction) {
        boolean consumed = false;
        // Only down, up and cancel are handled. Other actions such as moves return false, so the
        // button's own onTouchEvent still sees them.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The code is stored before the timer starts, so the timer's first run, which has
                // zero delay, already sends it.
                mPtzAction = ptzAction;
                if (null != mOnControlListener) {
                    mOnControlListener.onStart(mPtzAction);
                }
                // One timer serves all buttons. If another button goes down while the timer runs,
                // only mPtzAction changes and the running timer picks up the new code.
                if (null == mPtzActionFuture) {
                    // Zero initial delay sends the first command at once. Each later run starts
                    // 200 ms after the previous one finishes.
                    mPtzActionFuture = Account
                            .getTimerPool()
                            .scheduleWithFixedDelay(new PtzActionTimer(), 0,
                                    PTZ_ACTION_PERIOD, TimeUnit.MILLISECONDS);
                }
                v.setSelected(true);
                consumed = true;
            }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Cancelling does not interrupt a run already in progress. That run may still send
                // the old code, which the delayed stop below follows.
                mPtzAction = 0;
                if (null != mPtzActionFuture) {
                    mPtzActionFuture.cancel(false);
                    mPtzActionFuture = null;
                }
                // Send the stop command once more after one period.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        for (Channel channel : mPtzChannels) {
                            channel.getPtzControl().control(0);
                        }
                    }
                }, PTZ_ACTION_PERIOD);
                if (null != mOnControlListener) {
                    // Passes the released button's own code, not mPtzAction, which is already 0
                    // here.
                    mOnControlListener.onStop(ptzAction);
                }
                v.setSelected(false);
                consumed = true;
            }
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector handles the event first. Only when it does not consume the event does the
        // default RelativeLayout handling run.
        return mGestureDetector.onTouchEvent(event) ? true : super
                .onTouchEvent(event);
    }

    /**
     * Set ptz zone.
     *
     * @param zoneIndex zoneIndex
     * @param enableAnimation true to use animations, false otherwise.
     */
    public void setPtzZone(int zoneIndex, boolean enableAnimation) {
        // Nothing happens when the page is already shown. Repeated onScroll calls during one drag
        // therefore do not flip the pages back and forth.
        if (zoneIndex != mZoneIndex) {
            // Any index other than ZONE_1 is treated as ZONE_0.
            switch (zoneIndex) {
                case ZONE_1:
                    if (enableAnimation) {
                        mViewSwitcher.setInAnimation(getContext(),
                                R.anim.slide_in_bottom);
                        mViewSwitcher.setOutAnimation(getContext(),
                                R.anim.slide_out_top);
                    } else {
                        // Null animations make the switch instant.
                        mViewSwitcher.setInAnimation(null);
                        mViewSwitcher.setOutAnimation(null);
                    }
                    // Both showPrevious and showNext move a two-child switcher to its other child.
                    // The mZoneIndex guard keeps the shown child and the index in step.
                    mViewSwitcher.showPrevious();
                    mSwitchText.setText(R.string.ptz_back);
                    mSwitchIcon.setImageResource(R.drawable.ptz_back_selector);
                    mZoneIndex = ZONE_1;
                    break;
                default:
                    if (enableAnimation) {
                        mViewSwitcher.setInAnimation(getContext(),
                                R.anim.slide_in_top);
                        mViewSwitcher.setOutAnimation(getContext(),
                                R.anim.slide_out_bottom);
                    } else {
                        mViewSwitcher.setInAnimation(null);
                        mViewSwitcher.setOutAnimation(null);
                    }
                    mViewSwitcher.showNext();
                    mSwitchText.setText(R.string.ptz_more);
                    mSwitchIcon.setImageResource(R.drawable.ptz_more_selector);
                    mZoneIndex = ZONE_0;
                    break;
            }
        }
    }

    /**
     * Set channels.
     *
     * @param channels channels
     */
    public void setChannels(List<Channel> channels) {
        // List.equals compares elements in order, so passing the same channels again leaves buffer
        // modes and the list untouched.
        if (!mPtzChannels.equals(channels)) {
            for (Channel channel : mPtzChannels) {
                // Old channels are set to mode 2 before the new ones get mode 1. A channel in both
                // lists therefore ends at mode 1.
                channel.setVideoBufferMode(2);
            }
            mPtzChannels.clear();
            // A null argument leaves the list empty, so commands and stops then go to no channel.
            if (null != channels) {
                // The elements are copied, so later changes to the caller's list do not affect
                // this view.
                mPtzChannels.addAll(channels);
                for (Channel channel : mPtzChannels) {
                    channel.setVideoBufferMode(1);
                }
            }
        }
    }

    /**
     * Set on control listener.
     *
     * @param l listener
     */
    public void setOnControlListener(OnControlListener l) {
        mOnControlListener = l;
    }

    /**
     * Control listener.
     */
    public interface OnControlListener {
        /**
         * Called on press with the button's action code, before the first command is sent.
         */
        public void onStart(int ptzAction);

        /**
         * Called on release or cancel with the same code that was passed to onStart.
         */
        public void onStop(int ptzAction);
    }

    /**
     * Gesture listener.
     */
    protected class GestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Distance from the gesture's down point to the current point; positive means the
            // finger moved down.
            float dy = e2.getY() - e1.getY();
            // Dragging down more than 100 px shows page 0, and dragging up more than 100 px shows
            // page 1. For example, dy = 150 selects ZONE_0.
            if (dy > GESTURE_SCROLL_THRESHOLD) {
                setPtzZone(ZONE_0, true);
            } else if (dy < -GESTURE_SCROLL_THRESHOLD) {
                setPtzZone(ZONE_1, true);
            }
            // Returning true for every scroll makes onTouchEvent consume the move events.
            return true;
        }
    }

    /**
     * Runs on a pool thread and reads the volatile mPtzAction once per run.
     */
    class PtzActionTimer implements Runnable {
        /**
         * A new timer is created on each press after a release, so this always starts at 0.
         */
        int mLastPtzAction = 0;

        @Override
        public void run() {
            int ptzAction = mPtzAction;
            // A non-zero code is re-sent on every run while it is held, and 0 is sent only once.
            // For example, holding up gives 1, 1, 1; after release the next run sends 0 (the last
            // code was 1), and later runs skip because both values are 0.
            if (ptzAction != mLastPtzAction
                    || 0 != mLastPtzAction) {
                // Iterates a snapshot, so setChannels on the UI thread cannot change the list
                // during this loop.
                for (Channel channel : mPtzChannels.toArray(new Channel[0])) {
                    channel.getPtzControl().control(ptzAction);
                }
                mLastPtzAction = ptzAction;
            }
        }
    }
}
