/*
 * Shows a portrait live-video screen: a video pager at the top kept at 16:9, a header describing
 * the selected channel, and a pull-to-refresh list of every channel of the account's public
 * devices. The pager and the list share one selection. A page change selects that page's first
 * channel in the header and the list, and a tap on a list row moves the pager to that channel's
 * page. onResume registers four local broadcast receivers, enables orientation sensing, starts a
 * one-second timer and rebuilds the video from a default VideoIntent, and onPause undoes each of
 * these. Turning to landscape or tapping full screen starts VideoLandscapeActivity for a result,
 * and onActivityResult applies the VideoIntent it returns.
 */
package com.belsalin.hbydt.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.device.LiveComment;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.manager.networkStats.NetworkStats;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.GesturePlaySurfaceView;
import com.belsalin.hbydt.widget.GridVideoView;
import com.belsalin.hbydt.widget.VideoGridPagerView;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.belsalin.ydtsdk.YdtCommentsParam;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class LiveVideoPortraitActivity extends BaseActivity {
    static final String TAG = LiveVideoPortraitActivity.class.getSimpleName();

    /**
     * Request code for VideoLandscapeActivity; onActivityResult applies a returned intent only
     * when it arrives with this code.
     */
    static final int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 40;

    /**
     * Width-to-height ratio of about 1.778, used for the top video zone and for each list
     * thumbnail.
     */
    static final float DEFAULT_VIDEO_RATIO = 16.0f / 9.0f;

    /**
     * Bit mask of the menus currently shown. showMenu sets a bit, hideMenu clears it, and a tap on
     * the video tests it to decide which of the two to call.
     */
    int mMenuFlag = 0;
    /**
     * Value 2, the only bit used in mMenuFlag.
     */
    static final int MENU_FLAG_VIDEO_BOTTOM = 1 << 1;

    VideoGridPagerView mVideoGridPagerView;
    ListView mChannelListView;
    View mChannelListFooterView;
    ChannelAdapter mChannelAdapter;

    ScreenOrientation mScreenOrientation;
    BroadcastReceiver mNetworkStatsReceiver;
    BroadcastReceiver mDeviceConnectionStateReceiver;
    BroadcastReceiver mVideoStartedReceiver;
    BroadcastReceiver mVideoStoppedReceiver;
    /**
     * Handle of the repeating HideMenuTimer task. It is null while paused, so each onResume
     * schedules exactly one task and onPause cancels it.
     */
    ScheduledFuture<?> mHideMenuFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The receivers and the orientation listener are only created here and registered later in
        // onResume, so they must exist before the first onResume.
        initBroadcastReceiver();
        setContentView(R.layout.activity_live_video);
        // initView looks views up with findViewById, so it has to follow setContentView.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // The screen may sleep again once this activity is no longer in front; onResume sets the
        // flag back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 注销广播接收器
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Each unregister sits in its own try, so a failure for one receiver still lets the others
        // be removed.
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
        try {
            lbm.unregisterReceiver(mVideoStartedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mVideoStoppedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mScreenOrientation.disable();
        mVideoGridPagerView.onPause();

        if (mHideMenuFuture != null) {
            // cancel(false) lets a tick that is already running finish without being interrupted.
            // Clearing the field makes the next onResume schedule a fresh task.
            mHideMenuFuture.cancel(false);
            mHideMenuFuture = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 注册广播接收器
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Receivers are registered on every resume and removed in onPause, so broadcasts reach
        // this screen only while it is in front.
        try {
            IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats");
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
        try {
            IntentFilter videoStartedFilter = new IntentFilter("action.ydt.video_started");
            lbm.registerReceiver(mVideoStartedReceiver, videoStartedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter videoStoppedFilter = new IntentFilter("action.ydt.video_stopped");
            lbm.registerReceiver(mVideoStoppedReceiver, videoStoppedFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mScreenOrientation.enable();
        // The video is rebuilt from the account's current public devices on every resume. Android
        // calls onActivityResult just before onResume when landscape returns, and the default
        // intent takes its selection from the pager's current page first, so the page chosen there
        // carries over.
        VideoIntent videoIntent = generateDefaultVideoIntent();
        initVideo(videoIntent);
        mVideoGridPagerView.onResume();

        // The null check keeps repeated resumes from stacking timers. The task first runs
        // HIDE_MENU_PERIOD ms after scheduling, then HIDE_MENU_PERIOD ms after each run ends.
        if (mHideMenuFuture == null) {
            mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(new HideMenuTimer(), HIDE_MENU_PERIOD, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
        }

        // 更新之前缓存的数据流量
        NetworkStats ns = mAccount.getNetworkStats();
        // Receive and send speeds are added into one figure, the same sum the network-stats
        // receiver displays.
        updateNetworkStats(ns.getRxSpeed() + ns.getTxSpeed());

        // The header shows the first channel of the current page, or is blanked when that page is
        // empty.
        Channel selectedChannel = null;
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            selectedChannel = channels.get(0);
        }
        updateChannelDescription(selectedChannel);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is set right after super has handled the back press.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
                // A cancelled or failed return leaves the current video as it is.
                if (Activity.RESULT_OK == resultCode) {
                    VideoIntent vi = VideoIntent.from(data);
                    initVideo(vi);
                }
                break;
            default:
                break;
        }
    }

    void initView() {
        initTitle();
        initVideoGridPagerView();
        initVideoMenu();
        initChannelDescription();
        initChannelList();
    }

    void initTitle() {
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View titleLiveVideo = findViewById(R.id.title_live_video);
        titleLiveVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMainTitle();
            }
        });
    }

    void initVideoGridPagerView() {
        mVideoGridPagerView = (VideoGridPagerView) findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line), getResources().getDimensionPixelSize(R.dimen.padding_line));
        // Starts with one cell per page; initVideo later applies whatever grid size the
        // VideoIntent carries.
        mVideoGridPagerView.setGridSize(1, 1);
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.ScaleType.FIT_XY);
        mVideoGridPagerView.setVideoType(Channel.VIDEO_TYPE_SPEED);
        mVideoGridPagerView.setSound(true);
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setGridGesture(false);
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setAdjustBrightnessGesture(true);
        mVideoGridPagerView.setAdjustVolumeGesture(true);
        mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {
            @Override
            public void onGridSizeChanged(int rowCount, int columnCount, boolean needAddZeroChannel) {

            }

            @Override
            public void onPageChanged(GridVideoView gvv, int pageIndex, List<Channel> channelList) {
                TextView pages = (TextView) findViewById(R.id.pages);
                String pagesFormatter = getResources().getString(R.string.pages_formatter);
                // The label receives pageIndex + 1 and the page count, so for the first of three
                // pages the formatter gets 1 and 3.
                String text = String.format(pagesFormatter, pageIndex + 1, mVideoGridPagerView.getPageCount());
                pages.setText(text);

                // An empty page leaves the header and the list selection unchanged.
                if (!channelList.isEmpty()) {
                    Channel selectedChannel = channelList.get(0);
                    updateChannelDescription(selectedChannel);
                    mChannelAdapter.setSelectedChannel(selectedChannel);
                }
            }

            @Override
            public void onCurrentDeviceChanged(Device newDevice, Device oldDevice) {

            }
        });
        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gvv, int channelIndex, Channel channel) {
                // A tap on the video toggles the bottom menu according to its bit in mMenuFlag.
                if ((mMenuFlag & MENU_FLAG_VIDEO_BOTTOM) == 0) {
                    showMenu(MENU_FLAG_VIDEO_BOTTOM);
                } else {
                    hideMenu(MENU_FLAG_VIDEO_BOTTOM);
                }
            }
        });

        View videoZone = findViewById(R.id.video_zone);
        videoZone.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                int width = right - left;
                // Height follows width at 16:9, rounded to nearest. A width of 1080 gives 1080 /
                // 1.778 = 607.5, plus 0.5 is 608.0, truncated to 608.
                int height = (int) (width / DEFAULT_VIDEO_RATIO + 0.5f);

                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Only a real change is applied. setLayoutParams requests another layout, and
                // without the inequality test every pass would start the next one. The height > 0
                // test skips passes made before the view has a width.
                if (lp != null && height > 0 && height != lp.height) {
                    lp.height = height;
                    view.setLayoutParams(lp);
                    Log.i(TAG, "调整视频区域onLayoutChange " + width + "*" + height);
                }
            }
        });
    }

    void updateNetworkStats(double speed) {
        final double KB = 1024.0;
        final double MB = KB * KB;
        String text;
        // Values below 1,048,576 are shown with the KB format and the rest with the MB format. For
        // example, 512,000 becomes 500.0 in the KB format and 2,097,152 becomes 2.0 in the MB
        // format.
        if (speed < MB) {
            String format = getResources().getString(R.string.network_stats_format_kb);
            text = getResources().getString(R.string.network_stats_description) + String.format(format, speed / KB);
        } else {
            String format = getResources().getString(R.string.network_stats_format_mb);
            text = getResources().getString(R.string.network_stats_description) + String.format(format, speed / MB);
        }
        TextView networkStats = (TextView) findViewById(R.id.title_network_stats);
        networkStats.setText(text);
    }

    void initVideoMenu() {
        // The bottom menu starts hidden, matching the initial mMenuFlag of 0, so the first tap on
        // the video shows it.
        findViewById(R.id.menu_video_bottom).setVisibility(View.GONE);

        View menuFullScreen = findViewById(R.id.menu_full_screen);
        menuFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenOrientationLandscape();
            }
        });
    }

    void initChannelDescription() {
        View commentSwitch = findViewById(R.id.comment_switch);
        commentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    void initChannelList() {
        final TwinklingRefreshLayout materialRefreshLayout = (TwinklingRefreshLayout) findViewById(R.id.material_refresh_layout);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(this);
        materialRefreshLayout.setHeaderView(headView);

        // Only pull-down refresh is used; load-more is turned off.
        materialRefreshLayout.setEnableLoadmore(false);
        materialRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refetches the public devices. On success the video and the list are rebuilt from
                // the fresh list; otherwise the error code is shown as a toast. finishRefreshing
                // runs on both paths, so the refresh header always closes.
                mAccount.refreshPublicDevice(new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        if (error == 0) {
                            VideoIntent vi = generateDefaultVideoIntent();
                            initVideo(vi);
                        } else {
                            String errMsg = ManagerError.getErrorMessage(materialRefreshLayout.getContext(), error);
                            Toast.makeText(materialRefreshLayout.getContext(), errMsg, Toast.LENGTH_LONG).show();
                        }

                        materialRefreshLayout.finishRefreshing();
                    }
                }, null);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
            }

            @Override
            public void onFinishLoadMore() {
                super.onFinishLoadMore();
            }
        });

        mChannelListView = (ListView) findViewById(R.id.list_view);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the list so list layout params apply, but not attached. The footer is
        // added before setAdapter, which older Android versions require.
        mChannelListFooterView = inflater.inflate(R.layout.item_listview_footer, mChannelListView, false);
        mChannelListView.addFooterView(mChannelListFooterView);
        mChannelAdapter = new ChannelAdapter();
        mChannelListView.setAdapter(mChannelAdapter);
        // When a row is recycled, its channel is dropped from mChannelViewMap and its tag is
        // cleared. Broadcast updates therefore never write into a row that now shows another
        // channel.
        mChannelListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.getTag() instanceof Channel) {
                    Channel channel = (Channel) view.getTag();
                    mChannelAdapter.mChannelViewMap.remove(channel);
                }
                view.setTag(null);
            }
        });
    }

    void initBroadcastReceiver() {
        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Orientation changes open landscape only while getTokenState() returns true. The
                // reported values 0 and 8 both open it, and any other value is ignored.
                if (getTokenState()) {
                    switch (screenOrientation) {
                        case 0:
                        case 8:
                            onScreenOrientationLandscape();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as 0 in the sum.
                double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
                double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
                updateNetworkStats(txSpeed + rxSpeed);
            }
        };
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String deviceSn = intent.getStringExtra("extra_device_sn");
                intent.getIntExtra("extra_connection_state", 0);
                boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);
                // The adapter rebuilds only when the channel set changed and the serial belongs to
                // one of its devices.
                mChannelAdapter.onUpdateDeviceState(deviceSn, channelChanged);
            }
        };
        mVideoStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int channelIndex = intent.getIntExtra("extra_channel_index", -1);
                intent.getIntExtra("extra_video_width", 0);
                intent.getIntExtra("extra_video_height", 0);

                // A serial or index that matches nothing ends the handling silently.
                Device device = mAccount.findDeviceBySn(deviceSn);
                if (device != null) {
                    Channel channel = device.getChannel(channelIndex);
                    if (channel != null) {
                        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
                        if (!channelList.isEmpty()) {
                            Channel firstChannel = channelList.get(0);
                            // This is an identity comparison. The header is refreshed only when
                            // the started channel is the first one on the current page, while the
                            // list row is refreshed either way.
                            if (firstChannel == channel) {
                                updateChannelDescription(channel);
                            }
                        }
                        mChannelAdapter.onVideoStarted(channel);
                    }
                }
            }
        };
        mVideoStoppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int channelIndex = intent.getIntExtra("extra_channel_index", -1);
                Device device = mAccount.findDeviceBySn(deviceSn);
                if (device != null) {
                    Channel channel = device.getChannel(channelIndex);
                    if (channel != null) {
                        // A stop refreshes both the preview picture and the text of the channel's
                        // row, but only if that row is currently bound.
                        mChannelAdapter.onVideoStopped(channel);
                    }
                }
            }
        };
    }

    void initVideo(VideoIntent videoIntent) {
        // A null intent leaves the pager and the list untouched.
        if (videoIntent != null) {
            mVideoGridPagerView.setGridSize(videoIntent.getGridRowCount(), videoIntent.getGridColumnCount());
            List<DeviceChannel> deviceChannels = videoIntent.getDeviceChannels();
            // The adapter and the pager receive the same list, so list rows and pager pages
            // describe the same channels.
            mChannelAdapter.setDeviceChannels(deviceChannels);
            mVideoGridPagerView.setDeviceChannels(deviceChannels);
            Channel currentChannel =  videoIntent.getCurrentChannel();
            // Without an explicit current channel, the first channel of the first device is used,
            // so the pager opens on the page that holds it.
            if (currentChannel == null && !deviceChannels.isEmpty()) {
                DeviceChannel dc = deviceChannels.get(0);
                List<Channel> channels = dc.getChannels(false);
                if (!channels.isEmpty()) {
                    currentChannel = channels.get(0);
                }
            }
            int pageIndex = mVideoGridPagerView.getPageOfChannel(currentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);
        }
    }

    VideoIntent generateDefaultVideoIntent() {
        // Values are written into a blank Intent and read back through VideoIntent.from, so the
        // default takes the same path as an intent returned from landscape.
        Intent intent = new Intent();

        VideoIntent.setGridSize(intent, 1, 1);
        List<Channel> channels;
        List<Device> devices = mAccount.getPublicDevices();
        VideoIntent.setDevices(intent, devices);
        Channel selectedChannel = null;
        // The selection prefers the first channel of the pager's current page, so a rebuild keeps
        // the channel being watched. Only with an empty page does it fall back to the first
        // channel of the first public device, and with no devices it stays null.
        channels = mVideoGridPagerView.getCurrentPageChannels();
        if (!channels.isEmpty()) {
            selectedChannel = channels.get(0);
        } else if (!devices.isEmpty()) {
            Device device = devices.get(0);
            channels = device.getChannels();
            if (!channels.isEmpty()) {
                selectedChannel = channels.get(0);
            }
        }
        VideoIntent.setCurrentChannel(intent, selectedChannel);

        return VideoIntent.from(intent);
    }

    void onScreenOrientationLandscape() {
        // The devices, the page's first channel and the grid size are handed over so landscape
        // continues where portrait stands. The result returns to onActivityResult under
        // REQUEST_VIDEO_LANDSCAPE_ACTIVITY.
        Intent intent = new Intent(this, VideoLandscapeActivity.class);
        VideoIntent.setDevices(intent, mAccount.getPublicDevices());
        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            VideoIntent.setCurrentChannel(intent, firstChannel);
        }
        VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_PUBLIC_DEVICE_DEFAULT);
        VideoIntent.setGroupByDevice(intent, false);
        startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
    }

    void updateChannelDescription(@Nullable Channel channel) {
        TextView channelName = (TextView) findViewById(R.id.channel_name),
                totalVisitorCount = (TextView) findViewById(R.id.total_visitor_count),
                commentCount = (TextView) findViewById(R.id.comment_count);
        // A null channel blanks all three fields instead of leaving the previous channel's text.
        if (channel == null) {
            channelName.setText("");
            totalVisitorCount.setText("");
            commentCount.setText("");
        } else {
            channelName.setText(channel.getFriendlyName(true));
            LiveComment liveComment = channel.getLiveComment();
            String formatter = getString(R.string.live_video_total_visitor_count_formatter);
            String text = String.format(formatter, liveComment.getTotalViewedNumber());
            totalVisitorCount.setText(text);
            List<YdtCommentsParam> comments = liveComment.getComments();
            formatter = getString(R.string.comment_count_formatter);
            text = String.format(formatter, comments.size());
            commentCount.setText(text);
        }
    }

    void showMenu(int flag) {
        // The deadline uses System.nanoTime because HideMenuTimer compares it against the same
        // monotonic clock.
        long currentTime = System.nanoTime();

        if ((flag & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            // The slide-in animation plays only when the menu was hidden, so repeated calls don't
            // replay it.
            if (menuVideoBottom.getVisibility() != View.VISIBLE) {
                menuVideoBottom.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                menuVideoBottom.startAnimation(animation);
            }

            mMenuFlag |= MENU_FLAG_VIDEO_BOTTOM;
            // Each call moves the hide deadline 9 s past now, so showing the menu again keeps it
            // up longer.
            mScheduleHideVideoBottom = currentTime + HIDE_VIDEO_BOTTOM_DELAY;
        }

    }

    void hideMenu(int flag) {
        if ((flag & MENU_FLAG_VIDEO_BOTTOM) != 0) {
            View menuVideoBottom = findViewById(R.id.menu_video_bottom);
            // The slide-out animation plays only when the menu was actually visible.
            if (menuVideoBottom.getVisibility() == View.VISIBLE) {
                menuVideoBottom.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                menuVideoBottom.startAnimation(animation);
            }

            mMenuFlag &= ~MENU_FLAG_VIDEO_BOTTOM;
            // Zero means no deadline, which HideMenuTimer treats as nothing to hide.
            mScheduleHideVideoBottom = 0;
        }
    }

    void onClickMainTitle() {
        // A tap on the title scrolls the channel list back to its first row.
        mChannelListView.smoothScrollToPosition(0, 0);
    }

    class ChannelAdapter extends BaseAdapter {
        /**
         * The channels of all devices flattened in order; this list is rebuilt only inside
         * notifyDataSetChanged.
         */
        final List<Channel> mChannels = new ArrayList<>();
        /**
         * The row view currently bound to each channel. getView fills it, the recycler listener
         * prunes it, and a rebuild clears it. A lookup for an unbound channel returns null, which
         * the update methods ignore.
         */
        final Map<Channel, View> mChannelViewMap = new HashMap<>();
        /**
         * Copy of the device list last passed to setDeviceChannels.
         */
        final List<DeviceChannel> mDeviceChannels = new ArrayList<>();
        Channel mSelectedChannel = null;

        void setDeviceChannels(List<DeviceChannel> deviceChannels) {
            // List.equals compares element by element, so handing over an equal list skips the
            // rebuild.
            if (!mDeviceChannels.equals(deviceChannels)) {
                mDeviceChannels.clear();
                mDeviceChannels.addAll(deviceChannels);
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The map is cleared first because every row is rebound after a rebuild, and old
            // entries could point at rows reused for other channels.
            mChannelViewMap.clear();
            mChannels.clear();
            for (DeviceChannel dc : mDeviceChannels) {
                mChannels.addAll(dc.getChannels(false));
            }

            TextView liveVideoCount = (TextView) findViewById(R.id.live_video_count);
            // Locale.US keeps ASCII digits whatever the device language.
            liveVideoCount.setText(String.format(Locale.US, "%d", mChannels.size()));
            TextView footerVideoCount = (TextView) mChannelListFooterView.findViewById(R.id.count);
            String formatter = getString(R.string.live_video_count_formatter);
            footerVideoCount.setText(String.format(formatter, mChannels.size()));

            // super runs last so the list redraws from the rebuilt mChannels.
            super.notifyDataSetChanged();
        }

        /**
         * Returns true only when the selection actually changed; the row click uses this to decide
         * whether to move the pager.
         */
        boolean setSelectedChannel(Channel channel) {
            boolean change = false;
            if (mSelectedChannel != channel) {
                Channel lastSelectedChannel = mSelectedChannel;
                mSelectedChannel = channel;
                // The previous row is redrawn as unselected first. Then the list scrolls to the
                // new channel, and its row, if bound, is drawn as selected. A null view or channel
                // is skipped inside updateSelectedState.
                updateSelectedState(mChannelViewMap.get(lastSelectedChannel), lastSelectedChannel);

                int position = mChannels.indexOf(mSelectedChannel);
                mChannelListView.smoothScrollToPosition(position);
                updateSelectedState(mChannelViewMap.get(mSelectedChannel), mSelectedChannel);

                change = true;
            }
            return change;
        }

        @Override
        public int getCount() {
            return mChannels.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position gives null instead of throwing.
            return 0 <= position && position < getCount() ? mChannels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            Channel channel = (Channel) getItem(position);
            // Ids come from the channel's hashCode. hasStableIds below tells the list that a
            // channel keeps its id across rebuilds.
            return channel != null ? channel.hashCode() : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list has none to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.item_channel_list_live_video_portrait, parent, false);
            }
            final Channel channel = (Channel) getItem(position);
            // The tag lets the recycler listener find which channel to unmap.
            convertView.setTag(channel);
            mChannelViewMap.put(channel, convertView);

            View pictureZone = convertView.findViewById(R.id.picture_zone);
            // The thumbnail is a quarter of the list width at 16:9, truncated. A 1080 px list
            // gives 270 by 151, since 270 / 1.778 = 151.9.
            int width = parent.getWidth() / 4;
            int height = (int) (width / DEFAULT_VIDEO_RATIO);
            ViewGroup.LayoutParams lp = pictureZone.getLayoutParams();
            if (lp != null) {
                // Params are reset only on a change, to avoid an extra layout on every bind.
                if (lp.width != width || lp.height != height) {
                    lp.width = width;
                    lp.height = height;
                    pictureZone.setLayoutParams(lp);
                }
            } else {
                lp = new LinearLayout.LayoutParams(width, height);
                pictureZone.setLayoutParams(lp);
            }

            ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            // The selected icon is square, one eighth of the thumbnail width: a width of 270 gives
            // 33.
            int iconWidth = width / 8;
            int iconHeight = iconWidth;
            lp = selectedIcon.getLayoutParams();
            if (lp != null) {
                if (lp.width != iconWidth || lp.height != iconHeight) {
                    lp.width = iconWidth;
                    lp.height = iconHeight;
                    selectedIcon.setLayoutParams(lp);
                }
            } else {
                lp = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                selectedIcon.setLayoutParams(lp);
            }

            // The listener is set again on each bind so it captures this position's channel, not
            // the channel the recycled row showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != null) {
                        // The pager moves only when the selection changed, so tapping the already
                        // selected row does nothing.
                        if (mChannelAdapter.setSelectedChannel(channel)) {
                            int pageIndex = mVideoGridPagerView.getPageOfChannel(channel);
                            mVideoGridPagerView.setCurrentPage(pageIndex);
                        }
                    }
                }
            });
            // All three updates run on every bind, so a recycled row drops the previous channel's
            // picture, text and selection.
            updatePicture(convertView, channel);
            updateDescription(convertView, channel);
            updateSelectedState(convertView, channel);

            return convertView;
        }

        void onUpdateDeviceState(String deviceSn, boolean channelChanged) {
            if (channelChanged) {
                for (DeviceChannel dc : mDeviceChannels) {
                    // Devices with a null device field are skipped, and the serial match ignores
                    // case. One rebuild happens however many devices match.
                    if (dc.device != null && dc.device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        void onVideoStarted(Channel channel) {
            // A null view (channel not bound) makes updateDescription do nothing.
            View channelView = mChannelViewMap.get(channel);
            updateDescription(channelView, channel);
        }

        void onVideoStopped(Channel channel) {
            View channelView = mChannelViewMap.get(channel);
            updatePicture(channelView, channel);
            updateDescription(channelView, channel);
        }

        void updatePicture(View convertView, Channel channel) {
            if (convertView != null && channel != null) {
                File pictureFile = channel.getLastPictureFile();

                ImageView previewPicture = (ImageView) convertView.findViewById(R.id.preview_picture);
                // Without a saved picture the image is cleared, so a recycled row does not keep
                // another channel's picture.
                if (pictureFile != null) {
                    Glide.with(LiveVideoPortraitActivity.this).load(pictureFile).into(previewPicture);
                } else {
                    previewPicture.setImageDrawable(null);
                }
            }
        }

        void updateDescription(View convertView, Channel channel) {
            if (convertView != null && channel != null) {
                TextView channelName = (TextView) convertView.findViewById(R.id.channel_name);
                channelName.setText(channel.getFriendlyName(true));

                LiveComment liveComment = channel.getLiveComment();
                String formatter = getString(R.string.live_video_total_visitor_count_formatter);
                String text = String.format(formatter, liveComment.getTotalViewedNumber());
                // The formatted visitor text is also stored as the channel's tag.
                channel.setTag(text);
                TextView totalVisitorCount = (TextView) convertView.findViewById(R.id.total_visitor_count);
                totalVisitorCount.setText(text);
            }
        }

        void updateSelectedState(View convertView, Channel channel) {
            if (convertView != null && channel != null) {
                // Selection is compared by identity, not by equals.
                boolean selected = mSelectedChannel == channel;

                ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
                // The icon's drawable is cast to AnimationDrawable. It runs while the row is
                // selected and is stopped before the icon is hidden.
                AnimationDrawable playingAnimation = (AnimationDrawable) selectedIcon.getDrawable();
                if (selected) {
                    selectedIcon.setVisibility(View.VISIBLE);
                    playingAnimation.start();
                } else {
                    playingAnimation.stop();
                    selectedIcon.setVisibility(View.GONE);
                }

                TextView channelName = (TextView) convertView.findViewById(R.id.channel_name);
                // setSelected on the name makes its selected-state styling follow the selection.
                channelName.setSelected(selected);
            }
        }
    }

    /**
     * Runs on a timer-pool thread every HIDE_MENU_PERIOD ms. It only reads the deadline and posts
     * hideMenu to the UI thread, since views may only be touched there.
     */
    class HideMenuTimer implements Runnable {
        @Override
        public void run() {
            long currentTime = System.nanoTime();

            // Fires once a deadline is set and has passed, and hideMenu then sets it back to 0, so
            // each deadline hides the menu once. Because checks happen once a second, the menu
            // goes away between 9 and about 10 s after the last showMenu.
            if (0 < mScheduleHideVideoBottom && mScheduleHideVideoBottom < currentTime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu(MENU_FLAG_VIDEO_BOTTOM);
                    }
                });
            }
        }
    }

    /**
     * Timer period in milliseconds.
     */
    static final int HIDE_MENU_PERIOD = 1000;
    /**
     * The cast to long comes before the multiplication, because 1000 × 1000 × 1000 × 9 =
     * 9,000,000,000 ns (9 s) overflows int.
     */
    static final long HIDE_VIDEO_BOTTOM_DELAY = (long) HIDE_MENU_PERIOD * 1000 * 1000 * 9;
    /**
     * volatile because the UI thread writes it in showMenu and hideMenu while the timer thread
     * reads it in HideMenuTimer. A value of 0 means no hide is pending.
     */
    volatile long mScheduleHideVideoBottom = 0;
}
