/*
 * Runs a full-screen live-video screen around a paged grid of channel views, with overlay menus
 * whose visibility and launch options come from the function flags of the starting intent. A
 * one-second timer task compares nanosecond deadlines that showMenu sets and hideMenu clears, and
 * posts hides back to the UI thread. Popup menus for grid size, video quality, device, channel and
 * PTZ all change the shared grid pager. Lock mode turns off gestures and back navigation until
 * unlock. Leaving the screen returns the current channel, device groups and grid size to the
 * caller.
 */
package com.belsalin.hbydt.activity.video;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.GesturePlaySurfaceView;
import com.belsalin.hbydt.widget.GridVideoView;
import com.belsalin.hbydt.widget.PromptDialog;
import com.belsalin.hbydt.widget.PtzLandscapeView;
import com.belsalin.hbydt.widget.RecordOvalAndTimeView;
import com.belsalin.hbydt.widget.SharePictureView;
import com.belsalin.hbydt.widget.SharePopMenu;
import com.belsalin.hbydt.widget.VideoGridPagerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoLandscapeActivity extends BaseActivity {
    /**
     * Log tag, and also the prefix of every lifecycle and popup-dismiss message written by this
     * activity.
     */
    static final String TAG = VideoLandscapeActivity.class.getSimpleName();

    /**
     * Request code for the playback screen; onActivityResult matches on it to reload the video
     * state that playback sends back.
     */
    static final int REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY = 60;

    /**
     * Nine seconds in nanoseconds; added to System.nanoTime() to form the auto-hide deadlines that
     * OnHideMenu checks, so it must stay in the same unit as nanoTime.
     */
    static final long HIDE_MENU_DELAY = 9000000000L;
    /**
     * Same nine seconds in milliseconds, used as the postDelayed timeout after which every popup
     * menu dismisses itself.
     */
    static final int HIDE_MENU_DELAY_MS = 9000;
    /**
     * Period of the hide-menu timer task, in milliseconds; a menu can therefore stay up to about
     * one period past its deadline.
     */
    static final int HIDE_MENU_PERIOD = 1000;
    /**
     * Three seconds in nanoseconds; how long the share-picture thumbnail stays before the timer
     * hides the center menu.
     */
    static final long HIDE_MENU_SHARE_PICTURE_DELAY = 3000000000L;

    /**
     * Bit flags for mMenuFlag and for showMenu/hideMenu arguments; several can be OR-ed so one
     * call shows or hides several overlay groups.
     */
    static final int MENU_FLAG_NONE = 0;
    static final int MENU_FLAG_VIDEO_TOP = 0x01;
    static final int MENU_FLAG_VIDEO_BOTTOM = 0x02;
    static final int MENU_FLAG_VIDEO_LEFT = 0x04;
    static final int MENU_FLAG_VIDEO_RIGHT = 0x08;
    static final int MENU_FLAG_VIDEO_CENTER = 0x20;
    static final int MENU_FLAG_BACK = 0x10000;
    static final int MENU_FLAG_RECORD_TIME = 0x20000;
    /**
     * Evaluates to 0x2F (0x01|0x02|0x04|0x08|0x20): the four edge menus plus the center menu, but
     * not the back button or the record timer.
     */
    static final int MENU_FLAG_VIDEO_DEFAULT = MENU_FLAG_VIDEO_TOP |
            MENU_FLAG_VIDEO_BOTTOM | MENU_FLAG_VIDEO_LEFT | MENU_FLAG_VIDEO_RIGHT |
            MENU_FLAG_VIDEO_CENTER;

    /**
     * Width-to-height ratio used to size preview pictures and the share-picture thumbnail, about
     * 1.778.
     */
    static final float DEFAULT_VIDEO_RATIO = 16.0f / 9.0f;

    /**
     * Registered in onResume and unregistered in onPause; reads tx and rx speed extras and
     * refreshes the speed label.
     */
    BroadcastReceiver mNetworkStatsReceiver;
    /**
     * Orientation watcher built in initBroadcastReceiver; enabled only between onResume and
     * onPause so a turn to portrait closes the screen only while visible.
     */
    ScreenOrientation mScreenOrientation;

    BroadcastReceiver mDeviceConnectionStateReceiver = null;

    /**
     * Mirror of which overlay groups are currently shown; showMenu sets bits, hideMenu clears
     * them, and the tap handler reads it to decide whether to show or hide.
     */
    int mMenuFlag = MENU_FLAG_NONE;
    /**
     * While true, back presses are ignored, gestures are off, taps toggle only the center (unlock)
     * menu, and setCenterMenu shows the unlock background.
     */
    boolean mLockFlag = false; // true=锁定, false=不锁定
    /**
     * Set after a snapshot flash finishes; tells setCenterMenu to show the share thumbnail instead
     * of play/pause, and is cleared whenever the center menu is hidden or lock mode applies.
     */
    boolean mSharePictureFlag = false;

    /**
     * Parsed once in onCreate from the launching intent; its function flags drive which controls
     * exist, and its device-channel list feeds the device, channel and playback menus for the
     * whole life of the activity.
     */
    VideoIntent mInitVideoIntent;
    VideoGridPagerView mVideoGridPagerView;
    /**
     * Handle to the repeating OnHideMenu task; non-null only while resumed, so onResume can tell
     * whether to schedule a new one.
     */
    ScheduledFuture<?> mHideMenuFuture;

    /**
     * Auto-hide deadlines in System.nanoTime() units, 0 meaning not scheduled; volatile because
     * the UI thread writes them and the timer-pool thread reads them.
     */
    volatile long mScheduleHideVideoTop = 0;
    volatile long mScheduleHideVideoBottom = 0;
    volatile long mScheduleHideVideoLeft = 0;
    volatile long mScheduleHideVideoRight = 0;
    volatile long mScheduleHideVideoCenter = 0;
    volatile long mScheduleHideSharePicture = 0;

    /**
     * Pool with room for one stream, holding only the snapshot click sound; it is released in
     * onDestroy.
     */
    final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    /**
     * Id returned by SoundPool.load; snapshot playback is skipped while it is 0.
     */
    int mSnapshotSoundId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the sound and receivers are prepared before onResume registers them, and
        // mInitVideoIntent must be parsed before initView, whose helpers read its function flags.
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSnapshotSoundId = mSoundPool.load(this, R.raw.snapshot, 1);
        initBroadcastReceiver();

        mInitVideoIntent = VideoIntent.from(getIntent());

        setContentView(R.layout.activity_video_landscape);

        initView();

        // Starts with the back button and all default overlays showing; the edge and center groups
        // then auto-hide after nine seconds unless touched.
        showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        // Frees the snapshot sound; the pool is not used again after this point.
        mSoundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");
        // Undoes what onResume set up: screen-on flag, both local receivers, orientation tracking,
        // pager playback and the hide-menu timer.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Each unregister is wrapped on its own so a failure for one receiver does not stop the
        // other from being removed or skip the rest of the pause work.
        try {
            lbm.unregisterReceiver(mNetworkStatsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mScreenOrientation.disable();
        mVideoGridPagerView.onPause();

        // Clears the talkback button highlight on leaving; onPageChanged sets it again from the
        // device state when a page is shown.
        findViewById(R.id.menu_talkback).setSelected(false);

        if (mHideMenuFuture != null) {
            // Cancelled without interrupting a running tick, and nulled so onResume schedules a
            // fresh task instead of keeping a stopped one.
            mHideMenuFuture.cancel(false);
            mHideMenuFuture = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
        // Keeps the display awake while video is on screen; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        try {
            IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats"); // 流量统计
            lbm.registerReceiver(mNetworkStatsReceiver, networkStatsFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
            lbm.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mScreenOrientation.enable();

        // Rebuilds the video state from the pager's current grid and page, falling back to the
        // launch intent, so playback resumes on the same channel after the screen returns;
        // onActivityResult, which runs before this, may already have moved the pager.
        VideoIntent intent = generateDefaultVideoIntent();
        initVideo(intent);
        // initVideo is done before the pager's onResume so the pager resumes with the chosen
        // device group, grid and page already set.
        mVideoGridPagerView.onResume();
        if (mHideMenuFuture == null) {
            // Runs OnHideMenu on the shared account timer pool every second after a one-second
            // initial delay.
            mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnHideMenu(), HIDE_MENU_PERIOD, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
        }
        NetworkStats ns = mAccount.getNetworkStats();
        // Fills the speed label and title at once instead of waiting for the first broadcast or
        // device change.
        updateNetworkStats(ns.getRxSpeed() + ns.getTxSpeed());
        updateTitleText(mVideoGridPagerView.getCurrentDevice());
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while locked; otherwise the result intent is set before super finishes
        // the activity so the caller receives it.
        if (!mLockFlag) {
            onSetResultIntent();
            super.onBackPressed();
            Log.i(TAG, "onBackPressed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode);

        switch (requestCode) {
            // Playback hands back its channel and grid only with RESULT_OK; the overlays are shown
            // again on any return, including cancel.
            case REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY:
                if (RESULT_OK == resultCode) {
                    initVideo(VideoIntent.from(data));
                }
                showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
                break;
        }
    }

    /**
     * Pager first, since the top menu reads the pager's video type when setting its label; the
     * menu groups then wire their buttons and hide themselves.
     */
    void initView() {
        initVideoGridPagerView();
        initMenuVideoTop();
        initMenuVideoBottom();
        initMenuVideoLeft();
        initMenuVideoRight();
        initMenuVideoCenter();
    }

    void initVideoGridPagerView() {
        mVideoGridPagerView = findViewById(R.id.video_grid_pager_view);
        // Black page margin of the huge padding dimension between pages, and a line-width gap
        // between video cells.
        mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line),
                getResources().getDimensionPixelSize(R.dimen.padding_line));
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_CENTER);
        // Quality comes from the saved config, with balanced as the fallback; VideoTypeMenu later
        // writes changes back through the same config.
        int videoType = mAccount.getConfig().getVideoType(Channel.VIDEO_TYPE_BALANCED);
        mVideoGridPagerView.setVideoType(videoType);
        mVideoGridPagerView.setSound(true);

        // All gestures start enabled; onClickMenuLock turns them off and onClickMenuUnlock turns
        // them back on, re-checking the grid flag.
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setAdjustBrightnessGesture(true);
        mVideoGridPagerView.setAdjustVolumeGesture(true);

        mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {
            @Override
            public void onGridSizeChanged(int rows, int cols, boolean showZeroChannel) {
                TextView menuGrid = findViewById(R.id.menu_grid);
                if (1 == rows && 1 == cols && showZeroChannel) {
                    menuGrid.setText(R.string.video_grid_zero_channel);
                } else if (2 == rows && 2 == cols) {
                    menuGrid.setText(R.string.video_grid_4);
                } else if (3 == rows && 3 == cols) {
                    menuGrid.setText(R.string.video_grid_9);
                } else {
                    menuGrid.setText(R.string.video_grid_1);
                }
            }

            @Override
            public void onPageChanged(GridVideoView gvv, int index, List<Channel> channels) {
                // Shows a one-based page number with the page count, for example index 0 of 3
                // pages passes 1 and 3 to the formatter.
                TextView pages = findViewById(R.id.pages);
                String pagesFormatter = getResources().getString(R.string.pages_formatter);
                String text = String.format(pagesFormatter, index + 1, mVideoGridPagerView.getPageCount());
                pages.setText(text);

                // The first channel on the page decides which device the talkback button reflects.
                if (!channels.isEmpty()) {
                    Channel channel = channels.get(0);
                    Device device = channel.getParentDevice();
                    View menuTalkback = findViewById(R.id.menu_talkback);
                    menuTalkback.setSelected(device.isTalkbacking());

                    DeviceMenu deviceMenu = new DeviceMenu(VideoLandscapeActivity.this, mInitVideoIntent.getDeviceChannels());
                    deviceMenu.mRecyclerAdapter.setSelectedDevice(device);
                }
            }

            @Override
            public void onCurrentDeviceChanged(Device device, Device oldDevice) {
                updateTitleText(device);
            }
        });

        // Without the grid function the view is pinned to one cell and the pinch-to-change-grid
        // gesture is turned off.
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
            mVideoGridPagerView.setGridSize(1, 1);
            mVideoGridPagerView.setGridGesture(false);
        } else {
            mVideoGridPagerView.setGridSize(mInitVideoIntent.getGridRowCount(), mInitVideoIntent.getGridColumnCount());
            mVideoGridPagerView.setGridGesture(true);
        }

        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gvv, int index, Channel channel) {
                if (mLockFlag) {
                    if ((mMenuFlag & MENU_FLAG_VIDEO_CENTER) == 0) {
                        showMenu(MENU_FLAG_VIDEO_CENTER);
                    } else {
                        hideMenu(MENU_FLAG_VIDEO_CENTER);
                    }
                } else {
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
            public void onItemLongClick(GridVideoView gvv, int index, Channel channel) {
                if (!mLockFlag) {
                    onClickMenuLock(findViewById(R.id.menu_lock));
                }
            }
        });
    }

    void initMenuVideoTop() {
        // Starts hidden without animation; showMenu makes it visible with a slide-in.
        final View menuVideoTop = findViewById(R.id.menu_video_top);
        menuVideoTop.setVisibility(View.GONE);

        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView deviceName = findViewById(R.id.device_name);
        // Left empty here; updateTitleText fills it in onResume and on device changes.
        deviceName.setText("");

        View calendar = findViewById(R.id.calendar);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_CALENDAR) == 0) {
            calendar.setVisibility(View.GONE);
        } else {
            calendar.setVisibility(View.VISIBLE);
        }

        TextView menuVideoType = findViewById(R.id.menu_video_type);
        // HD and smooth get their own labels; any other type, balanced included, shows the
        // balanced label.
        switch (mVideoGridPagerView.getVideoType()) {
            case Channel.VIDEO_TYPE_HD:
                menuVideoType.setText(R.string.video_type_high_quality);
                break;
            case Channel.VIDEO_TYPE_SMOOTH:
                menuVideoType.setText(R.string.video_type_smooth);
                break;
            default:
                menuVideoType.setText(R.string.video_type_balanced);
                break;
        }

        menuVideoType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuVideoType(v);
            }
        });
        // Each top button is shown only when its function flag is set in the launch intent.
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_VIDEO_TYPE) == 0) {
            menuVideoType.setVisibility(View.GONE);
        } else {
            menuVideoType.setVisibility(View.VISIBLE);
        }

        TextView menuGrid = findViewById(R.id.menu_grid);
        menuGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuGrid(v);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
            menuGrid.setVisibility(View.GONE);
        } else {
            menuGrid.setVisibility(View.VISIBLE);
        }

        TextView menuSpeed = findViewById(R.id.menu_speed);
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_SPEED) == 0) {
            menuSpeed.setVisibility(View.GONE);
        } else {
            menuSpeed.setVisibility(View.VISIBLE);
        }

        TextView menuDevice = findViewById(R.id.menu_device);
        menuDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuDevice(v);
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
            public void onClick(View v) {
                onClickMenuChannel(v);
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
            public void onClick(View v) {
                onClickMenuPlayback(v);
            }
        });
        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_PLAYBACK) == 0) {
            menuPlayback.setVisibility(View.GONE);
        } else {
            menuPlayback.setVisibility(View.VISIBLE);
        }

        RecordOvalAndTimeView recordOvalAndTime = findViewById(R.id.record_oval_and_time);
        // Recording timer is hidden at start; showMenu with MENU_FLAG_RECORD_TIME shows it once
        // recording begins.
        recordOvalAndTime.setVisibility(View.GONE);
    }

    /**
     * Builds the title as device name plus a connection suffix: state -1 adds the connecting text
     * through the title formatter, 1 adds nothing, and any other value adds the offline text; a
     * null device gives an empty title.
     */
    void updateTitleText(@Nullable Device device) {
        String title = "";
        if (device != null) {
            String name = device.getName();
            String connectionState = "";
            switch (device.getConnectionState()) {
                case -1:
                    String formatter = getString(R.string.video_title_state_formatter);
                    connectionState = String.format(formatter, getString(R.string.device_connecting));
                    break;
                case 1:
                    break;
                default:
                    formatter = getString(R.string.video_title_state_formatter);
                    connectionState = String.format(formatter, getString(R.string.device_offline));
                    break;
            }
            title = name + connectionState;
        }
        TextView deviceName = findViewById(R.id.device_name);
        deviceName.setText(title);
    }

    void onClickMenuVideoType(final View anchor) {
        // Opening a popup also refreshes the overlay deadlines so the bar under the popup does not
        // auto-hide first.
        showMenu(MENU_FLAG_VIDEO_DEFAULT);
        anchor.setSelected(true);

        // Captured before the popup opens so onDismiss can tell whether a quality button was
        // actually pressed.
        int oldVideoType = mVideoGridPagerView.getVideoType();
        VideoTypeMenu popupWindow = new VideoTypeMenu(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int newVideoType = mVideoGridPagerView.getVideoType();
                // Only a real change relabels the button and saves the new type into the account
                // config; a dismiss by timeout or outside touch changes nothing.
                if (oldVideoType != newVideoType) {
                    TextView menuVideoType = (TextView) anchor;
                    switch (newVideoType) {
                        case Channel.VIDEO_TYPE_HD:
                            menuVideoType.setText(R.string.video_type_high_quality);
                            break;
                        case Channel.VIDEO_TYPE_SMOOTH:
                            menuVideoType.setText(R.string.video_type_smooth);
                            break;
                        default:
                            menuVideoType.setText(R.string.video_type_balanced);
                            break;
                    }
                    mAccount.getConfig().setVideoType(newVideoType);
                }
                anchor.setSelected(false);
                Log.i(TAG, "VideoTypeMenu onDismiss");
            }
        });

        View videoTypeView = popupWindow.getContentView();
        // Measures with unspecified size specs so the popup's width is known before it is shown.
        videoTypeView.measure(0, 0);
        int popupWindowWidth = videoTypeView.getMeasuredWidth();
        // Centers the popup under the button: for a button 120 px wide and a popup 200 px wide the
        // x offset is (120-200)/2 = -40.
        popupWindow.showAsDropDown(anchor, (anchor.getWidth() - popupWindowWidth) / 2, 0);
    }

    /**
     * Opens the grid-size popup under the grid button; the button stays highlighted until the
     * popup is dismissed.
     */
    void onClickMenuGrid(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);
        anchor.setSelected(true);

        GridMenu popupWindow = new GridMenu(this);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                Log.i(TAG, "SpeedMenu onDismiss");
            }
        });

        View gridView = popupWindow.getContentView();
        gridView.measure(0, 0);
        int menuWidth = gridView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchor, (anchor.getWidth() - menuWidth) / 2, 0);
    }

    void onClickMenuDevice(View anchor) {
        // Nothing opens when the launch intent carried no device groups.
        List<DeviceChannel> deviceChannels = mInitVideoIntent.getDeviceChannels();
        if (deviceChannels == null || deviceChannels.isEmpty()) {
            return;
        }

        // Overlays are hidden while the side list is open and all come back when it closes.
        hideMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);

        DeviceMenu popupWindow = new DeviceMenu(this, deviceChannels);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
                Log.i(TAG, "LandscapeDeviceMenu onDismiss");
            }
        });

        // Anchored to the decor view with right gravity so the list appears along the right edge.
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0, 0); // 右边
    }

    /**
     * Same flow as the device menu, but the popup lists every channel of every group instead of
     * one row per device.
     */
    void onClickMenuChannel(View anchor) {
        List<DeviceChannel> deviceChannels = mInitVideoIntent.getDeviceChannels();
        if (deviceChannels == null || deviceChannels.isEmpty()) {
            return;
        }

        hideMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);

        ChannelMenu popupWindow = new ChannelMenu(this, deviceChannels);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
                Log.i(TAG, "LandscapeDeviceMenu onDismiss");
            }
        });

        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0, 0); // 右边
    }

    void onClickMenuPlayback(View anchor) {
        // Passes the launch device groups, the first channel of the current page, the default
        // playback functions and the grouping mode; the result comes back under
        // REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY.
        Intent intent = new Intent(anchor.getContext(), PlaybackLandscapeActivity.class);
        VideoIntent.setDeviceChannels(intent, mInitVideoIntent.getDeviceChannels());
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            Channel channel = channels.get(0);
            VideoIntent.setCurrentChannel(intent, channel);
        }
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_PLAYBACK_DEFAULT);
        VideoIntent.setGroupByDevice(intent, mInitVideoIntent.getGroupByDevice());

        startActivityForResult(intent, REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Hides the bottom bar until showMenu, then shows the page counter and time axis only if their
     * function flags are set.
     */
    void initMenuVideoBottom() {
        final View menuVideoBottom = findViewById(R.id.menu_video_bottom);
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
    }

    /**
     * Hides the left bar until showMenu and wires the PTZ and lock buttons, each shown only when
     * its flag is set.
     */
    void initMenuVideoLeft() {
        final View menuVideoLeft = findViewById(R.id.menu_video_left);
        menuVideoLeft.setVisibility(View.GONE);

        View menuPtz = findViewById(R.id.menu_ptz);
        menuPtz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuPtz(v);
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

    void onClickMenuPtz(View anchor) {
        // The PTZ panel covers the whole window, so back and default overlays are hidden while it
        // is open and restored on dismiss.
        hideMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);

        // The panel controls the channels of the page shown when it opens, not later page changes.
        PtzControlMenu popupWindow = new PtzControlMenu(this, mVideoGridPagerView.getCurrentPageChannels());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
                Log.i(TAG, "PtzControlMenu onDismiss");
            }
        });
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }


    /**
     * Hides the right bar until showMenu and wires talkback, snapshot and record, each shown only
     * when its flag is set.
     */
    void initMenuVideoRight() {
        final View menuVideoRight = findViewById(R.id.menu_video_right);
        menuVideoRight.setVisibility(View.GONE);

        View menuTalkback = findViewById(R.id.menu_talkback);
        menuTalkback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuTalkback(v);
            }
        });

        if ((mInitVideoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_TALKBACK) == 0) {
            menuTalkback.setVisibility(View.GONE);
        } else {
            menuTalkback.setVisibility(View.VISIBLE);
        }

        View menuSnapshot = findViewById(R.id.menu_snapshot);
        menuSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View anchor) {
                onClickMenuSnapshot(anchor);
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
            public void onClick(View anchor) {
                onClickMenuRecord(anchor);
                // Shown again after the record toggle so the bar stays up for a fresh nine
                // seconds.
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
     * Toggles two-way audio for the device owning the first channel on the current page; an empty
     * page shows the cancelled error text instead.
     */
    void onClickMenuTalkback(View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);

        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (channels.isEmpty()) {
            Toast.makeText(anchor.getContext(), R.string.ERR_CANCELLED, Toast.LENGTH_LONG).show();
        } else {
            Channel channel = channels.get(0);
            Device device = channel.getParentDevice();
            // Stop is immediate; start is asynchronous, so a prompt dialog stays up until the
            // callback reports a result.
            if (device.isTalkbacking()) {
                device.stopTalkback();
                anchor.setSelected(false);
                Toast.makeText(anchor.getContext(), R.string.video_voice_intercom_end, Toast.LENGTH_SHORT).show();
            } else {
                final PromptDialog dlg = PromptDialog.show(anchor.getContext(), R.string.video_voice_intercom_opening, false);
                device.startTalkback(new FinishCallback() {
                    @Override
                    public void onFinish(int errorCode, Object tag) {
                        dlg.dismiss();
                        // Error code 0 marks the button selected; any other code clears it and
                        // shows the matching manager error message.
                        if (errorCode == 0) {
                            anchor.setSelected(true);
                            Toast.makeText(anchor.getContext(), R.string.video_voice_intercom_start, Toast.LENGTH_SHORT).show();
                        } else {
                            anchor.setSelected(false);
                            String value = ManagerError.getErrorMessage(anchor.getContext(), errorCode);
                            Toast.makeText(anchor.getContext(), value, Toast.LENGTH_LONG).show();
                        }

                    }
                }, null);
            }
        }
    }

    void onClickMenuSnapshot(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);

        // Saves a picture per displayed channel; an empty list means nothing was saved.
        final List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount);
        if (snapshotFiles.isEmpty()) {
            Toast.makeText(anchor.getContext(), R.string.video_save_snapshot_fail, Toast.LENGTH_LONG).show();
        } else {
            SharePictureView menuSharePicture = findViewById(R.id.menu_share_picture);
            // Thumbnails are given to the share view now, but the share view only appears after
            // the flash animation ends.
            menuSharePicture.setSharePictures(snapshotFiles);

            if (mSnapshotSoundId != 0) {
                mSoundPool.play(mSnapshotSoundId, 1.0f, 1.0f, 0, 0, 1);
            }
            GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
            if (gvv != null) {
                // Flash effect: the page fades out and back in, each half taking the platform
                // short animation time, with the pager background black during it.
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1.0f, 0.0f);
                fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0.0f, 1.0f);
                fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeOut, fadeIn);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    Drawable mBackgroundDrawable = null;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        anchor.setSelected(true);
                        // Background saved at the start so end and cancel can both restore it.
                        mBackgroundDrawable = mVideoGridPagerView.getBackground();
                        mVideoGridPagerView.setBackgroundColor(Color.BLACK);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        anchor.setSelected(false);
                        mVideoGridPagerView.setBackground(mBackgroundDrawable);

                        // Only a completed flash shows the share thumbnail; a cancelled one
                        // restores the background and leaves it hidden.
                        mSharePictureFlag = true;
                        showMenu(MENU_FLAG_VIDEO_CENTER);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        anchor.setSelected(false);
                        mVideoGridPagerView.setBackground(mBackgroundDrawable);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorSet.start();
            }
        }
    }

    void onClickMenuRecord(final View anchor) {
        showMenu(MENU_FLAG_VIDEO_DEFAULT);

        // A second press stops recording; the listener passed at start then reports the saved
        // files and resets the button and timer.
        if (mVideoGridPagerView.isRecording()) {
            mVideoGridPagerView.stopRecord();
        } else {
            boolean started = mVideoGridPagerView.startRecord(mAccount, new VideoGridPagerView.OnRecordListener() {
                @Override
                public void onRecordStopped(List<File> recordFiles) {
                    // An empty file list means recording produced nothing; either way the button
                    // is deselected and the timer hidden.
                    if (recordFiles.isEmpty()) {
                        Toast.makeText(anchor.getContext(), R.string.video_save_record_fail, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(anchor.getContext(), R.string.video_save_record_success, Toast.LENGTH_SHORT).show();
                    }
                    anchor.setSelected(false);
                    hideMenu(MENU_FLAG_RECORD_TIME);
                }
            });
            // A start that returns false is reported as a save failure and leaves the button and
            // timer unchanged.
            if (started) {
                Toast.makeText(anchor.getContext(), R.string.video_record_start, Toast.LENGTH_SHORT).show();
                anchor.setSelected(true);
                showMenu(MENU_FLAG_RECORD_TIME);
            } else {
                Toast.makeText(anchor.getContext(), R.string.video_save_record_fail, Toast.LENGTH_LONG).show();
            }
        }

    }

    void initMenuVideoCenter() {
        final View menuVideoCenter = findViewById(R.id.menu_video_center);
        // Kept INVISIBLE instead of GONE so it is still laid out and its height is known to the
        // share-picture layout listener below.
        menuVideoCenter.setVisibility(View.INVISIBLE);

        final View menuUnlock = findViewById(R.id.menu_unlock);
        menuUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuUnlock(v);
            }
        });

        final View menuPlayPause = findViewById(R.id.menu_play_pause);
        menuPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final View menuSharePicture = findViewById(R.id.menu_share_picture);
        menuSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMenuSharePicture(v);
            }
        });

        // Sizes the share thumbnail from the center menu height: for a height of 1000 px the width
        // is 200 and the height is 200/1.778*2 = 225.
        menuSharePicture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = menuVideoCenter.getHeight() / 5;
                int height = (int) (width / DEFAULT_VIDEO_RATIO * 2);

                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params != null) {
                    // Layout params are changed only when the width is positive and differs, so
                    // setLayoutParams does not re-trigger layout with the same size.
                    if (width > 0 && (width != params.width || height != params.height)) {
                        params.width = width;
                        params.height = height;
                        v.setLayoutParams(params);
                    }
                }
            }
        });
    }

    void onClickMenuLock(View anchor) {
        // Lock button highlight is held for the platform medium animation time as press feedback,
        // then cleared.
        mLockFlag = true;
        final View menuLock = findViewById(R.id.menu_lock);
        menuLock.setSelected(true);
        menuLock.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLock.setSelected(false);
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

        // Every gesture is disabled so touches on the video cannot change page, grid, brightness
        // or volume while locked.
        mVideoGridPagerView.setVideoGesture(false);
        mVideoGridPagerView.setGridGesture(false);
        mVideoGridPagerView.setScrollGesture(false);
        mVideoGridPagerView.setAdjustBrightnessGesture(false);
        mVideoGridPagerView.setAdjustVolumeGesture(false);

        // Hide before show: the center menu must be shown after mLockFlag is set so setCenterMenu
        // picks the locked layout.
        hideMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
        showMenu(MENU_FLAG_VIDEO_CENTER);
    }

    void onClickMenuUnlock(View anchor) {
        // Restores the gesture set from initVideoGridPagerView, with the grid gesture again
        // depending on the grid function flag.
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

        // Order mirrors locking: hide the center menu first, then bring back the back button and
        // default overlays.
        hideMenu(MENU_FLAG_VIDEO_CENTER);
        showMenu(MENU_FLAG_BACK | MENU_FLAG_VIDEO_DEFAULT);
    }


    /**
     * Loads the first saved snapshot and, once decoded, opens the share popup at the bottom with
     * the window dimmed to 0.4 until it is dismissed; non-bitmap results open nothing.
     */
    void onClickMenuSharePicture(View anchor) {
        SharePictureView menuSharePicture = findViewById(R.id.menu_share_picture);
        List<File> shareFiles = menuSharePicture.getSharePictures();
        if (shareFiles != null && !shareFiles.isEmpty()) {
            Glide.with(this).load(shareFiles.get(0)).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    if (resource instanceof BitmapDrawable) {
                        SharePopMenu sharePopMenu = new SharePopMenu(VideoLandscapeActivity.this, ((BitmapDrawable) resource).getBitmap(), "");
                        sharePopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                setBackgroundAlpha(1f);
                            }
                        });
                        sharePopMenu.showAtLocation(VideoLandscapeActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        setBackgroundAlpha(0.4f);
                    }
                }
            });
        }
        // Center menu hides at once, before the image has finished loading.
        hideMenu(MENU_FLAG_VIDEO_CENTER);
    }

    void initBroadcastReceiver() {
        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Combined speed is the tx extra plus the rx extra, each 0 when missing.
                double speed = 0;
                double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
                double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
                speed = txSpeed + rxSpeed;

                updateNetworkStats(speed);
            }
        };
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the device currently shown is refreshed; the serial match ignores letter
                // case.
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int connectionState = intent.getIntExtra("extra_connection_state", 0);
                boolean channelAdded = intent.getBooleanExtra("extra_channel_changed", false);
                Device device = mVideoGridPagerView.getCurrentDevice();
                if (device != null && device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                    updateTitleText(device); // 动态更新设备在线状态
                }
            }
        };

        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Turning the phone to portrait or reverse portrait acts as a back press, and only
                // when getTokenState() returns true; back is still ignored while locked.
                if (getTokenState()) {
                    switch (screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: // 以竖屏方式打开
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: // 反向竖屏
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds the state to resume with: current grid size, the launch device groups, and a channel
     * taken from the current page, else the launch channel, else the first group.
     */
    VideoIntent generateDefaultVideoIntent() {
        Intent intent = new Intent();

        VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
        List<DeviceChannel> deviceChannels = mInitVideoIntent.getDeviceChannels();
        VideoIntent.setDeviceChannels(intent, deviceChannels);

        Channel channel = null;
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            channel = channels.get(0);
        }
        if (channel == null) {
            channel = mInitVideoIntent.getCurrentChannel();
        }

        // The launch device-group list is expected to be non-null here since isEmpty is called on
        // it directly.
        if (channel == null && !deviceChannels.isEmpty()) {
            DeviceChannel deviceChannel = deviceChannels.get(0);
            channels = deviceChannel.getChannels(true);
            // In a single-cell grid the first group's zero channel is preferred; otherwise, or if
            // it has none, its first channel is used, and channel stays null when the group is
            // empty.
            if (mVideoGridPagerView.isSingleGrid()) {
                for (Channel c : channels) {
                    if (c.isZeroChannel()) {
                        channel = c;
                        break;
                    }
                }
            }
            if (channel == null && !channels.isEmpty()) {
                channel = channels.get(0);
            }
        }
        VideoIntent.setCurrentChannel(intent, channel);

        return VideoIntent.from(intent);
    }

    /**
     * Applies a VideoIntent to the pager: picks a channel, loads the device groups, sets the grid
     * and turns to the page holding the channel; a null intent changes nothing.
     */
    void initVideo(VideoIntent videoIntent) {
        if (videoIntent != null) {
            Channel channel = videoIntent.getCurrentChannel();
            List<DeviceChannel> deviceChannels = videoIntent.getDeviceChannels();
            // Same fallback as generateDefaultVideoIntent: zero channel in single-cell mode, else
            // the first channel of the first group.
            if (channel == null && !deviceChannels.isEmpty()) {
                DeviceChannel deviceChannel = deviceChannels.get(0);
                List<Channel> channels = deviceChannel.getChannels(true);
                if (mVideoGridPagerView.isSingleGrid()) {
                    for (Channel c : channels) {
                        if (c.isZeroChannel()) {
                            channel = c;
                            break;
                        }
                    }
                }
                if (channel == null && !channels.isEmpty()) {
                    channel = channels.get(0);
                }
            }

            // In device-grouped mode the pager gets only the group containing the chosen channel,
            // and no group at all is set when none contains it; otherwise every group is loaded.
            if (mInitVideoIntent.getGroupByDevice()) {// 设备分组才能传设备通道组
                for (DeviceChannel dc : deviceChannels) {
                    List<Channel> channels = dc.getChannels(true);
                    if (channels.contains(channel)) {
                        mVideoGridPagerView.setDeviceChannel(dc);
                        break;
                    }
                }
            } else {
                mVideoGridPagerView.setDeviceChannels(deviceChannels);
            }

            if ((videoIntent.getFunctionFlag() & VideoIntent.FUNCTION_FLAG_GRID) == 0) {
                mVideoGridPagerView.setGridSize(1, 1);
            } else {
                int rows = videoIntent.getGridRowCount();
                int cols = videoIntent.getGridColumnCount();
                // The zero-channel layout is used only for a 1x1 request whose chosen channel is a
                // zero channel and when the pager supports it; any other case sets the requested
                // rows and columns.
                if (mVideoGridPagerView.isSupportGridSizeZeroChannel() && 1 == rows && 1 == cols && channel != null && channel.isZeroChannel()) {
                    mVideoGridPagerView.setGridSizeZeroChannel();
                } else {
                    mVideoGridPagerView.setGridSize(rows, cols);
                }
            }

            // Page is looked up after the grid is set, because page numbers depend on cells per
            // page.
            int page = mVideoGridPagerView.getPageOfChannel(channel);
            mVideoGridPagerView.setCurrentPage(page);
        }
    }


    void updateNetworkStats(final double speed) {
        TextView networkStatsValue = findViewById(R.id.network_stats_value);

        final String text;
        // Below 1048576 the speed is divided by 1024 and shown with the kb format, otherwise
        // divided by 1048576 with the mb format; for example 524288 gives 512.0 kb and 3145728
        // gives 3.0 mb.
        if (speed < 1048576.0) {
            String format = getString(R.string.network_stats_format_kb);
            text = String.format(format, speed / 1024.0);
        } else {
            String format = getString(R.string.network_stats_format_mb);
            text = String.format(format, speed / 1048576.0);
        }

        networkStatsValue.setText(text);

    }

    /**
     * For each flag set in value, shows that overlay with its entry animation only if it is not
     * already visible, sets its bit, and for the edge and center groups sets a deadline nine
     * seconds ahead; calling it on a visible menu only pushes the deadline back.
     */
    void showMenu(int value) {
        final long now = System.nanoTime();
        if ((value & MENU_FLAG_VIDEO_TOP) != 0) {
            final View menu = findViewById(R.id.menu_video_top);
            if (menu.getVisibility() != View.VISIBLE) {
                menu.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                menu.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_TOP;
            mScheduleHideVideoTop = now + HIDE_MENU_DELAY;
        }

        if ((value & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            final View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            if (menuVideoBottom.getVisibility() != View.VISIBLE) {
                menuVideoBottom.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                menuVideoBottom.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_BOTTOM;
            mScheduleHideVideoBottom = now + HIDE_MENU_DELAY;
        }

        if ((value & MENU_FLAG_VIDEO_LEFT) != 0) {
            View menuVideoLeft = findViewById(R.id.menu_video_left);
            if (menuVideoLeft.getVisibility() != View.VISIBLE) {
                menuVideoLeft.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoLeft.startAnimation(animation);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_LEFT;
            mScheduleHideVideoLeft = now + HIDE_MENU_DELAY;
        }

        if ((value & MENU_FLAG_VIDEO_RIGHT) != 0) {
            View menuVideoRight = findViewById(R.id.menu_video_right);
            if (menuVideoRight.getVisibility() != View.VISIBLE) {
                menuVideoRight.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoRight.startAnimation(animation);
            }

            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT;
            mScheduleHideVideoRight = now + HIDE_MENU_DELAY;
        }

        if ((value & MENU_FLAG_VIDEO_CENTER) != 0) {
            // Center contents are chosen before it appears, so the unlock, share or play/pause
            // layout matches the current lock and share state.
            setCenterMenu();

            View menuVideoCenter = findViewById(R.id.menu_video_center);
            if (menuVideoCenter.getVisibility() != View.VISIBLE) {
                menuVideoCenter.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                menuVideoCenter.startAnimation(animation);
            }

            mMenuFlag |= MENU_FLAG_VIDEO_CENTER;
            mScheduleHideVideoCenter = now + HIDE_MENU_DELAY;
        }

        // The back button has no deadline, so it stays until hideMenu is called with
        // MENU_FLAG_BACK.
        if ((value & MENU_FLAG_BACK) != 0) {
            View menuBack = findViewById(R.id.menu_back);
            if (menuBack.getVisibility() != View.VISIBLE) {
                menuBack.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                menuBack.startAnimation(animation);
            }

            mMenuFlag |= MENU_FLAG_BACK;
        }

        // The record timer has no deadline either; updateState(true) starts its running display
        // and hideMenu stops it.
        if ((value & MENU_FLAG_RECORD_TIME) != 0) {
            RecordOvalAndTimeView recordOvalAndTime = findViewById(R.id.record_oval_and_time);
            if (recordOvalAndTime.getVisibility() != View.VISIBLE) {
                recordOvalAndTime.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                recordOvalAndTime.startAnimation(animation);
            }

            mMenuFlag |= MENU_FLAG_RECORD_TIME;
            recordOvalAndTime.updateState(true);
        }
    }

    /**
     * Chooses what the center overlay holds: locked shows only the unlock background; unlocked
     * after a snapshot shows the share thumbnail with a three-second deadline; otherwise
     * play/pause appears if its function flag is set, selected when the pager is playing.
     */
    void setCenterMenu() {
        View menuUnlockBackground = findViewById(R.id.menu_unlock_background);
        View menuUnlock = findViewById(R.id.menu_unlock);
        View menuSharePicture = findViewById(R.id.menu_share_picture);
        View menuPlayPause = findViewById(R.id.menu_play_pause);

        if (mLockFlag) {
            menuUnlockBackground.setVisibility(View.VISIBLE);
            // Locking drops any pending share thumbnail so it does not show again after unlock.
            mSharePictureFlag = false;
            menuSharePicture.setVisibility(View.INVISIBLE);
            menuPlayPause.setVisibility(View.GONE);
        } else {
            menuUnlockBackground.setVisibility(View.GONE);
            if (mSharePictureFlag) {
                if (menuSharePicture.getVisibility() != View.VISIBLE) {
                    menuSharePicture.setVisibility(View.VISIBLE);

                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_share_picture_menu);
                    menuSharePicture.startAnimation(animation);
                }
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
     * Mirror of showMenu: for each flag set, plays the exit animation only if the view is visible,
     * clears its bit and zeroes its deadline so OnHideMenu stops posting for it; calling it on
     * hidden menus is harmless.
     */
    void hideMenu(int value) {
        if ((value & MENU_FLAG_VIDEO_TOP) != 0) {
            final View menu = findViewById(R.id.menu_video_top);
            if (menu.getVisibility() == View.VISIBLE) {
                menu.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menu.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_TOP;
            mScheduleHideVideoTop = 0;
        }

        if ((value & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            final View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            if (menuVideoBottom.getVisibility() == View.VISIBLE) {
                menuVideoBottom.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                menuVideoBottom.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_BOTTOM;
            mScheduleHideVideoBottom = 0;
        }

        if ((value & MENU_FLAG_VIDEO_LEFT) != 0) {
            View menuVideoLeft = findViewById(R.id.menu_video_left);
            if (menuVideoLeft.getVisibility() == View.VISIBLE) {
                menuVideoLeft.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoLeft.startAnimation(animation);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_LEFT;
            mScheduleHideVideoLeft = 0;
        }

        if ((value & MENU_FLAG_VIDEO_RIGHT) != 0) {
            View menuVideoRight = findViewById(R.id.menu_video_right);
            if (menuVideoRight.getVisibility() == View.VISIBLE) {
                menuVideoRight.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoRight.startAnimation(animation);
            }

            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT;
            mScheduleHideVideoRight = 0;
        }

        if ((value & MENU_FLAG_VIDEO_CENTER) != 0) {
            // Hiding the center group also hides the share thumbnail and clears the share flag and
            // its deadline.
            View menuSharePicture = findViewById(R.id.menu_share_picture);
            if (menuSharePicture.getVisibility() == View.VISIBLE) {
                menuSharePicture.setVisibility(View.INVISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menuSharePicture.startAnimation(animation);
            }
            mSharePictureFlag = false;
            mScheduleHideSharePicture = 0;

            View menuVideoCenter = findViewById(R.id.menu_video_center);
            if (menuVideoCenter.getVisibility() == View.VISIBLE) {
                menuVideoCenter.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                menuVideoCenter.startAnimation(animation);
            }

            mMenuFlag &= ~MENU_FLAG_VIDEO_CENTER;
            mScheduleHideVideoCenter = 0;
        }

        if ((value & MENU_FLAG_BACK) != 0) {
            View menuBack = findViewById(R.id.menu_back);
            if (menuBack.getVisibility() == View.VISIBLE) {
                menuBack.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                menuBack.startAnimation(animation);
            }

            mMenuFlag &= ~MENU_FLAG_BACK;
        }

        if ((value & MENU_FLAG_RECORD_TIME) != 0) {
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
     * Result for the caller: the launch device groups, the first channel of the current page if
     * any, and the current grid size, always with RESULT_OK.
     */
    void onSetResultIntent() {
        Intent result = new Intent();
        VideoIntent.setDeviceChannels(result, mInitVideoIntent.getDeviceChannels());
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            Channel channel = channels.get(0);
            VideoIntent.setCurrentChannel(result, channel);
        }
        VideoIntent.setGridSize(result, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
        setResult(RESULT_OK, result);
    }

    /**
     * Timer-pool task that, each tick, posts hideMenu to the UI thread for every deadline that is
     * set and has passed; a group may be posted twice if the UI thread has not yet cleared its
     * deadline, which hideMenu tolerates.
     */
    class OnHideMenu implements Runnable {

        @Override
        public void run() {
            long now = System.nanoTime();
            if (mScheduleHideVideoTop > 0 && mScheduleHideVideoTop < now) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_TOP);
                    }
                });
            }

            if (mScheduleHideVideoBottom > 0 && mScheduleHideVideoBottom < now) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_BOTTOM);
                    }
                });
            }
            if (mScheduleHideVideoLeft > 0 && mScheduleHideVideoLeft < now) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_LEFT);
                    }
                });
            }
            if (mScheduleHideVideoRight > 0 && mScheduleHideVideoRight < now) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_RIGHT);
                    }
                });
            }
            if (mScheduleHideVideoCenter > 0 && mScheduleHideVideoCenter < now) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_CENTER);
                    }
                });
            }
            // The share deadline only acts while the share flag is still set, and then hides the
            // whole center group, which also clears the flag.
            if (mScheduleHideSharePicture > 0 && mScheduleHideSharePicture < now) {
                if (mSharePictureFlag) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideMenu(MENU_FLAG_VIDEO_CENTER);
                        }
                    });
                }
            }
        }
    }

    /**
     * Drop-down offering 1, 4 or 9 cells and the zero-channel view, highlighting the current
     * layout; picking an option applies it and dismisses.
     */
    class GridMenu extends PopupWindow {

        GridMenu(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_grid_menu, null);
            setContentView(view);

            initView(view);

            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        void initView(View view) {
            View menuGrid1 = view.findViewById(R.id.menu_grid_1);
            menuGrid1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGridClick(v);
                    dismiss();
                }
            });
            View menuGrid4 = view.findViewById(R.id.menu_grid_4);
            menuGrid4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGridClick(v);
                    dismiss();
                }
            });
            View menuGrid9 = view.findViewById(R.id.menu_grid_9);
            menuGrid9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGridClick(v);
                    dismiss();
                }
            });
            View menuGridZeroChannel = view.findViewById(R.id.menu_grid_zero_channel);
            menuGridZeroChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGridClick(v);
                    dismiss();
                }
            });


            View gridSeparator2 = view.findViewById(R.id.grid_separator_2);
            Device device = mVideoGridPagerView.getCurrentDevice();
            // Zero-channel option and its separator are hidden when there is no current device or
            // it has no zero channel.
            if (device == null || device.getZeroChannel() == null) {
                menuGridZeroChannel.setVisibility(View.GONE);
                gridSeparator2.setVisibility(View.GONE);
            } else {
                menuGridZeroChannel.setVisibility(View.VISIBLE);
                gridSeparator2.setVisibility(View.VISIBLE);
            }

            int rowCount = mVideoGridPagerView.getGridRowCount();
            int colCount = mVideoGridPagerView.getGridColumnCount();
            List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
            Channel channel = null;
            if (!channels.isEmpty()) {
                channel = channels.get(0);
            }
            // Highlights the current layout with the same mapping as the grid label; a 1x1 grid
            // whose first channel is not a zero channel counts as single view.
            if (1 == rowCount && 1 == colCount && channel != null && channel.isZeroChannel()) {
                menuGridZeroChannel.setSelected(true);
            } else if (2 == rowCount && 2 == colCount) {
                menuGrid4.setSelected(true);
            } else if (3 == rowCount && 3 == colCount) {
                menuGrid9.setSelected(true);
            } else {
                menuGrid1.setSelected(true);
            }


            // Closes itself after nine seconds even without a choice.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);
        }

        /**
         * Remembers the first channel before resizing and afterwards turns to the page holding it,
         * so the same channel stays on screen when the cell count changes.
         */
        void onGridClick(View v) {
            List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
            Channel channel = null;
            if (!channels.isEmpty()) {
                channel = channels.get(0);
            }

            switch (v.getId()) {
                case R.id.menu_grid_1:
                    mVideoGridPagerView.setGridSize(1, 1);
                    break;
                case R.id.menu_grid_4:
                    mVideoGridPagerView.setGridSize(2, 2);
                    break;
                case R.id.menu_grid_9:
                    mVideoGridPagerView.setGridSize(3, 3);
                    break;
                case R.id.menu_grid_zero_channel:
                    mVideoGridPagerView.setGridSizeZeroChannel();
                    break;
            }

            if (channel != null) {
                int page = mVideoGridPagerView.getPageOfChannel(channel);
                mVideoGridPagerView.setCurrentPage(page);
            }
        }
    }

    /**
     * Drop-down of the three quality levels; a press sets the pager's video type at once, and the
     * caller's dismiss listener relabels the button and saves the choice.
     */
    class VideoTypeMenu extends PopupWindow {
        VideoTypeMenu(Context context) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_video_type_menu, null);
            setContentView(view);

            initView(view);

            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        void initView(View view) {
            View menuVideoTypeHd = view.findViewById(R.id.menu_video_type_hd);
            menuVideoTypeHd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_HD);
                    dismiss();
                }
            });
            View menuVideoTypeBalanced = view.findViewById(R.id.menu_video_type_balanced);
            menuVideoTypeBalanced.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_BALANCED);
                    dismiss();
                }
            });
            View menuVideoTypeSmooth = view.findViewById(R.id.menu_video_type_smooth);
            menuVideoTypeSmooth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_SMOOTH);
                    dismiss();
                }
            });

            // Highlights the current type, with any unlisted type shown as balanced.
            switch (mVideoGridPagerView.getVideoType()) {
                case Channel.VIDEO_TYPE_HD:
                    menuVideoTypeHd.setSelected(true);
                    break;
                case Channel.VIDEO_TYPE_SMOOTH:
                    menuVideoTypeSmooth.setSelected(true);
                    break;
                default:
                    menuVideoTypeBalanced.setSelected(true);
                    break;
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);
        }
    }

    /**
     * Right-side list with one row per device group; tapping a row switches the pager to that
     * whole device and dismisses.
     */
    class DeviceMenu extends PopupWindow {
        RecyclerView mDeviceView;
        public DeviceRecyclerAdapter mRecyclerAdapter;
        Device mSelectedDevice = null;
        List<DeviceChannel> mDeviceChannels = new ArrayList<>();

        DeviceMenu(Context context, List<DeviceChannel> deviceChannels) {
            super(context);
            // Groups are copied into its own list, which the adapter indexes by position.
            mDeviceChannels.addAll(deviceChannels);
            mSelectedDevice = mVideoGridPagerView.getCurrentDevice();

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_device_menu, null);
            setContentView(view);
            initView(view);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            // Width is 300/710 of the screen width capped at 700 px; a 1920 px wide screen gives
            // 811, which is capped to 700. Height fills the window.
            setWidth(Math.min(size.x * 300 / 710, 700)); // 设置窗口的宽
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setAnimationStyle(R.style.right_menu_anim_style);
        }

        private void initView(View view) {
            mDeviceView = view.findViewById(R.id.recycler_view);
            mDeviceView.setLayoutManager(new LinearLayoutManager(VideoLandscapeActivity.this));
            mRecyclerAdapter = new DeviceRecyclerAdapter();
            mDeviceView.setAdapter(mRecyclerAdapter);

            // Finds the last row whose device is the same object as the selected one, defaulting
            // to 0.
            int position = 0;
            for (int i = 0; i < mDeviceChannels.size(); i++) {
                if (mDeviceChannels.get(i).device == mSelectedDevice) {
                    position = i;
                }
            }
            //滚动到指定Item
            LinearLayoutManager manager = (LinearLayoutManager) mDeviceView.getLayoutManager();
            // Three cases: a target at or before the first visible row or after the last is
            // scrolled into view, and a target already on screen is scrolled by its top offset.
            int firstItem = manager.findFirstVisibleItemPosition();
            int lastItem = manager.findLastVisibleItemPosition();
            if (position <= firstItem) {
                //当要置顶的项在当前显示的第一个项的前面时
                mDeviceView.scrollToPosition(position);
            } else if (position <= lastItem) {
                //当要置顶的项已经在屏幕上显示时
                int top = mDeviceView.getChildAt(position - firstItem).getTop();
                mDeviceView.scrollBy(0, top);
            } else {
                //当要置顶的项在当前显示的最后一项的后面时
                mDeviceView.scrollToPosition(position);
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);
        }

        /**
         * Row adapter for the device list; mDeviceViewMap holds the view each device was last
         * bound to so selection changes can redraw just the old and new rows.
         */
        class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.DeviceViewHolder> {
            int pictureWidth;
            final Map<Device, View> mDeviceViewMap = new HashMap<>();

            /**
             * Returns false when the device is already selected; otherwise redraws the old and new
             * rows, refreshes the list and returns true.
             */
            public boolean setSelectedDevice(Device device) {
                if (mSelectedDevice != device) {
                    Device lastSelectedDevice = mSelectedDevice;
                    mSelectedDevice = device;
                    updateSelectedState(mDeviceViewMap.get(lastSelectedDevice), lastSelectedDevice); // 取消旧的播放状态

                    for (int i = 0; i < mDeviceView.getChildCount(); i++) {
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

            @NonNull
            @Override
            public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(VideoLandscapeActivity.this).inflate(R.layout.landscape_device_list_item, parent, false);
                DeviceViewHolder myViewHolder = new DeviceViewHolder(view);
                pictureWidth = parent.getHeight() / 4;
                return myViewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
                // Preview sized from the shared width at 16:9, for a 1080 px list height 270 by
                // 151, and the selected icon at one eighth of the width, 33 px square.
                int pictureWidth = this.pictureWidth;
                int pictureHeight = (int) (pictureWidth / DEFAULT_VIDEO_RATIO);
                ViewGroup.LayoutParams params = holder.mZonePic.getLayoutParams();
                if (params != null) {
                    if (params.width != pictureWidth || params.height != pictureHeight) {
                        params.width = pictureWidth;
                        params.height = pictureHeight;
                        holder.mZonePic.setLayoutParams(params);
                    }
                } else {
                    params = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
                    holder.mZonePic.setLayoutParams(params);
                }

                int w = pictureWidth / 8, h = w;
                params = holder.mSelectedImg.getLayoutParams();
                if (params != null) {
                    if (params.width != w || params.height != h) {
                        params.width = w;
                        params.height = h;
                        holder.mSelectedImg.setLayoutParams(params);
                    }
                } else {
                    params = new RelativeLayout.LayoutParams(w, h);
                    holder.mSelectedImg.setLayoutParams(params);
                }

                DeviceChannel deviceChannel = mDeviceChannels.get(position);
                // Device rows hide the live badge; channel rows show it.
                holder.mLiveImg.setVisibility(View.GONE); // 设备列表隐藏直播标签

                String channelCountFormatter = getResources().getString(R.string.channel_count_formatter);
                String description = String.format(channelCountFormatter, deviceChannel.device.getChannels().size());
                holder.mChannelNum.setText(description);

                holder.itemView.setTag(deviceChannel.device);
                mDeviceViewMap.put(deviceChannel.device, holder.itemView);

                holder.mDeviceName.setText(deviceChannel.device.getName());
                updatePicture(holder.mPreViewPic, deviceChannel.device);
                updateSelectedState(holder.itemView, deviceChannel.device);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row for an already selected device only dismisses; a new device loads
                        // its whole group, prefers the zero-channel layout when supported, else
                        // 1x1, and goes to page 0.
                        if (deviceChannel != null) {
                            if (mRecyclerAdapter.setSelectedDevice(deviceChannel.device)) {
                                mVideoGridPagerView.setDeviceChannel(deviceChannel); // 整个设备通道组
                                if (mVideoGridPagerView.isSupportGridSizeZeroChannel()) {
                                    mVideoGridPagerView.setGridSizeZeroChannel();
                                } else {
                                    mVideoGridPagerView.setGridSize(1, 1);
                                }

                                mVideoGridPagerView.setCurrentPage(0); // page index = 0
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
             * Prefers the zero channel's last picture, else the first channel's; with no file the
             * image is cleared so a reused row does not keep another device's picture.
             */
            void updatePicture(ImageView previewPicture, Device device) {
                if (previewPicture != null && device != null) {
                    File file = null;
                    Channel channel = device.getZeroChannel();
                    if (channel != null) {
                        file = channel.getLastPictureFile();
                    } else {
                        List<Channel> channels = device.getChannels();
                        if (!channels.isEmpty()) {
                            channel = channels.get(0);
                            file = channel.getLastPictureFile();
                        }
                    }
                    if (file != null) {
                        Glide.with(VideoLandscapeActivity.this).load(file).into(previewPicture);
                    } else {
                        previewPicture.setImageDrawable(null);
                    }
                }
            }

            /**
             * Expects selected_icon to hold an AnimationDrawable; the selected row shows it
             * running and highlights the name, other rows stop and hide it.
             */
            void updateSelectedState(View deviceView, Device device) {
                if (deviceView != null && device != null) {
                    boolean selected = (mSelectedDevice == device);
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
                    mPreViewPic = view.findViewById(R.id.preview_picture);
                    mDeviceName = view.findViewById(R.id.device_name);
                    mChannelNum = view.findViewById(R.id.channel_num);
                    mSelectedImg = view.findViewById(R.id.selected_icon);
                    mLiveImg = view.findViewById(R.id.live_video_img);
                }
            }
        }
    }

    /**
     * Right-side list of every channel from every device group in order; tapping one moves the
     * pager to the page holding that channel and dismisses.
     */
    class ChannelMenu extends PopupWindow {
        RecyclerView mDeviceView;

        ChannelRecyclerAdapter mRecyclerAdapter;
        Channel mSelectedChannel;
        int mSelectedPosition;

        ChannelMenu(Context context, List<DeviceChannel> deviceChannels) {
            super(context);

            View view = LayoutInflater.from(context).inflate(R.layout.item_video_landscape_device_menu, null);
            setContentView(view);
            initView(view, deviceChannels);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            setWidth(Math.min(size.x * 300 / 710, 700)); // 设置窗口的宽
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            setAnimationStyle(R.style.right_menu_anim_style);
        }

        void initView(View view, List<DeviceChannel> deviceChannels) {
            // Starts with the first channel of the current page as selected, or none for an empty
            // page.
            List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels(); // 获取默认的通道列表
            if (!channels.isEmpty()) {
                mSelectedChannel = channels.get(0);
            }

            List<Channel> channelList = new ArrayList<>();
            for (DeviceChannel dc : deviceChannels) {
                channelList.addAll(dc.getChannels(true));
            }

            // Position of the last list entry that is the same object as the selected channel;
            // stays 0 when none matches.
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i) == mSelectedChannel) {
                    mSelectedPosition = i;
                }
            }

            mDeviceView = view.findViewById(R.id.recycler_view);
            mDeviceView.setLayoutManager(new LinearLayoutManager(VideoLandscapeActivity.this));

            mRecyclerAdapter = new ChannelRecyclerAdapter(deviceChannels);
            mDeviceView.setAdapter(mRecyclerAdapter);

            //滚动到指定Item
            LinearLayoutManager manager = (LinearLayoutManager) mDeviceView.getLayoutManager();
            int firstItem = manager.findFirstVisibleItemPosition();
            int lastItem = manager.findLastVisibleItemPosition();
            if (mSelectedPosition <= firstItem) {
                //当要置顶的项在当前显示的第一个项的前面时
                mDeviceView.scrollToPosition(mSelectedPosition);
            } else if (mSelectedPosition <= lastItem) {
                //当要置顶的项已经在屏幕上显示时
                int top = mDeviceView.getChildAt(mSelectedPosition - firstItem).getTop();
                mDeviceView.scrollBy(0, top);
            } else {
                //当要置顶的项在当前显示的最后一项的后面时
                mDeviceView.scrollToPosition(mSelectedPosition);
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, HIDE_MENU_DELAY_MS);

            scrollToSelectedChannel();
        }

        void scrollToSelectedChannel() {
            if (mSelectedChannel != null) {
                for (int i = 0; i < mDeviceView.getChildCount(); i++) {
                    if (mSelectedChannel == mDeviceView.getChildAt(i).getTag()) {
                        mDeviceView.scrollToPosition(i);
                        break;
                    }
                }
            }
        }

        /**
         * Turns the pager to the page holding the chosen channel, keeping the current grid.
         */
        void onSelectChannel() {
            int page = mVideoGridPagerView.getPageOfChannel(mSelectedChannel);
            mVideoGridPagerView.setCurrentPage(page);
        }

        /**
         * Row adapter for the channel list, built from the same flattened group order as
         * mSelectedPosition so positions line up.
         */
        class ChannelRecyclerAdapter extends RecyclerView.Adapter<ChannelRecyclerAdapter.DeviceViewHolder> {
            int pictureWidth;
            public Map<Channel, View> mDeviceViewMap = new HashMap<>();

            final List<Channel> mChannels = new ArrayList<>();

            ChannelRecyclerAdapter(List<DeviceChannel> deviceChannels) {
                for (DeviceChannel dc : deviceChannels) {
                    mChannels.addAll(dc.getChannels(true));
                }
            }

            @NonNull
            @Override
            public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(VideoLandscapeActivity.this).inflate(R.layout.landscape_device_list_item, parent, false);
                DeviceViewHolder myViewHolder = new DeviceViewHolder(view);
                pictureWidth = parent.getHeight() / 4;
                return myViewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull final DeviceViewHolder holder, int position) {
                int pictureWidth = this.pictureWidth;
                int pictureHeight = (int) (pictureWidth / DEFAULT_VIDEO_RATIO);
                ViewGroup.LayoutParams params = holder.mZonePic.getLayoutParams();
                if (params != null) {
                    if (params.width != pictureWidth || params.height != pictureHeight) {
                        params.width = pictureWidth;
                        params.height = pictureHeight;
                        holder.mZonePic.setLayoutParams(params);
                    }
                } else {
                    params = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
                    holder.mZonePic.setLayoutParams(params);
                }

                int w = pictureWidth / 8, h = w;
                params = holder.mSelectedImg.getLayoutParams();
                if (params != null) {
                    if (params.width != w || params.height != h) {
                        params.width = w;
                        params.height = h;
                        holder.mSelectedImg.setLayoutParams(params);
                    }
                } else {
                    params = new RelativeLayout.LayoutParams(w, h);
                    holder.mSelectedImg.setLayoutParams(params);
                }

                final Channel channel = mChannels.get(position);
                holder.mLiveImg.setVisibility(View.VISIBLE);

                // Shows the channel tag text in the count slot when present, else the
                // friend_share_device string.
                if (channel.getTag() != null) {
                    String text = String.format(channel.getTag().toString());
                    holder.mChannelNum.setText(text);
                } else {
                    holder.mChannelNum.setText(getResources().getString(R.string.friend_share_device));
                }

                holder.mDeviceName.setText(channel.getFriendlyName());
                updatePicture(holder.mPreViewPic, channel);
                updateSelectedState(holder.itemView, channel);

                holder.itemView.setTag(channel);
                mDeviceViewMap.put(channel, holder.itemView);

                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the choice before the refresh so rebinding rows highlights the
                        // new channel, then turns the pager and closes.
                        mSelectedChannel = channel;
                        mRecyclerAdapter.notifyDataSetChanged();
                        onSelectChannel();
                        dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mChannels.size();
            }

            /**
             * Loads the channel's last picture, or clears the image when there is none so reused
             * rows show no stale picture.
             */
            void updatePicture(ImageView previewPicture, Channel channel) {
                if (previewPicture != null && channel != null) {
                    File file = channel.getLastPictureFile();
                    if (file != null) {
                        Glide.with(VideoLandscapeActivity.this).load(file).into(previewPicture);
                    } else {
                        previewPicture.setImageDrawable(null);
                    }
                }
            }

            /**
             * Same highlight rule as the device list, matching by channel identity.
             */
            void updateSelectedState(View deviceView, Channel channel) {
                if (deviceView != null && channel != null) {
                    boolean selected = (mSelectedChannel == channel);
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
                    mPreViewPic = view.findViewById(R.id.preview_picture);
                    mDeviceName = view.findViewById(R.id.device_name);
                    mChannelNum = view.findViewById(R.id.channel_num);
                    mSelectedImg = view.findViewById(R.id.selected_icon);
                    mLiveImg = view.findViewById(R.id.live_video_img);
                }
            }
        }
    }

    /**
     * Full-window popup hosting PTZ controls for the given channels, with animation enabled per
     * the account config; its close button detaches the channels before dismissing.
     */
    class PtzControlMenu extends PopupWindow {
        PtzControlMenu(final Context context, List<Channel> channels) {
            super(context);
            final PtzLandscapeView view = new PtzLandscapeView(context);
            setContentView(view);
            view.setChannels(channels);
            view.enableAnimation(mAccount.getConfig().getEnablePtzAnimation());
            view.showTipText();

            view.setOnClickCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.setChannels(null);
                    dismiss();
                }
            });

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setAnimationStyle(R.style.bottom_menu_anim_style);
        }
    }
}
