/*
 * Runs a full-screen landscape screen that plays recorded video from a set of device channels. It
 * shows a paged grid of video views, a time axis for seeking, and menu overlays around and over
 * the video. The launch intent is parsed once into mInitVideoIntent, and its function flags decide
 * which menu items appear. Each onResume builds a new VideoIntent from the pager's current state
 * and reapplies devices, grid size and page through initVideo. Overlay visibility is kept as bits
 * in mMenuFlag: showMenu and hideMenu change them on the UI thread and set nanoTime deadlines, and
 * an OnHideMenu task on a timer thread hides each region once its deadline has passed. Lock mode
 * turns off pager gestures and leaves only the center overlay; going back, including by rotating
 * to portrait, hands the pager's grid, devices and first channel back as the result.
 */
package com.belsalin.hbydt.activity.video;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.GesturePlaySurfaceView;
import com.belsalin.hbydt.widget.GridVideoView;
import com.belsalin.hbydt.widget.RecordOvalAndTimeView;
import com.belsalin.hbydt.widget.SharePictureView;
import com.belsalin.hbydt.widget.SharePopMenu;
import com.belsalin.hbydt.widget.TimeAxisView;
import com.belsalin.hbydt.widget.VideoGridPagerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseActivity, and the inherited mAccount supplies the network stats and config used here
 * and is passed to snapshot and startRecord. All view work runs on the UI thread. OnHideMenu runs
 * on a timer thread, only reads the volatile deadlines, and posts hideMenu back to the UI thread.
 */
public class PlaybackLandscapeActivity extends BaseActivity {
    static final String TAG = PlaybackLandscapeActivity.class.getSimpleName();

    /**
     * Milliseconds in 365 days: 365 * 24 * 60 * 60 * 1000 = 31,536,000,000. The L suffix makes the
     * product long; in int arithmetic it would overflow past 2,147,483,647. It sets the date
     * picker's lower bound to now minus this span.
     */
    static final long ONE_YEAR_AGO = 365L * 24 * 60 * 60 * 1000;

    /**
     * Bits of mMenuFlag, one per overlay region. showMenu and hideMenu take any OR of them and
     * handle each set bit on its own.
     */
    static final int MENU_FLAG_NONE = 0x00000000;
    static final int MENU_FLAG_VIDEO_TOP = 0x00000001;
    static final int MENU_FLAG_VIDEO_BOTTOM = 0x00000002;
    static final int MENU_FLAG_VIDEO_LEFT = 0x00000004;
    static final int MENU_FLAG_VIDEO_RIGHT = 0x00000008;
    static final int MENU_FLAG_VIDEO_CENTER = 0x00000020;
    /**
     * The five video overlays together: 0x1 | 0x2 | 0x4 | 0x8 | 0x20 = 0x2F. MENU_FLAG_BACK and
     * MENU_FLAG_RECORD_TIME lie in the upper half-word and are not part of this set, so passing it
     * alone never touches their bits or views.
     */
    static final int MENU_FLAG_VIDEO_DEFAULT =
            MENU_FLAG_VIDEO_TOP |
            MENU_FLAG_VIDEO_BOTTOM |
            MENU_FLAG_VIDEO_LEFT |
            MENU_FLAG_VIDEO_RIGHT |
            MENU_FLAG_VIDEO_CENTER;
    /**
     * Unlike the video bits, neither of these gets an auto-hide deadline, so each stays shown
     * until hideMenu is called with its bit.
     */
    static final int MENU_FLAG_BACK = 0x00010000;
    static final int MENU_FLAG_RECORD_TIME = 0x00020000;


    /**
     * Period in milliseconds of the OnHideMenu check, also used as its initial delay. A region can
     * therefore stay up to about one second past its deadline.
     */
    static final int HIDE_MENU_PERIOD = 1000;
    /**
     * Auto-hide delay in milliseconds. SpeedMenu and DeviceMenu also use it as the timeout after
     * which they dismiss themselves.
     */
    static final int HIDE_MENU_DELAY_MS = 9000;
    /**
     * The same 9000 ms in nanoseconds, 9000 * 1,000,000 = 9,000,000,000, because deadlines are
     * compared with System.nanoTime(). The long literal keeps the product from overflowing int.
     */
    static final long HIDE_MENU_DELAY = HIDE_MENU_DELAY_MS * 1000000L;
    /**
     * 3000 * 1,000,000 = 3,000,000,000 ns, which is 3 s. This is how long the share thumbnail
     * stays before OnHideMenu hides the center overlay.
     */
    static final long HIDE_MENU_SHARE_PICTURE_DELAY = 3000L * 1000000;
    /**
     * Width over height, about 1.778. It turns thumbnail widths into heights; for example, 200 px
     * wide gives 112.5 px.
     */
    static final float DEFAULT_VIDEO_RATIO = 16.0f / 9.0f;

    /**
     * Formats time-axis positions for the video_time label. Locale.US keeps the digits and
     * separators the same on every device locale.
     */
    final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    VideoGridPagerView mVideoGridPagerView;
    /**
     * Parsed once from the launch intent in onCreate. Its function flags, device channel list and
     * group-by-device setting are read for the whole lifetime, while onResume builds a fresh
     * VideoIntent for the current state.
     */
    VideoIntent mInitVideoIntent;
    /**
     * Created in initBroadcastReceiver and registered with LocalBroadcastManager only between
     * onResume and onPause.
     */
    BroadcastReceiver mNetworkStatsReceiver;
    BroadcastReceiver mDeviceConnectionStateReceiver = null;

    ScreenOrientation mScreenOrientation;
    /**
     * Handle of the repeating OnHideMenu task. Null means no task is scheduled: onResume checks it
     * to avoid scheduling twice, and onPause sets it back to null after cancelling.
     */
    ScheduledFuture<?> mHideMenuFuture;
    /**
     * Current playback speed multiplier. SpeedMenu.onSpeedClick writes it, and it is read to
     * preselect the matching item when the speed menu opens.
     */
    float mVideoSpeed = 1.0f;
    /**
     * OR of the MENU_FLAG bits for the regions now shown. Item clicks test it to decide whether to
     * show or hide.
     */
    int mMenuFlag = MENU_FLAG_NONE;
    /**
     * True while lock mode is on. In that mode back is ignored, pager gestures are off, and taps
     * only toggle the center overlay.
     */
    boolean mLockFlag = false;
    /**
     * Set when a snapshot flash ends, so the next center overlay shows the share thumbnail instead
     * of play/pause. hideMenu(MENU_FLAG_VIDEO_CENTER) and lock mode clear it.
     */
    boolean mSharePictureFlag = false;
    /**
     * System.nanoTime() deadlines, one per region, after which OnHideMenu hides that region; 0
     * means none is pending. They are volatile because the UI thread writes them and the timer
     * thread reads them.
     */
    volatile long mScheduleHideVideoTop = 0L;
    volatile long mScheduleHideVideoBottom = 0L;
    volatile long mScheduleHideVideoLeft = 0L;
    volatile long mScheduleHideVideoRight = 0L;
    volatile long mScheduleHideVideoCenter = 0L;
    volatile long mScheduleHideSharePicture = 0L;

    /**
     * One stream, used for the snapshot shutter sound and released in onDestroy.
     */
    final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    /**
     * Sound id returned by load; onClickMenuSnapshot skips play while it is 0.
     */
    int mSnapshotSoundId = 0;

    /**
     * Order matters here. The receivers and mScreenOrientation must exist before onResume
     * registers and enables them. mInitVideoIntent must be parsed before initView, which reads its
     * function flags to show or hide every menu item. The closing showMenu displays all overlays
     * with fresh 9 s deadlines.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSnapshotSoundId = mSoundPool.load(this, R.raw.snapshot, 1);

        initBroadcastReceiver();
        mInitVideoIntent = VideoIntent.from(getIntent());
        setContentView(R.layout.activity_video_landscape);

        initView();

        showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
    }

    /**
     * Releases the SoundPool created in the field initializer, freeing the loaded snapshot sound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        mSoundPool.release();
    }

    /**
     * Undoes onResume step by step: lets the screen sleep, unregisters both receivers, stops
     * orientation sensing, pauses the pager and cancels the hide-menu task. Each unregister has
     * its own try block, so an exception from one does not skip the other.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        try {
            lbm.unregisterReceiver(mNetworkStatsReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mScreenOrientation.disable();

        mVideoGridPagerView.onPause();

        if (mHideMenuFuture != null) {
            // cancel(false) does not interrupt a run already in progress, and that run can still
            // post hideMenu calls to the UI thread. Setting the field to null lets the next
            // onResume schedule a new task.
            mHideMenuFuture.cancel(false);
            mHideMenuFuture = null;
        }
    }

    /**
     * Rebuilds playback from the pager's current state, not from the launch intent, so coming back
     * keeps the grid size and visible channel. initVideo sets devices, grid and page before the
     * pager's own onResume. Network speed and the title are then refreshed from current values
     * instead of waiting for the next broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        try {
            IntentFilter filter = new IntentFilter("action.ydt.network_stats");
            lbm.registerReceiver(mNetworkStatsReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            IntentFilter filter = new IntentFilter("action.ydt.device_connection_state_changed");
            lbm.registerReceiver(mDeviceConnectionStateReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mScreenOrientation.enable();

        VideoIntent videoIntent = generateDefaultVideoIntent();
        initVideo(videoIntent);
        mVideoGridPagerView.onResume();

        // With a fixed delay, each run starts 1000 ms after the previous one ends, so runs never
        // overlap.
        if (mHideMenuFuture == null) {
            mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(
                    new OnHideMenu(),
                    HIDE_MENU_PERIOD,
                    HIDE_MENU_PERIOD,
                    TimeUnit.MILLISECONDS);
        }

        NetworkStats ns = mAccount.getNetworkStats();
        // Seeds the label with the account's current rx plus tx speed; later values arrive through
        // mNetworkStatsReceiver.
        updateNetworkStats(ns.getRxSpeed() + ns.getTxSpeed());

        Device currentDevice = mVideoGridPagerView.getCurrentDevice();
        updateTitleText(currentDevice);
    }

    /**
     * While locked, back does nothing, which also blocks the portrait-rotation exit. Otherwise the
     * result intent is set before super.onBackPressed() so the caller receives it, and the slide
     * transition is applied afterwards.
     */
    @Override
    public void onBackPressed() {
        if (!mLockFlag) {
            onSetResultIntent();
            super.onBackPressed();
            Log.i(TAG, "onBackPressed");
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Builds the pager first, then each overlay region. Every region starts hidden and appears
     * later through showMenu.
     */
    void initView() {
        initVideoGridPagerView();

        initMenuVideoTop();
        initMenuVideoBottom();
        initMenuVideoLeft();
        initMenuVideoRight();
        initMenuVideoCenter();
    }

    /**
     * Sets up the pager for landscape playback: black page gaps, fit-center scaling, sound and all
     * adjustment gestures on, and no auto preview. Grid size and the grid gesture follow
     * FUNCTION_FLAG_GRID: without it the view is fixed at one cell and the grid gesture is off.
     */
    void initVideoGridPagerView() {
        mVideoGridPagerView = findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(
                new ColorDrawable(0xFF000000),
                getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(
                getResources().getDimensionPixelSize(R.dimen.padding_line),
                getResources().getDimensionPixelSize(R.dimen.padding_line));
        mVideoGridPagerView.setAutoPlayPreviewVideo(false);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_CENTER);
        mVideoGridPagerView.setSound(true);
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setAdjustBrightnessGesture(true);
        mVideoGridPagerView.setAdjustVolumeGesture(true);
        mVideoGridPagerView.setOnVideoGridPageChangeListener(
                new VideoGridPagerView.OnVideoGridPageChangeListener() {
            @Override
            public void onGridSizeChanged(int rowCount, int columnCount, boolean showZeroChannel) {

            }

            // Runs when the visible page changes. It updates the page counter (page index 0 of 3
            // pages passes 1 and 3 to the formatter). It points the time axis at the page's first
            // channel, or at null for an empty page. It syncs play/pause with the pager and
            // reshows the overlays with new deadlines.
            @Override
            public void onPageChanged(GridVideoView gvv, int pageIndex, List<Channel> channelList) {
                TextView pages = findViewById(R.id.pages);
                String pagesFormatter = getResources().getString(R.string.pages_formatter);
                String text = String.format(
                        pagesFormatter,
                        pageIndex + 1,
                        mVideoGridPagerView.getPageCount());
                pages.setText(text);

                Channel firstChannel = null;
                if (!channelList.isEmpty()) {
                    firstChannel = channelList.get(0);
                }

                TimeAxisView timeAxisView = findViewById(R.id.time_axis_view);
                timeAxisView.setChannel(firstChannel);

                View menuPlayPause = findViewById(R.id.menu_play_pause);
                menuPlayPause.setSelected(mVideoGridPagerView.isPlaying());

                showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);

                DeviceMenu popupWindow = new PlaybackLandscapeActivity.DeviceMenu(
                        PlaybackLandscapeActivity.this,
                        mInitVideoIntent.getDeviceChannels());
                popupWindow.mRecyclerAdapter.setSelectedDevice(
                        firstChannel != null ? firstChannel.getParentDevice() : null);
            }

            // Keeps the title in step with the device whose page is now shown.
            @Override
            public void onCurrentDeviceChanged(Device currentDevice, Device lastDevice) {
                updateTitleText(currentDevice);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
            mVideoGridPagerView.setGridSize(1, 1);
            mVideoGridPagerView.setGridGesture(false);
        } else {
            mVideoGridPagerView.setGridSize(
                    mInitVideoIntent.getGridRowCount(),
                    mInitVideoIntent.getGridColumnCount());
            mVideoGridPagerView.setGridGesture(true);
        }
        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gvv, int pageIndex, Channel channel) {
                // 单击时显示或隐藏菜单
                if (mLockFlag) {
                    // In lock mode only the center overlay is toggled, because it holds the unlock
                    // control.
                    if ((mMenuFlag & MENU_FLAG_VIDEO_CENTER) == 0) {
                        showMenu(MENU_FLAG_VIDEO_CENTER);
                    } else {
                        hideMenu(MENU_FLAG_VIDEO_CENTER);
                    }
                } else {
                    // Unlocked, the five default regions toggle as a group: if none is shown all
                    // are shown, and if any is shown all are hidden. For example, mMenuFlag 0x2
                    // (bottom only) hides all five.
                    if ((mMenuFlag & MENU_FLAG_VIDEO_DEFAULT) == 0) {
                        showMenu(MENU_FLAG_VIDEO_DEFAULT);
                    } else {
                        hideMenu(MENU_FLAG_VIDEO_DEFAULT);
                    }
                }
            }
        });
        mVideoGridPagerView.setOnItemLongClickListener(new VideoGridPagerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(GridVideoView gvv, int pageIndex, Channel channel) {
                // A long press enters lock mode by the same path as the lock button, passing that
                // button's view. A pager that is already locked ignores it.
                if (!mLockFlag) {
                    onClickMenuLock(findViewById(R.id.menu_lock));
                }
            }
        });
    }

    /**
     * Wires the top bar. Back, calendar, speed and device open their handlers, and each item's
     * visibility follows its FUNCTION_FLAG bit in mInitVideoIntent, so an item appears only when
     * the launcher asked for that feature. The bar starts GONE, and the device title starts empty
     * until updateTitleText runs.
     */
    void initMenuVideoTop() {
        View menuVideoTop = findViewById(R.id.menu_video_top);
        menuVideoTop.setVisibility(View.GONE);

        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final TextView deviceName = findViewById(R.id.device_name);
        deviceName.setText("");

        View calendar = findViewById(R.id.calendar);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuCalendar(view);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_CALENDAR) == 0) {
            calendar.setVisibility(View.GONE);
        } else {
            calendar.setVisibility(View.VISIBLE);
        }

        TextView menuVideoType = findViewById(R.id.menu_video_type);
        menuVideoType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_VIDEO_TYPE) == 0) {
            menuVideoType.setVisibility(View.GONE);
        } else {
            menuVideoType.setVisibility(View.VISIBLE);
        }

        TextView menuGrid = findViewById(R.id.menu_grid);
        menuGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
            menuGrid.setVisibility(View.GONE);
        } else {
            menuGrid.setVisibility(View.VISIBLE);
        }

        TextView menuSpeed = findViewById(R.id.menu_speed);
        menuSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuSpeed(view);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_SPEED) == 0) {
            menuSpeed.setVisibility(View.GONE);
        } else {
            menuSpeed.setVisibility(View.VISIBLE);
        }

        TextView menuDevice = findViewById(R.id.menu_device);
        menuDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuDevice(view);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_DEVICE_LIST) == 0) {
            menuDevice.setVisibility(View.GONE);
        } else {
            menuDevice.setVisibility(View.VISIBLE);
        }

        TextView menuChannel = findViewById(R.id.menu_channel);
        menuChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_CHANNEL_LIST) == 0) {
            menuChannel.setVisibility(View.GONE);
        } else {
            menuChannel.setVisibility(View.VISIBLE);
        }

        TextView menuPlayback = findViewById(R.id.menu_playback);
        menuPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_PLAYBACK) == 0) {
            menuPlayback.setVisibility(View.GONE);
        } else {
            menuPlayback.setVisibility(View.VISIBLE);
        }

        // The recording indicator starts hidden; showMenu(MENU_FLAG_RECORD_TIME) shows it once a
        // recording starts.
        View recordOvalAndTime = findViewById(R.id.record_oval_and_time);
        recordOvalAndTime.setVisibility(View.GONE);
    }

    /**
     * Builds the title by plain concatenation: playback title, then device name, then a state
     * suffix. With a null device, name and suffix stay empty and only the playback title shows. A
     * connected device (state 1) gets no suffix.
     */
    void updateTitleText(@Nullable Device device) {
        String title = getString(R.string.playback_title);
        String name = "";
        String state = "";

        if (device != null) {
            name = device.getName();
            // -1: connecting, 1: connected, anything else: offline
            switch (device.getConnectionState()) {
                case -1: {
                    String formatter = getString(R.string.video_title_state_formatter);
                    state = String.format(
                            formatter,
                            getString(R.string.device_connecting));
                    break;
                }
                case 1:
                    break;
                default: {
                    String formatter = getString(R.string.video_title_state_formatter);
                    state = String.format(
                            formatter,
                            getString(R.string.device_offline));
                    break;
                }
            }
        }

        title = title+name+(state);

        TextView deviceName = findViewById(R.id.device_name);
        deviceName.setText(title);
    }

    /**
     * Opens a date and time dialog to jump playback. It keeps the overlays up with fresh deadlines
     * and marks the calendar button selected. setCancelable(false) means only the two buttons can
     * close the dialog, and both clear that selection.
     */
    void onClickMenuCalendar(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);
        anchor.setSelected(true);

        final ConfirmDialog dlg = new ConfirmDialog(anchor.getContext());
        dlg.setCancelable(false);
        dlg.mTitle.setText(R.string.video_choose_playback_time);
        dlg.mText1.setVisibility(View.GONE);
        dlg.mText2.setVisibility(View.GONE);
        Calendar initTime = Calendar.getInstance();
        TimeAxisView timeAxisView = findViewById(R.id.time_axis_view);
        long timestamp = timeAxisView.getVideoTime();
        // The pickers start at the time-axis position, or at the current time when the axis
        // reports 0.
        if (0 != timestamp) {
            initTime.setTimeInMillis(timestamp);
        }
        // Calendar.MONTH and DatePicker months are both zero-based, so the values pass straight
        // through.
        dlg.mDatePicker.init(
                initTime.get(Calendar.YEAR),
                initTime.get(Calendar.MONTH),
                initTime.get(Calendar.DAY_OF_MONTH),
                null);
        long currentTime = System.currentTimeMillis();
        // Selectable dates run from one year before now up to now.
        dlg.mDatePicker.setMaxDate(currentTime);
        dlg.mDatePicker.setMinDate(currentTime - ONE_YEAR_AGO);
        dlg.mTimePicker.setCurrentHour(initTime.get(Calendar.HOUR_OF_DAY));
        dlg.mTimePicker.setCurrentMinute(initTime.get(Calendar.MINUTE));
        dlg.mButton1.setText(R.string.public_cancel);
        dlg.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                anchor.setSelected(false);
            }
        });
        dlg.mButton2.setText(R.string.public_ok);
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the picked fields before dismissing, then builds that local time with
                // seconds set to 0. Playback restarts by calling stopVideo and then startVideo at
                // the new time. The play/pause button then shows whether the pager reports
                // playing.
                int year = dlg.mDatePicker.getYear();
                int month = dlg.mDatePicker.getMonth();
                int day = dlg.mDatePicker.getDayOfMonth();
                int hourOfDay = dlg.mTimePicker.getCurrentHour();
                int minute = dlg.mTimePicker.getCurrentMinute();
                dlg.dismiss();
                anchor.setSelected(false);

                Calendar time = Calendar.getInstance();
                time.set(year, month, day, hourOfDay, minute, 0);
                mVideoGridPagerView.stopVideo();
                mVideoGridPagerView.startVideo(time.getTimeInMillis());
                View menuPlayPause = findViewById(R.id.menu_play_pause);
                menuPlayPause.setSelected(mVideoGridPagerView.isPlaying());
            }
        });
        dlg.show();
    }

    /**
     * Shows the speed popup centered under the anchor. The anchor stays selected until the popup
     * dismisses, whether through a choice, an outside touch or its 9 s timeout.
     */
    void onClickMenuSpeed(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);
        anchor.setSelected(true);
        SpeedMenu popupWindow = new SpeedMenu(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                Log.i(TAG, "SpeedMenu onDismiss");
            }
        });
        View contentView = popupWindow.getContentView();
        // measure(0, 0) measures with UNSPECIFIED specs to get the popup's natural width before it
        // is shown. For example, an anchor 120 px wide and a menu 200 px wide give an x offset of
        // (120 - 200) / 2 = -40.
        contentView.measure(0, 0);
        int menuWidth = contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchor, (anchor.getWidth() - menuWidth) / 2, 0);
    }

    /**
     * Does nothing when the device channel list is null or empty. Otherwise it hides the overlays
     * and back button while the device panel appears at the right edge. When the panel dismisses,
     * it shows them again with fresh deadlines.
     */
    void onClickMenuDevice(View anchor) {
        List<DeviceChannel> deviceChannels = mInitVideoIntent.getDeviceChannels();
        if (deviceChannels == null) {
            return;
        }
        if (deviceChannels.isEmpty()) {
            return;
        }

        hideMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
        DeviceMenu popupWindow = new DeviceMenu(this, deviceChannels);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
                Log.i(TAG, "LandscapeDeviceMenu onDismiss");
            }
        });
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0, 0);
    }

    /**
     * Sets up the bottom bar. The page counter and time axis follow their function flags. The time
     * axis gets its saved scale from config and a listener that keeps the time label and overlays
     * in step with dragging.
     */
    void initMenuVideoBottom() {
        View menuVideoBottom = findViewById(R.id.menu_video_bottom);
        menuVideoBottom.setVisibility(View.GONE);

        TextView pages = findViewById(R.id.pages);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_PAGES) == 0) {
            pages.setVisibility(View.GONE);
        } else {
            pages.setVisibility(View.VISIBLE);
        }

        View menuTimeAxis = findViewById(R.id.menu_time_axis);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_TIME_AXIS) == 0) {
            menuTimeAxis.setVisibility(View.GONE);
        } else {
            menuTimeAxis.setVisibility(View.VISIBLE);
        }

        final TimeAxisView timeAxisView = findViewById(R.id.time_axis_view);
        timeAxisView.setTimeAxisScale(mAccount.getConfig().getTimeAxisScale(2));
        timeAxisView.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
            // Drag state for this listener: true between onBeginDrag and onEndGrag, so time
            // updates during a drag keep the overlays from timing out.
            boolean mDragging = false;
            @Override
            public void onUpdateVideoTime(TimeAxisView view, long timeInMillis) {
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(timeInMillis);
                TextView videoTime = findViewById(R.id.video_time);
                String newText = mSimpleDateFormat.format(time.getTime());
                // Replaces the label text only when the formatted string changes. Updates within
                // the same second give the same string and leave the view as it is.
                if (!newText.contentEquals(videoTime.getText())) {
                    videoTime.setText(newText);
                }
                if (mDragging) {
                    showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
                }
            }

            @Override
            public void onBeginDrag(TimeAxisView view) {
                // Stops a running video when a drag starts and updates the play button. Nothing
                // here restarts playback on release, so it waits for play/pause or the calendar.
                if (mVideoGridPagerView.isPlaying()) {
                    mVideoGridPagerView.stopVideo();
                    View menuPlayPause = findViewById(R.id.menu_play_pause);
                    menuPlayPause.setSelected(mVideoGridPagerView.isPlaying());
                }
                mDragging = true;
                showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
            }

            @Override
            public void onEndGrag(TimeAxisView view) {
                // Saves the scale the user ended with, so initMenuVideoBottom reads it back the
                // next time the screen is built.
                mAccount.getConfig().setTimeAxisScale(view.getTimeAxisScale());
                mDragging = false;
            }
        });

        TextView videoTime = findViewById(R.id.video_time);
        // SimpleDateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so
        // the long from getVideoTime formats directly. A value of 0 shows the epoch start in the
        // local time zone.
        videoTime.setText(mSimpleDateFormat.format(timeAxisView.getVideoTime()));
    }

    /**
     * The left column holds PTZ and lock, each shown only when its function flag is set; lock
     * enters lock mode.
     */
    void initMenuVideoLeft() {
        View menuVideoLeft = findViewById(R.id.menu_video_left);
        menuVideoLeft.setVisibility(View.GONE);

        View menuPtz = findViewById(R.id.menu_ptz);
        menuPtz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_PTZ) == 0) {
            menuPtz.setVisibility(View.GONE);
        } else {
            menuPtz.setVisibility(View.VISIBLE);
        }

        View menuLock = findViewById(R.id.menu_lock);
        menuLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuLock(v);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_LOCK) == 0) {
            menuLock.setVisibility(View.GONE);
        } else {
            menuLock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The right column holds talkback, snapshot and record, each gated by its own function flag.
     */
    void initMenuVideoRight() {
        View menuVideoRight = findViewById(R.id.menu_video_right);
        menuVideoRight.setVisibility(View.GONE);

        View menuTalkback = findViewById(R.id.menu_talkback);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_TALKBACK) == 0) {
            menuTalkback.setVisibility(View.GONE);
        } else {
            menuTalkback.setVisibility(View.VISIBLE);
        }

        View menuSnapshot = findViewById(R.id.menu_snapshot);
        menuSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuSnapshot(v);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_SNAPSHOT) == 0) {
            menuSnapshot.setVisibility(View.GONE);
        } else {
            menuSnapshot.setVisibility(View.VISIBLE);
        }

        View menuRecord = findViewById(R.id.menu_record);
        menuRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuRecord(v);
                showMenu(MENU_FLAG_VIDEO_DEFAULT);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_RECORD) == 0) {
            menuRecord.setVisibility(View.GONE);
        } else {
            menuRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a snapshot of the visible videos through the pager; an empty file list means failure,
     * and only a toast is shown. On success the files go to the share thumbnail view, the shutter
     * sound plays, and the current page fades out and back in. The thumbnail appears only after
     * that flash ends. With no current page view the files are stored but no flash or thumbnail
     * follows.
     */
    void onClickMenuSnapshot(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);

        List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount);
        if (snapshotFiles.isEmpty()) {
            Toast.makeText(
                    anchor.getContext(),
                    R.string.video_save_snapshot_fail,
                    Toast.LENGTH_LONG).show();
        } else {
            SharePictureView menuSharePicture = findViewById(R.id.menu_share_picture);
            menuSharePicture.setSharePictures(snapshotFiles);

            if (0 != mSnapshotSoundId) {
                mSoundPool.play(mSnapshotSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }

            GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
            if (gvv != null) {
                // Two short fades on the page's alpha, played one after the other, each
                // config_shortAnimTime long.
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1.0f, 0f);
                fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0f, 1.0f);
                fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeOut, fadeIn);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    Drawable mBackgroundDrawable = null;
                    @Override
                    public void onAnimationStart(Animator animator) {
                        anchor.setSelected(true);
                        // The pager's background is saved and set to black for the flash, so black
                        // shows behind the faded page. It is restored on end or cancel.
                        mBackgroundDrawable = mVideoGridPagerView.getBackground();
                        mVideoGridPagerView.setBackgroundColor(0xFF000000);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        anchor.setSelected(false);
                        mVideoGridPagerView.setBackground(mBackgroundDrawable);
                        // The flag is set before showMenu so setCenterMenu takes the share branch,
                        // which starts the 3 s share deadline alongside the 9 s center deadline.
                        mSharePictureFlag = true;
                        showMenu(MENU_FLAG_VIDEO_CENTER);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // A cancelled flash restores the button and background but does not set
                        // the share flag, so no thumbnail appears.
                        anchor.setSelected(false);
                        mVideoGridPagerView.setBackground(mBackgroundDrawable);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animatorSet.start();
            }
        }
    }

    /**
     * Toggles recording. Stopping relies on the listener passed when recording started, which
     * reports the outcome, clears the button's selected state and hides the recording indicator.
     * Starting shows a toast in either case; on success the button is selected and the indicator
     * shown.
     */
    void onClickMenuRecord(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);

        if (mVideoGridPagerView.isRecording()) {
            mVideoGridPagerView.stopRecord();
        } else {
            boolean started = mVideoGridPagerView.startRecord(
                    mAccount,
                    new VideoGridPagerView.OnRecordListener() {
                @Override
                public void onRecordStopped(List<File> fileList) {
                    // Called when recording ends. An empty file list counts as a failed save.
                    if (fileList.isEmpty()) {
                        Toast.makeText(
                                anchor.getContext(),
                                R.string.video_save_record_fail,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                anchor.getContext(),
                                R.string.video_save_record_success,
                                Toast.LENGTH_SHORT).show();
                    }

                    anchor.setSelected(false);
                    hideMenu(MENU_FLAG_RECORD_TIME);
                }
            });

            // startRecord returns false when recording could not begin; the button then stays
            // unselected and no indicator is shown.
            if (started) {
                Toast.makeText(
                        anchor.getContext(),
                        R.string.video_record_start,
                        Toast.LENGTH_SHORT).show();

                anchor.setSelected(true);
                showMenu(MENU_FLAG_RECORD_TIME);
            } else {
                Toast.makeText(
                        anchor.getContext(),
                        R.string.video_save_record_fail,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The center overlay starts INVISIBLE, not GONE like the other regions. It holds unlock,
     * play/pause and the share thumbnail.
     */
    void initMenuVideoCenter() {
        final View menuVideoCenter = findViewById(R.id.menu_video_center);
        menuVideoCenter.setVisibility(View.INVISIBLE);

        View menuUnlock = findViewById(R.id.menu_unlock);
        menuUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuUnlock(v);
            }
        });

        View menuPlayPause = findViewById(R.id.menu_play_pause);
        menuPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuPlayPause(view);
            }
        });

        View menuSharePicture = findViewById(R.id.menu_share_picture);
        menuSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuSharePicture(v);
            }
        });
        menuSharePicture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Sizes the share thumbnail from the center overlay's height: width is a fifth of
                // it, and height is twice the 16:9 height of that width. For example, height 1000
                // gives width 200 and height (200 / 1.778) * 2 = 225. Params are set only when the
                // size differs, so the relayout this causes ends without another change. A zero
                // width, as when the overlay has no height, leaves the size alone.
                int width = menuVideoCenter.getHeight() / 5;
                int height = (int) ((width / DEFAULT_VIDEO_RATIO) * 2);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null) {
                    if (width > 0) {
                        if (width != lp.width || height != lp.height) {
                            lp.width = width;
                            lp.height = height;
                            v.setLayoutParams(lp);
                        }
                    }
                }
            }
        });
    }

    /**
     * Enters lock mode. It flashes the lock button's selected state for config_mediumAnimTime,
     * turns off every pager gesture, and hides the overlays and back button. It then shows the
     * center overlay, which setCenterMenu fills with only the unlock background because mLockFlag
     * is already true.
     */
    void onClickMenuLock(View anchor) {
        mLockFlag = true;
        final View menuLock = findViewById(R.id.menu_lock);
        menuLock.setSelected(true);
        menuLock.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLock.setSelected(false);
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

        mVideoGridPagerView.setVideoGesture(false);
        mVideoGridPagerView.setGridGesture(false);
        mVideoGridPagerView.setScrollGesture(false);
        mVideoGridPagerView.setAdjustBrightnessGesture(false);
        mVideoGridPagerView.setAdjustVolumeGesture(false);
        hideMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
        showMenu(MENU_FLAG_VIDEO_CENTER);
    }

    /**
     * Reverses lock mode. mLockFlag is cleared first so the following showMenu and later taps see
     * the unlocked state. The grid gesture comes back only when FUNCTION_FLAG_GRID allows grids,
     * matching initVideoGridPagerView.
     */
    void onClickMenuUnlock(View anchor) {
        mLockFlag = false;
        final View menuUnlock = findViewById(R.id.menu_unlock);
        menuUnlock.setSelected(true);
        menuUnlock.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuUnlock.setSelected(false);
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

        mVideoGridPagerView.setVideoGesture(true);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
            mVideoGridPagerView.setGridGesture(false);
        } else {
            mVideoGridPagerView.setGridGesture(true);
        }
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setAdjustBrightnessGesture(true);
        mVideoGridPagerView.setAdjustVolumeGesture(true);
        hideMenu(MENU_FLAG_VIDEO_CENTER);
        showMenu(MENU_FLAG_VIDEO_DEFAULT | MENU_FLAG_BACK);
    }

    /**
     * Toggles playback; a start resumes from the time-axis position. Afterwards all five default
     * regions are hidden, including the center overlay holding this button. Its selected state is
     * refreshed the next time setCenterMenu runs.
     */
    void onClickMenuPlayPause(View anchor) {
        TimeAxisView timeAxisView = findViewById(R.id.time_axis_view);

        if (mVideoGridPagerView.isPlaying()) {
            mVideoGridPagerView.stopVideo();
        } else {
            mVideoGridPagerView.startVideo(timeAxisView.getVideoTime());
        }

        hideMenu(MENU_FLAG_VIDEO_DEFAULT);
    }

    /**
     * Loads the first snapshot with Glide, asynchronously. If it arrives as a BitmapDrawable,
     * opens the share popup at the bottom and calls setBackgroundAlpha(0.4f), and the popup's
     * dismiss calls setBackgroundAlpha(1.0f). The center overlay is hidden at once, before the
     * image loads. Any other drawable type shows no popup.
     */
    void onClickMenuSharePicture(View anchor) {
        SharePictureView menuSharePicture = findViewById(R.id.menu_share_picture);
        List<File> snapshotFiles = menuSharePicture.getSharePictures();
        if (snapshotFiles != null) {
            if (!snapshotFiles.isEmpty()) {
                Glide.with(this).load(snapshotFiles.get(0)).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (resource instanceof BitmapDrawable) {
                            SharePopMenu sharePopMenu = new SharePopMenu(
                                    PlaybackLandscapeActivity.this,
                                    ((BitmapDrawable) resource).getBitmap(),
                                    "");
                            sharePopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    setBackgroundAlpha(1.0f);
                                }
                            });
                            sharePopMenu.showAtLocation(
                                    PlaybackLandscapeActivity.this.getWindow().getDecorView(),
                                    Gravity.BOTTOM,
                                    0,
                                    0);
                            setBackgroundAlpha(0.4f);
                        }
                    }
                });
            }
        }
        hideMenu(MENU_FLAG_VIDEO_CENTER);
    }

    /**
     * Creates both receivers and the orientation watcher; onResume registers and enables them.
     */
    void initBroadcastReceiver() {
        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0.0, and the label shows the sum of both directions.
                double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0.0);
                double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0.0);
                updateNetworkStats(txSpeed + rxSpeed);
            }
        };
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the title only when the broadcast names the pager's current device,
                // comparing serial numbers case-insensitively. updateTitleText reads the
                // connection state from the Device object itself.
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int connectionState = intent.getIntExtra("extra_connection_state", 0);
                boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);

                Device device = mVideoGridPagerView.getCurrentDevice();
                if (device != null) {
                    if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                        updateTitleText(device);
                    }
                }
            }
        };
        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Rotating to either portrait orientation acts like pressing back, leaving
                // landscape playback unless lock mode is on. Landscape orientations are ignored.
                switch (screenOrientation){
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:{
                        onBackPressed();
                        break;
                    }
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:{
                        break;
                    }
                }
            }
        });
    }

    /**
     * Packs the pager's current grid size, the launch device channel list and a current channel
     * into a new VideoIntent for initVideo. The channel is chosen in this order: the first one on
     * the current page, then the launch intent's current channel, then, in a single-cell grid, the
     * first device's zero channel, then that device's first channel. It stays null when there are
     * no devices.
     */
    VideoIntent generateDefaultVideoIntent() {
        Intent intent = new Intent();
        VideoIntent.setGridSize(
                intent,
                mVideoGridPagerView.getGridRowCount(),
                mVideoGridPagerView.getGridColumnCount());
        List<DeviceChannel> deviceChannels = mInitVideoIntent.getDeviceChannels();
        VideoIntent.setDeviceChannels(intent, deviceChannels);
        Channel currentChannel = null;
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            currentChannel = channels.get(0);
        }
        if (currentChannel == null) {
            currentChannel = mInitVideoIntent.getCurrentChannel();
        }
        if (currentChannel == null) {
            if (!deviceChannels.isEmpty()) {
                DeviceChannel dc = deviceChannels.get(0);
                channels = dc.getChannels(true);
                if (mVideoGridPagerView.isSingleGrid()) {
                    for (Channel channel : channels) {
                        if (channel.isZeroChannel()) {
                            currentChannel = channel;
                            break;
                        }
                    }
                }
                if (currentChannel == null) {
                    if (!channels.isEmpty()) {
                        currentChannel = channels.get(0);
                    }
                }
            }
        }
        VideoIntent.setCurrentChannel(intent, currentChannel);
        return VideoIntent.from(intent);
    }

    /**
     * Applies a VideoIntent to the pager. It resolves a current channel with the same fallback as
     * generateDefaultVideoIntent, loads devices, sets the grid and moves to the page holding that
     * channel. A null intent changes nothing.
     */
    void initVideo(VideoIntent videoIntent) {
        if (videoIntent != null) {
            Channel currentChannel = videoIntent.getCurrentChannel();

            List<DeviceChannel> deviceChannels = videoIntent.getDeviceChannels();
            if (currentChannel == null) {
                if (!deviceChannels.isEmpty()) {
                    DeviceChannel dc = deviceChannels.get(0);
                    List<Channel> channels = dc.getChannels(true);
                    if (mVideoGridPagerView.isSingleGrid()) {
                        for (Channel channel : channels) {
                            if (channel.isZeroChannel()) {
                                currentChannel = channel;
                                break;
                            }
                        }
                    }
                    if (currentChannel == null) {
                        if (!channels.isEmpty()) {
                            currentChannel = channels.get(0);
                        }
                    }
                }
            }
            // With group-by-device on, only the first DeviceChannel whose channels contain the
            // current channel is loaded, and the labelled break ends the search there. If none
            // contains it, the pager's devices stay as they were. Otherwise all device channels
            // are loaded together.
            lp2: {
                if (mInitVideoIntent.getGroupByDevice()) {
                    for (DeviceChannel dc : deviceChannels) {
                        List<Channel> channels = dc.getChannels(true);
                        if (channels.contains(currentChannel)) {
                            mVideoGridPagerView.setDeviceChannel(dc);
                            break lp2;
                        }
                    }
                } else {
                    mVideoGridPagerView.setDeviceChannels(deviceChannels);
                }
            }

            if ((videoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
                mVideoGridPagerView.setGridSize(1, 1);
            } else {
                int rowCount = videoIntent.getGridRowCount();
                int columnCount = videoIntent.getGridColumnCount();
                // A 1x1 request becomes the zero-channel layout only when the pager supports it
                // and the current channel is a zero channel. For example, 1x1 with an ordinary
                // channel stays 1x1, and 2x2 is always used as given.
                if (mVideoGridPagerView.isSupportGridSizeZeroChannel() && 1 == rowCount && 1 == columnCount && null != currentChannel) {
                    if (currentChannel.isZeroChannel()) {
                        mVideoGridPagerView.setGridSizeZeroChannel();
                    } else {
                        mVideoGridPagerView.setGridSize(rowCount, columnCount);
                    }
                } else {
                    mVideoGridPagerView.setGridSize(rowCount, columnCount);
                }
            }
            // The page is looked up after devices and grid size are set, because both affect which
            // page holds the channel.
            int pageIndex = mVideoGridPagerView.getPageOfChannel(currentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);
        }
    }

    /**
     * Below 1,048,576 the value is divided by 1024 and passed to the KB format; from there up it
     * is divided by 1,048,576 and passed to the MB format. For example, 524,288 passes 512.0 to
     * the KB format, and 3,145,728 passes 3.0 to the MB format.
     */
    void updateNetworkStats(double speed) {
        TextView networkStatsValue = findViewById(R.id.network_stats_value);
        String text;
        if (speed < 1024 * 1024) {
            String format = getString(R.string.network_stats_format_kb);
            text = String.format(format, speed / 1024.0);
        } else {
            String format = getString(R.string.network_stats_format_mb);
            text = String.format(format, speed / (1024.0 * 1024.0));
        }
        networkStatsValue.setText(text);
    }

    /**
     * Shows each region whose bit is set in flag. A region already visible is not animated again,
     * but its bit and deadline are still refreshed to now plus 9 s, so repeated calls keep the
     * overlays up. Back and the recording indicator get no deadline.
     */
    void showMenu(int flag) {
        long currentTime = System.nanoTime();
        if ((flag & MENU_FLAG_VIDEO_TOP) != 0) {
            View menuVideoTop = findViewById(R.id.menu_video_top);
            if (menuVideoTop.getVisibility() != View.VISIBLE) {
                // FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS are added before the top bar
                // appears; hideMenu does not clear them.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                menuVideoTop.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                menuVideoTop.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_TOP;
            mScheduleHideVideoTop = currentTime + HIDE_MENU_DELAY;
        }
        if ((flag & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            if (menuVideoBottom.getVisibility() != View.VISIBLE) {
                menuVideoBottom.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                menuVideoBottom.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_BOTTOM;
            mScheduleHideVideoBottom = currentTime + HIDE_MENU_DELAY;
        }
        if ((flag & MENU_FLAG_VIDEO_LEFT) != 0) {
            View menuVideoLeft = findViewById(R.id.menu_video_left);
            if (menuVideoLeft.getVisibility() != View.VISIBLE) {
                menuVideoLeft.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoLeft.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_LEFT;
            mScheduleHideVideoLeft = currentTime + HIDE_MENU_DELAY;
        }
        if ((flag & MENU_FLAG_VIDEO_RIGHT) != 0) {
            View menuVideoRight = findViewById(R.id.menu_video_right);
            if (menuVideoRight.getVisibility() != View.VISIBLE) {
                menuVideoRight.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoRight.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT;
            mScheduleHideVideoRight = currentTime + HIDE_MENU_DELAY;
        }
        if ((flag & MENU_FLAG_VIDEO_CENTER) != 0) {
            // setCenterMenu runs on every request, even when the overlay is already visible, so
            // lock and share changes apply to a center overlay that is already open.
            setCenterMenu();
            View menuVideoCenter = findViewById(R.id.menu_video_center);
            if (menuVideoCenter.getVisibility() != View.VISIBLE) {
                menuVideoCenter.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoCenter.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_CENTER;
            mScheduleHideVideoCenter = currentTime + HIDE_MENU_DELAY;
        }
        if ((flag & MENU_FLAG_BACK) != 0) {
            View menuBack = findViewById(R.id.menu_back);
            if (menuBack.getVisibility() != View.VISIBLE) {
                menuBack.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                menuBack.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_BACK;
        }
        if ((flag & MENU_FLAG_RECORD_TIME) != 0) {
            RecordOvalAndTimeView recordOvalAndTime = findViewById(R.id.record_oval_and_time);
            if (recordOvalAndTime.getVisibility() != View.VISIBLE) {
                recordOvalAndTime.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                recordOvalAndTime.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_RECORD_TIME;
            // updateState(true) is called on every request, not only when the indicator becomes
            // visible.
            recordOvalAndTime.updateState(true);
        }
    }

    /**
     * Picks the center overlay's contents by priority. Lock mode shows the unlock background and
     * drops any pending share thumbnail. Otherwise a pending snapshot shows the share thumbnail
     * with a 3 s deadline and hides play/pause. Otherwise play/pause, synced to the pager, is
     * shown when FUNCTION_FLAG_PLAY_PAUSE is set. The share view is made INVISIBLE rather than
     * GONE, so it keeps its layout size.
     */
    void setCenterMenu() {
        View menuUnlockBackground = findViewById(R.id.menu_unlock_background);
        View menuUnlock = findViewById(R.id.menu_unlock);
        View menuSharePicture = findViewById(R.id.menu_share_picture);
        View menuPlayPause = findViewById(R.id.menu_play_pause);
        if (mLockFlag) {
            menuUnlockBackground.setVisibility(View.VISIBLE);
            mSharePictureFlag = false;
            menuSharePicture.setVisibility(View.INVISIBLE);
            menuPlayPause.setVisibility(View.GONE);
        } else {
            menuUnlockBackground.setVisibility(View.GONE);
            if (mSharePictureFlag) {
                if (menuSharePicture.getVisibility() != View.VISIBLE) {
                    menuSharePicture.setVisibility(View.VISIBLE);
                    Animation sharePictureAnimation = AnimationUtils.loadAnimation(
                            this,
                            R.anim.show_share_picture_menu);
                    menuSharePicture.startAnimation(sharePictureAnimation);
                }
                // Restarts the 3 s share deadline each time the center overlay is shown while a
                // snapshot is pending.
                mScheduleHideSharePicture = System.nanoTime() + HIDE_MENU_SHARE_PICTURE_DELAY;
                menuPlayPause.setVisibility(View.GONE);
            } else {
                menuSharePicture.setVisibility(View.INVISIBLE);
                if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_PLAY_PAUSE) == 0) {
                    menuPlayPause.setVisibility(View.GONE);
                } else {
                    menuPlayPause.setSelected(mVideoGridPagerView.isPlaying());
                    menuPlayPause.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Mirror of showMenu. It hides each region whose bit is set, animating only views that were
     * visible, then clears the bit and sets the deadline to 0 so OnHideMenu stops firing for it.
     * Repeated calls change nothing further, which matters because OnHideMenu can post the same
     * hide more than once before the deadline is cleared.
     */
    void hideMenu(int flag) {
        if ((flag & MENU_FLAG_VIDEO_TOP) != 0) {
            View menuVideoTop = findViewById(R.id.menu_video_top);
            if (menuVideoTop.getVisibility() == View.VISIBLE) {
                // Hiding the top bar adds FLAG_FULLSCREEN again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                menuVideoTop.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menuVideoTop.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_TOP;
            mScheduleHideVideoTop = 0L;
        }
        if ((flag & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            if (menuVideoBottom.getVisibility() == View.VISIBLE) {
                menuVideoBottom.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                menuVideoBottom.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_BOTTOM;
            mScheduleHideVideoBottom = 0L;
        }
        if ((flag & MENU_FLAG_VIDEO_LEFT) != 0) {
            View menuVideoLeft = findViewById(R.id.menu_video_left);
            if (menuVideoLeft.getVisibility() == View.VISIBLE) {
                menuVideoLeft.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoLeft.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_LEFT;
            mScheduleHideVideoLeft = 0L;
        }
        if ((flag & MENU_FLAG_VIDEO_RIGHT) != 0) {
            View menuVideoRight = findViewById(R.id.menu_video_right);
            if (menuVideoRight.getVisibility() == View.VISIBLE) {
                menuVideoRight.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoRight.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT;
            mScheduleHideVideoRight = 0L;
        }
        if ((flag & MENU_FLAG_VIDEO_CENTER) != 0) {
            // Hiding the center overlay also retires the share thumbnail, its flag and its
            // deadline, so a snapshot offered once is not offered again the next time the overlay
            // appears.
            View menuSharePicture = findViewById(R.id.menu_share_picture);
            if (menuSharePicture.getVisibility() == View.VISIBLE) {
                menuSharePicture.setVisibility(View.INVISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menuSharePicture.startAnimation(animation);
            }
            mSharePictureFlag = false;
            mScheduleHideSharePicture = 0L;

            View menuVideoCenter = findViewById(R.id.menu_video_center);
            if (menuVideoCenter.getVisibility() == View.VISIBLE) {
                menuVideoCenter.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoCenter.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_CENTER;
            mScheduleHideVideoCenter = 0L;
        }
        if ((flag & MENU_FLAG_BACK) != 0) {
            View menuBack = findViewById(R.id.menu_back);
            if (menuBack.getVisibility() == View.VISIBLE) {
                menuBack.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menuBack.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_BACK;
        }
        if ((flag & MENU_FLAG_RECORD_TIME) != 0) {
            RecordOvalAndTimeView recordOvalAndTime = findViewById(R.id.record_oval_and_time);
            if (recordOvalAndTime.getVisibility() == View.VISIBLE) {
                recordOvalAndTime.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                recordOvalAndTime.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_RECORD_TIME;
            recordOvalAndTime.updateState(false);
        }
    }

    /**
     * Hands back the launch device list, the first channel on the current page (left out when the
     * page is empty) and the current grid size with RESULT_OK, so the caller can restore the same
     * view.
     */
    void onSetResultIntent() {
        Intent intent = new Intent();
        VideoIntent.setDeviceChannels(
                intent,
                mInitVideoIntent.getDeviceChannels());
        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            VideoIntent.setCurrentChannel(intent, firstChannel);
        }
        VideoIntent.setGridSize(
                intent,
                mVideoGridPagerView.getGridRowCount(),
                mVideoGridPagerView.getGridColumnCount());
        setResult(Activity.RESULT_OK, intent);
    }


    /**
     * Popup with four speed choices. It is focusable and outside-touchable with a transparent
     * background, so a touch outside dismisses it. Picking an item applies the speed and dismisses
     * the popup; otherwise it dismisses itself after 9 s.
     */
    class SpeedMenu extends PopupWindow {
        final static float PLAY_SPEED_SLOW = 0.5f;
        final static float PLAY_SPEED_FAST = 2.0f;
        final static float PLAY_SPEED_VERY_FAST = 4.0f;

        SpeedMenu(@NonNull Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_speed_menu, null);
            setContentView(view);

            initView(view);

            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));
        }

        void initView(@NonNull View view) {
            View menuSpeedSlow = view.findViewById(R.id.menu_speed_slow);
            menuSpeedSlow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedClick(v);
                    dismiss();
                }
            });
            View menuSpeedDefault = view.findViewById(R.id.menu_speed_default);
            menuSpeedDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedClick(v);
                    dismiss();
                }
            });
            View menuSpeedFast = view.findViewById(R.id.menu_speed_fast);
            menuSpeedFast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedClick(v);
                    dismiss();
                }
            });
            View menuSpeedVeryFast = view.findViewById(R.id.menu_speed_very_fast);
            menuSpeedVeryFast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSpeedClick(v);
                    dismiss();
                }
            });
            // Preselects the item that matches mVideoSpeed within 0.001. Any other value,
            // including the initial 1.0, falls through to the default item.
            if (approximatesFloat(mVideoSpeed, PLAY_SPEED_SLOW)) {
                menuSpeedSlow.setSelected(true);
            } else if (approximatesFloat(mVideoSpeed, PLAY_SPEED_FAST)) {
                menuSpeedFast.setSelected(true);
            } else if (approximatesFloat(mVideoSpeed, PLAY_SPEED_VERY_FAST)) {
                menuSpeedVeryFast.setSelected(true);
            } else {
                menuSpeedDefault.setSelected(true);
            }

            // Dismisses after HIDE_MENU_DELAY_MS even if nothing was picked. Calling dismiss on a
            // popup that is no longer showing does nothing.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);
        }

        /**
         * findViewById here resolves to the activity's method, since PopupWindow has none, so it
         * reaches the top bar's speed label. The label and mVideoSpeed follow the clicked id. The
         * pager always receives mVideoSpeed, which is unchanged if the id matches no case.
         */
        void onSpeedClick(View v) {
            TextView menuSpeed = findViewById(R.id.menu_speed);
            switch (v.getId()) {
                case R.id.menu_speed_slow: {
                    menuSpeed.setText(R.string.video_speed_slow);
                    mVideoSpeed = PLAY_SPEED_SLOW;
                    break;
                }
                case R.id.menu_speed_default: {
                    menuSpeed.setText(R.string.video_speed_default);

                    mVideoSpeed = 1.0f;
                    break;
                }
                case R.id.menu_speed_fast: {
                    menuSpeed.setText(R.string.video_speed_fast);
                    mVideoSpeed = PLAY_SPEED_FAST;
                    break;
                }
                case R.id.menu_speed_very_fast: {
                    menuSpeed.setText(R.string.video_speed_very_fast);
                    mVideoSpeed = PLAY_SPEED_VERY_FAST;
                    break;
                }
            }
            mVideoGridPagerView.setSpeed(mVideoSpeed);
        }

        /**
         * Tolerance comparison, so float constants such as 0.5f match the stored speed without
         * relying on exact equality.
         */
        private boolean approximatesFloat(float a, float b) {
            return Math.abs(a - b) < 0.001;
        }
    }

    /**
     * Right-edge panel listing the devices. The entries are copied into a list of its own, and the
     * selection starts at the pager's current device. Width is the smaller of 30/71 of the display
     * width and 700 px; for example, 1920 px gives 1920 * 30 / 71 = 811 in integer math, capped to
     * 700.
     */
    class DeviceMenu extends PopupWindow {
        RecyclerView mDeviceView;
        public PlaybackLandscapeActivity.DeviceMenu.DeviceRecyclerAdapter mRecyclerAdapter;
        Device mSelectedDevice = null;
        List<DeviceChannel> mDeviceChannels = new ArrayList<>();

        DeviceMenu(Context context, @NonNull List<DeviceChannel> deviceChannels) {
            super(context);

            mDeviceChannels.addAll(deviceChannels);
            mSelectedDevice = mVideoGridPagerView.getCurrentDevice();

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_device_menu, null);
            setContentView(view);

            initView(view);

            WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);

            setWidth(Math.min(point.x * 30 / 71, 700));
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(0x00000000));

            setAnimationStyle(R.style.right_menu_anim_style);
        }

        private void initView(@NonNull View view) {
            mDeviceView = (RecyclerView) view.findViewById(R.id.recycler_view);
            mDeviceView.setLayoutManager(new LinearLayoutManager(PlaybackLandscapeActivity.this));
            mRecyclerAdapter = new PlaybackLandscapeActivity.DeviceMenu.DeviceRecyclerAdapter();
            mDeviceView.setAdapter(mRecyclerAdapter);

            // Dismisses itself after 9 s, like SpeedMenu.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);
        }

        /**
         * Binds one row per DeviceChannel, sizes thumbnails from the list's height and marks the
         * selected device with an animated icon. mDeviceViewMap holds the last row view bound for
         * each device, so selection changes can restyle rows directly.
         */
        class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.DeviceViewHolder> {
            int pictureWidth;

            /**
             * Changes the selected device and restyles the old and new rows found in
             * mDeviceViewMap. It returns true only when the selection actually changed, and the
             * row click uses that to decide whether to switch the pager. Passing the device
             * already selected returns false and changes nothing.
             */
            public boolean setSelectedDevice(@Nullable Device device) {
                if (mSelectedDevice != device) {
                    Device lastSelectedDevice = mSelectedDevice;
                    mSelectedDevice = device;
                    updateSelectedState(mDeviceViewMap.get(lastSelectedDevice), lastSelectedDevice);

                    for (int i = 0; i < mDeviceView.getChildCount(); ++i) {
                        View item = mDeviceView.getChildAt(i);
                        if ((Object) item instanceof DeviceChannel) {
                            DeviceChannel dc = (DeviceChannel) (Object) item;
                            if (dc.device == mSelectedDevice) {
                                mDeviceView.smoothScrollToPosition(i);
                                break;
                            }
                        }
                    }
                    updateSelectedState(mDeviceViewMap.get(mSelectedDevice), mSelectedDevice);
                    notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            final Map<Device, View> mDeviceViewMap = new HashMap<>();

            @NonNull
            @Override
            public PlaybackLandscapeActivity.DeviceMenu.DeviceRecyclerAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(PlaybackLandscapeActivity.this).inflate(R.layout.landscape_device_list_item, parent, false);
                DeviceViewHolder myViewHolder = new DeviceViewHolder(view);

                // pictureWidth is a quarter of the list's height and is recomputed each time a
                // holder is created; for example, height 800 gives 200.
                int parentHeight = parent.getHeight();
                pictureWidth = parentHeight / 4;
                return myViewHolder;
            }
            @Override
            public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
                // Height follows 16:9 from pictureWidth: 200 gives (int) 112.5 = 112, and the
                // selected icon is an eighth of the width, 25 px. Params are replaced only when
                // the sizes differ, and new params are made when the view has none.
                int pictureHeight = (int) (pictureWidth / DEFAULT_VIDEO_RATIO);
                ViewGroup.LayoutParams lp = holder.mZonePic.getLayoutParams();
                if (lp != null) {
                    if (lp.width != pictureWidth || lp.height != pictureHeight) {
                        lp.width = pictureWidth;
                        lp.height = pictureHeight;

                        holder.mZonePic.setLayoutParams(lp);
                    }
                } else {
                    lp = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
                    holder.mZonePic.setLayoutParams(lp);
                }

                int iconWidth = pictureWidth / 8;
                int iconHeight = iconWidth;
                lp = holder.mSelectedImg.getLayoutParams();
                if (lp != null) {
                    if (lp.width != iconWidth || lp.height != iconHeight) {
                        lp.width = iconWidth;
                        lp.height = iconHeight;

                        holder.mSelectedImg.setLayoutParams(lp);
                    }
                } else {
                    lp = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                    holder.mSelectedImg.setLayoutParams(lp);
                }

                DeviceChannel deviceChannel = mDeviceChannels.get(position);


                holder.mLiveImg.setVisibility(View.GONE);
                String channelCountFormatter = getResources().getString(R.string.channel_count_formatter);
                String description = String.format(channelCountFormatter, deviceChannel.device.getChannels().size());
                holder.mChannelNum.setText(description);

                // The row's tag and mDeviceViewMap both point at this device, so selection updates
                // can find the row later.
                holder.itemView.setTag(deviceChannel.device);
                mDeviceViewMap.put(deviceChannel.device, holder.itemView);

                holder.mDeviceName.setText(deviceChannel.device.getName());

                updatePicture(holder.mPreViewPic, deviceChannel.device);
                updateSelectedState(holder.itemView, deviceChannel.device);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing another device loads only its channels. The pager then uses the
                        // zero-channel layout when supported, or one cell otherwise, and goes to
                        // page 0. Tapping the device already selected leaves the pager alone; the
                        // panel dismisses either way.
                        if (deviceChannel != null) {
                            if (mRecyclerAdapter.setSelectedDevice(deviceChannel.device)) {
                                mVideoGridPagerView.setDeviceChannel(deviceChannel);
                                if (mVideoGridPagerView.isSupportGridSizeZeroChannel()) {
                                    mVideoGridPagerView.setGridSizeZeroChannel();
                                } else {
                                    mVideoGridPagerView.setGridSize(1, 1);
                                }
                                mVideoGridPagerView.setCurrentPage(0);
                            }
                        }
                        dismiss();
                        notifyDataSetChanged();
                    }
                });
            }
            @Override
            public int getItemCount() {
                return mDeviceChannels.size();

            }
            /**
             * Shows the last saved picture of the device's zero channel, or of its first channel
             * when it has no zero channel, loaded with Glide. With no file the image is cleared,
             * so a reused row does not keep another device's picture. A null view or device does
             * nothing.
             */
            void updatePicture(ImageView previewPicture, @Nullable Device device) {
                if (previewPicture != null) {
                    if (device != null) {
                        File pictureFile = null;
                        Channel zeroChannel = device.getZeroChannel();
                        if (zeroChannel != null) {
                            pictureFile = zeroChannel.getLastPictureFile();
                        } else {
                            List<Channel> channels = device.getChannels();
                            if (!channels.isEmpty()) {
                                pictureFile = channels.get(0).getLastPictureFile();
                            }
                        }
                        if (pictureFile != null) {
                            Glide.with(PlaybackLandscapeActivity.this).load(pictureFile).into(previewPicture);
                        } else {
                            previewPicture.setImageDrawable(null);
                        }
                    }
                }
            }
            /**
             * For the selected device, shows the selected_icon and starts its animation; for any
             * other device, stops it and hides the icon. The name's selected state is set to
             * match. The icon's drawable must be an AnimationDrawable, or the cast throws.
             */
            void updateSelectedState(View deviceView, @Nullable Device device) {
                if (deviceView != null) {
                    if (device != null) {
                        boolean selected = mSelectedDevice == device;
                        ImageView selectedIcon = deviceView.findViewById(R.id.selected_icon);
                        AnimationDrawable playingAnimation = (AnimationDrawable) selectedIcon.getDrawable();
                        if (selected) {
                            selectedIcon.setVisibility(View.VISIBLE);
                            playingAnimation.start();
                        } else {
                            playingAnimation.stop();
                            selectedIcon.setVisibility(View.GONE);
                        }

                        TextView deviceName = deviceView.findViewById(R.id.device_name);
                        deviceName.setSelected(selected);
                    }
                }
            }
            /**
             * Holds the row's subviews, looked up once when the holder is created, so binding does
             * not search the layout again.
             */
            class DeviceViewHolder extends RecyclerView.ViewHolder {
                View mZonePic;
                ImageView mPreViewPic;
                TextView mDeviceName;
                TextView mChannelNum;
                ImageView mSelectedImg;
                ImageView mLiveImg;

                public DeviceViewHolder(View view) {
                    super(view);

                    mZonePic = view.findViewById(R.id.picture_zone);
                    mPreViewPic = (ImageView) view.findViewById(R.id.preview_picture);
                    mDeviceName = (TextView) view.findViewById(R.id.device_name);
                    mChannelNum = (TextView) view.findViewById(R.id.channel_num);
                    mSelectedImg = view.findViewById(R.id.selected_icon);
                    mLiveImg = (ImageView) view.findViewById(R.id.live_video_img);
                }
            }
        }
    }

    /**
     * Runs on the timer pool thread every second while the activity is resumed. For each region
     * whose deadline is set (nonzero) and already earlier than System.nanoTime(), it posts
     * hideMenu to the UI thread, since views may only be changed there. hideMenu clears the
     * deadline, so a region is not hidden again until showMenu sets a new one.
     */
    class OnHideMenu implements Runnable {
        @Override
        public void run() {
            long currentTime = System.nanoTime();
            if (0 < mScheduleHideVideoTop && mScheduleHideVideoTop < currentTime) {
                PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_TOP);
                    }
                });
            }
            if (0 < mScheduleHideVideoBottom && mScheduleHideVideoBottom < currentTime) {
                PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_BOTTOM);
                    }
                });
            }
            if (0 < mScheduleHideVideoLeft && mScheduleHideVideoLeft < currentTime) {
                PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_LEFT);
                    }
                });
            }
            if (0 < mScheduleHideVideoRight && mScheduleHideVideoRight < currentTime) {
                PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_RIGHT);
                    }
                });
            }
            if (0 < mScheduleHideVideoCenter && mScheduleHideVideoCenter < currentTime) {
                PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_CENTER);
                    }
                });
            }
            // The share deadline hides the whole center overlay, but only while a snapshot is
            // still pending. For example, a thumbnail shown at time t has a share deadline of t +
            // 3 s, well before the center's t + 9 s.
            if (0 < mScheduleHideSharePicture && mScheduleHideSharePicture < currentTime) {
                if (mSharePictureFlag) {
                    PlaybackLandscapeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideMenu(MENU_FLAG_VIDEO_CENTER);
                        }
                    });
                }
            }
        }
    }
}
