/*
 * Shows the user's devices as an expandable list, with one group per device and that device's
 * video channels as children, each child a 16:9 live or last-picture preview. The fragment builds
 * a VideoIntent from the account's devices whenever it becomes visible or a pull-to-refresh
 * succeeds, hands its device-channel list to the inner adapter, and can scroll to a chosen
 * channel. While visible it keeps the screen on and listens for local alarm and connection
 * broadcasts, which the adapter turns into targeted row refreshes. It also watches the sensor
 * orientation, so turning to landscape opens the full-screen player on the channel at the top of
 * the list. Hiding the fragment undoes all of this and calls stopAll on every listed device. The
 * adapter keeps two maps from device and channel to their current row view; these are cleared on
 * each data change and pruned as rows are recycled.
 */
package com.belsalin.hbydt.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.device.DeviceDetailActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.hbydt.widget.ChildVideoView;
import com.belsalin.hbydt.widget.GroupDeviceView;
import com.belsalin.hbydt.widget.SingleVideoView;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainVideoListViewFragment extends BaseFragment {

    final static String TAG = MainVideoListViewFragment.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
     * must stay distinct.
     */
    final static int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 30;
    final static int REQUEST_DEVICE_DETAIL_ACTIVITY = 32;
    final static int REQUEST_SEARCH_LOCAL_DEVICE_ACTIVITY = 33;
    /**
     * Width-to-height ratio of preview rows: a row 1080 px wide gets 1080 / 1.777… = 607 px of
     * height.
     */
    final static float DEFAULT_VIDEO_SCALE = 16.0f / 9.0f;

    /**
     * Set after the first visible pass, so the list jumps to its first item only once and not
     * every time the fragment is shown again.
     */
    boolean mFirstScrollListView = false;

    View mVideoListHeaderView;
    View mVideoListFooterView;
    ExpandableListView mVideoListView;
    VideoListAdapter mVideoListAdapter;

    /**
     * Created in onCreate and enabled or disabled in the visibility hints, which dereference it
     * without a null check.
     */
    ScreenOrientation mScreenOrientation = null;
    /**
     * Both receivers are built once in initBroadcastReceiver and are registered only while the
     * fragment is visible.
     */
    BroadcastReceiver mDeviceConnectionStateReceiver = null;
    BroadcastReceiver mDeviceAlarmReceiver = null;
    TwinklingRefreshLayout mTwinklingRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Builds the orientation watcher and both receivers before any view exists, so they are
        // ready when the visibility hints use them.
        initBroadcastReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_video_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        // initView creates the adapter, and the visibility hints and both receivers call into it,
        // so they depend on this having run.
        initView(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onUserInvisibleHint() {
        super.onUserInvisibleHint();
        Log.i(TAG, "onUserInvisibleHint");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Each unregister has its own try, so an exception for one receiver does not skip the
        // other receiver or the rest of the teardown.
        try {
            lbm.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mDeviceAlarmReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mScreenOrientation.disable();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Calls stopAll on each listed device, so previews do not keep running while the fragment
        // is hidden.
        mVideoListAdapter.onPause();
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint");
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mScreenOrientation.enable();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        try {
            IntentFilter deviceAlarmFilter = new IntentFilter("action.ydt.device_alarm_changed");
            lbm.registerReceiver(mDeviceAlarmReceiver, deviceAlarmFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
            lbm.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reloads from the account's current devices each time the fragment is shown;
        // setDeviceChannels does nothing when the new list equals the one already held.
        initVideo(generateDefaultVideoIntent());
        // Forces a rebind of every visible row even when the list was unchanged, and getChildView
        // restarts each preview during that rebind.
        mVideoListAdapter.onResume();
        // 修改标题文字
        MainVideoFragment parent = (MainVideoFragment) getParentFragment();
        // The cast throws if the parent is another fragment type; the null check only covers a
        // fragment that has no parent.
        if (parent != null) {
            parent.setTitleText(getString(R.string.video_ydt), null);
        }

        // ListView滚到到顶部
        if (!mFirstScrollListView) {
            // Jumps without animation on the first show only; later shows keep the user's scroll
            // position.
            scrollToTop(false);
            mFirstScrollListView = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode);
        switch (requestCode) {
            case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
                if (Activity.RESULT_OK == resultCode) {
                    VideoIntent videoIntent = VideoIntent.from(data);
                    initVideo(videoIntent);
                }
                break;
            case REQUEST_DEVICE_DETAIL_ACTIVITY:
                break;
            case REQUEST_SEARCH_LOCAL_DEVICE_ACTIVITY:
                if (Activity.RESULT_OK == resultCode) {
                    VideoIntent videoIntent = VideoIntent.from(data);
                    initVideo(videoIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only builds the listeners here; none of them acts until onUserVisibleHint enables or
     * registers it.
     */
    void initBroadcastReceiver() {

        mScreenOrientation = new ScreenOrientation(getActivity());
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Sensor callbacks can arrive after the fragment is detached, when getActivity
                // would return null, so they are dropped then.
                if (isAdded()) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Landscape opens the player only while MainActivity.getTokenState() returns
                    // true; portrait and other readings are ignored.
                    if (mainActivity.getTokenState()) {
                        switch (screenOrientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                if (isAdded()) {
                                    onScreenOrientationLandscape();
                                }
                                break;
                        }
                    }
                }
            }
        });

        mDeviceAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdded()) {
                    // Missing extras give a null serial and a count of 0. With a null serial,
                    // equalsIgnoreCase in getGroupPosition never matches, so no row is touched.
                    String deviceSn = intent.getStringExtra("extra_device_sn");
                    int unreadCount = intent.getIntExtra("extra_unread_count", 0);
                    Log.i(TAG, "接收action.ydt.device_alarm_changed广播, sn=" + deviceSn + ", unreadCount=" + unreadCount);
                    mVideoListAdapter.onDeviceAlarmChanged(deviceSn, unreadCount);
                }
            }
        };
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdded()) {
                    String deviceSn = intent.getStringExtra("extra_device_sn");
                    int connectionState = intent.getIntExtra("extra_connection_state", 0);
                    // Defaults to false, so a broadcast without this extra refreshes only the rows
                    // already on screen instead of reloading the whole list.
                    boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);
                    mVideoListAdapter.onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged);
                }
            }
        };
    }

    void initView(View contentView) {

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) contentView.findViewById(R.id.refresh_video_list);

        YdtTwinklingHeadView ydtTwinklingHeadView=new YdtTwinklingHeadView(getActivity());
        mTwinklingRefreshLayout.setHeaderView(ydtTwinklingHeadView);
        // Load-more is switched off, so pull-down refresh is the only gesture that triggers a
        // reload.
        mTwinklingRefreshLayout.setEnableLoadmore(false);

        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Asks the inherited account to refresh its device list; the callback decides what
                // happens once the request finishes.
                mAccount.refreshMyDevice(new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        Activity activity = getActivity();
                        // If the fragment has been detached by the time the callback runs, only
                        // the spinner is stopped, because the other branches need a live activity.
                        if (activity == null) {
                            mTwinklingRefreshLayout.finishRefreshing();
                        } else {
                            // An error of 0 means success, and the list is rebuilt from the
                            // refreshed devices. Any other code is shown as a long toast through
                            // ManagerError. The spinner is stopped in both cases.
                            if (error == 0) {
                                initVideo(generateDefaultVideoIntent());
                            } else {
                                String errorMessage = ManagerError.getErrorMessage(mTwinklingRefreshLayout.getContext(), error);
                                Toast.makeText(mTwinklingRefreshLayout.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                            mTwinklingRefreshLayout.finishRefreshing();
                        }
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

        mVideoListView = (ExpandableListView) contentView.findViewById(R.id.video_list_view);
        LayoutInflater inflater = LayoutInflater.from(contentView.getContext());
        mVideoListHeaderView = inflater.inflate(R.layout.video_list_header_layout, mVideoListView, false);
        // The header row opens local search. Because it holds no data item, it occupies flat
        // position 0 with a null item, which scrollToTop skips.
        mVideoListView.addHeaderView(mVideoListHeaderView);
        mVideoListHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchLocalVideosActivity.class);
                startActivityForResult(intent, REQUEST_SEARCH_LOCAL_DEVICE_ACTIVITY);
            }
        });
        mVideoListFooterView = inflater.inflate(R.layout.item_listview_footer, mVideoListView, false);
        // The footer shows the device count written by setDeviceChannels, which looks up its count
        // view, so the footer must exist before the adapter receives data.
        mVideoListView.addFooterView(mVideoListFooterView);
        mVideoListAdapter = new VideoListAdapter();
        // Header and footer are added before setAdapter, as ListView requires on older Android
        // releases.
        mVideoListView.setAdapter(mVideoListAdapter);

        // When a row is recycled, its map entry is removed and its device or channel is unbound,
        // so a broadcast handler never updates a row that now shows something else.
        mVideoListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof GroupDeviceView) {
                    GroupDeviceView groupView = (GroupDeviceView) view;
                    Device device = groupView.getDevice();
                    if (device != null) {
                        mVideoListAdapter.mDeviceViewMap.remove(device);
                    }
                    groupView.setDevice(null);
                } else if (view instanceof ChildVideoView) {
                    ChildVideoView childView = (ChildVideoView) view;
                    Channel channel = childView.mVideoView.getChannel();
                    if (channel != null) {
                        mVideoListAdapter.mChannelViewMap.remove(channel);
                    }
                    childView.mVideoView.setChannel(null);
                }
            }
        });
    }

    void onScreenOrientationLandscape() {
        // Opens the landscape player with the whole device-channel list and the channel shown at
        // the top of the screen, using the same grid, flag and grouping as a tap on a row. If the
        // top flat position is the header row, the packed type is neither group nor child, so no
        // current channel is set.
        Intent intent = new Intent(getActivity(), VideoLandscapeActivity.class);
        VideoIntent.setDeviceChannels(intent, mVideoListAdapter.mDeviceChannels);

        // 获取当前channel
        int flatPos = mVideoListView.getFirstVisiblePosition();
        long packedPos = mVideoListView.getExpandableListPosition(flatPos);
        int packedType = ExpandableListView.getPackedPositionType(packedPos);
        switch (packedType) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP: {
                int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
                // A group header at the top selects that group's first child; getChild returns
                // null if the group has no children.
                Channel channel = (Channel) mVideoListAdapter.getChild(groupPos, 0);
                VideoIntent.setCurrentChannel(intent, channel);
            }
            break;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD: {
                int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
                int childPos = ExpandableListView.getPackedPositionChild(packedPos);

                Channel channel = (Channel) mVideoListAdapter.getChild(groupPos, childPos);
                VideoIntent.setCurrentChannel(intent, channel);
            }
            break;
            default:
                break;
        }

        // A 1×1 grid shows a single channel; these three settings match the ones used in
        // getChildView's click handler.
        VideoIntent.setGridSize(intent, 1, 1);
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT);
        VideoIntent.setGroupByDevice(intent, true);
        startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
    }

    /**
     * Replaces the adapter's list and, when the intent names a current channel, scrolls smoothly
     * to that channel. Example: the device is group 2 and channel index 3 is its second child, so
     * packed (2,1) is converted to a flat position and scrolled to. An index that is not found
     * (-1), or a group that shows only its zero channel, is clamped to child 0. A device that is
     * not in the list gives group -1 and no scroll. Exceptions, for instance when getParentDevice
     * returns null, are printed instead of propagated.
     */
    void initVideo(VideoIntent videoIntent) {
        if (videoIntent != null) {
            List<DeviceChannel> deviceChannels = videoIntent.getDeviceChannels();
            mVideoListAdapter.setDeviceChannels(deviceChannels);
            Channel currentChannel = videoIntent.getCurrentChannel();
            if (currentChannel != null) {
                try {
                    Device currentDevice = currentChannel.getParentDevice();
                    int groupPos = mVideoListAdapter.getGroupPosition(currentDevice.getDeviceSn());
                    int childPos = Math.max(mVideoListAdapter.getChildPosition(groupPos, currentChannel.getIndex()), 0);
                    if (groupPos >= 0) {
                        long packedPos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
                        int flatPos = mVideoListView.getFlatListPosition(packedPos);
                        mVideoListView.smoothScrollToPosition(flatPos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps the account's device list in a throwaway Intent, so the default list goes through the
     * same VideoIntent parsing as activity results.
     */
    VideoIntent generateDefaultVideoIntent() {
        Intent intent = new Intent();

        VideoIntent.setDevices(intent, mAccount.getMyDevices());
        return VideoIntent.from(intent);
    }

    /**
     * Public entry used when the main title is tapped; it scrolls with animation.
     */
    public void onClickMainTitle() {
        scrollToTop(true);
    }

    /**
     * Walks flat positions until it finds the first non-null item, skipping the header row. With
     * the header at 0 and the first group at 1, it scrolls to 1. If only the header and footer
     * exist, both null, the loop ends without scrolling.
     */
    void scrollToTop(boolean smooth) {
        for (int i = 0; i < mVideoListView.getCount(); i++) {
            Object item = mVideoListView.getItemAtPosition(i);
            if (item == null) {
                continue;
            }

            if (smooth) {
                mVideoListView.smoothScrollToPositionFromTop(i, 0);
            } else {
                mVideoListView.setSelection(i);
            }
            break;
        }
    }


    /**
     * Groups are the DeviceChannel entries in mDeviceChannels, and children are each entry's
     * channels, or only the zero channel when one exists. Every count is 0 while the fragment is
     * not added.
     */
    class VideoListAdapter extends BaseExpandableListAdapter {

        final List<DeviceChannel> mDeviceChannels = new ArrayList<DeviceChannel>();
        /**
         * The row view currently bound to each device or channel. Entries are added in
         * getGroupView and getChildView, removed by notifyDataSetChanged and the recycler
         * listener, and read by the broadcast handlers.
         */
        final Map<Device, View> mDeviceViewMap = new HashMap<Device, View>();
        final Map<Channel, View> mChannelViewMap = new HashMap<Channel, View>();

        /**
         * Compares contents with List.equals, so an equal list leaves the rows untouched. A null
         * argument never equals the held list, so it always clears the list and redraws. The
         * footer shows the number of groups.
         */
        void setDeviceChannels(List<DeviceChannel> deviceChannels) {
            if (!mDeviceChannels.equals(deviceChannels)) {
                mDeviceChannels.clear();
                if (deviceChannels != null) {
                    mDeviceChannels.addAll(deviceChannels);
                }
                TextView count = (TextView) mVideoListFooterView.findViewById(R.id.count);
                count.setText(String.format(getResources().getString(R.string.device_devices_num), mDeviceChannels.size()));
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The maps are emptied before the redraw because every visible row is rebound and
            // registers itself again; entries left behind could point at rows that now show other
            // items.
            mDeviceViewMap.clear();
            mChannelViewMap.clear();
            super.notifyDataSetChanged();
        }

        /**
         * Linear search by channel index, not by position; it returns -1 when no child has that
         * index or the group does not exist.
         */
        int getChildPosition(int groupPosition, int channelIndex) {
            int childPosition = -1;
            final int childrenCount = getChildrenCount(groupPosition);
            for (int i = 0; i < childrenCount; i++) {
                Channel channel = (Channel) getChild(groupPosition, i);
                if (channel != null && channel.getIndex() == channelIndex) {
                    childPosition = i;
                    break;
                }
            }
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 while detached, so no group is bound while the fragment is off its
            // activity.
            if (!isAdded()) {
                return 0;
            }
            int childrenCount = 0;
            final DeviceChannel dc = (DeviceChannel) getGroup(groupPosition);
            if (dc != null && dc.device != null) {
                // 返回存在的通道数量，有零通道时只显示零通道
                List<Channel> channels = dc.getChannels(true);
                for (Channel channel : channels) {
                    if (channel.isZeroChannel()) {
                        return 1;
                    }
                }
                childrenCount = channels.size();
            }
            return childrenCount;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Bounded by getChildrenCount, so with a zero channel only position 0 is valid and it
            // returns that zero channel, matching the count of 1.
            if (childPosition >= 0 && childPosition < getChildrenCount(groupPosition)) {
                DeviceChannel dc = (DeviceChannel) getGroup(groupPosition);
                if (dc != null) {
                    List<Channel> channels = dc.getChannels(true);
                    // 有零通道时只返回零通道
                    for (Channel channel : channels) {
                        if (channel.isZeroChannel()) {
                            return channel;
                        }
                    }
                    if (childPosition < channels.size()) {
                        return channels.get(childPosition);
                    }
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Channel channel = (Channel) getChild(groupPosition, childPosition);
            // Ids come from hashCode and fall back to 0 when no child exists; hasStableIds reports
            // these as stable.
            return channel != null ? channel.hashCode() : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildVideoView childView = null;
            if (convertView != null && convertView instanceof ChildVideoView) {
                childView = (ChildVideoView) convertView;
            } else {
                childView = new ChildVideoView(getActivity());
            }
            // Example: a parent 1080 px wide with 24 px of padding on each side leaves 1032 px,
            // and 1032 / 1.777… gives 580 px. Before layout the width can be 0, giving a height of
            // 0, but the height is compared on every bind and corrected on the next one.
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int height = (int) (width / DEFAULT_VIDEO_SCALE);
            ViewGroup.LayoutParams params = childView.getLayoutParams();
            if(params!=null){
                if(params.height != height) {
                    params.height=height;
                    childView.setLayoutParams(params);
                }
            }else {
                // A row without layout params gets AbsListView.LayoutParams, the type a ListView
                // expects for its children.
                params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                childView.setLayoutParams(params);
            }


            // Hides the spacer under a group's last child, so no gap appears before the next
            // device header.
            if (isLastChild) {
                childView.mBottomMargin.setVisibility(View.GONE);
            } else {
                childView.mBottomMargin.setVisibility(View.VISIBLE);
            }

            final Channel channel = (Channel) getChild(groupPosition, childPosition);
            childView.mVideoView.setChannel(channel);

            if (channel != null) {
                // Registers the row so the connection-state handler can restart this channel's
                // preview; the recycler listener removes the entry again.
                mChannelViewMap.put(channel, childView);
            }

            // A new listener on each bind captures this row's channel, so a recycled row never
            // opens the channel it showed before.
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != null) {

                        Intent intent = new Intent(v.getContext(), VideoLandscapeActivity.class);
                        VideoIntent.setDeviceChannels(intent, mDeviceChannels);

                        VideoIntent.setCurrentChannel(intent, channel);
                        VideoIntent.setGridSize(intent, 1, 1);
                        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT);
                        VideoIntent.setGroupByDevice(intent, true);
                        startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
                    }
                }
            });

            // 预览
            startPreviewVideo(childView.mVideoView);

            return childView;
        }

        @Override
        public int getGroupCount() {
            // Returning 0 while detached makes getGroup return null for every position, so every
            // lookup behaves as if the list were empty.
            return !isAdded() ? 0 : mDeviceChannels.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition >= 0 && groupPosition < getGroupCount()) {
                return mDeviceChannels.get(groupPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            DeviceChannel dc = (DeviceChannel) getGroup(groupPosition);
            return dc != null ? dc.hashCode() : 0;
        }

        /**
         * Matches serials case-insensitively and returns -1 when none match; getGroup turns -1
         * into null, so the callers skip the update.
         */
        int getGroupPosition(String deviceSn) {
            int groupPosition = -1;
            final int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                DeviceChannel dc = (DeviceChannel) getGroup(i);
                if (dc != null && dc.device != null && dc.device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                    groupPosition = i;
                    break;
                }
            }
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupDeviceView groupView = null;
            if (convertView != null && convertView instanceof GroupDeviceView) {
                groupView = (GroupDeviceView) convertView;
            } else {
                groupView = new GroupDeviceView(getActivity());
            }

            final DeviceChannel dc = (DeviceChannel) getGroup(groupPosition);
            groupView.setDevice(dc.device);

            if (dc.device != null) {
                mDeviceViewMap.put(dc.device, groupView);
            }
            groupView.updateState();

            if (!isExpanded && getChildrenCount(groupPosition) > 0) {
                mVideoListView.expandGroup(groupPosition);
            }

            // A header tap opens device details with the serial under "DeviceSn" and a slide-in
            // transition; the result is ignored in onActivityResult.
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (dc != null && dc.device != null) {
                        Intent intent = new Intent(view.getContext(), DeviceDetailActivity.class);
                        intent.putExtra("DeviceSn", dc.device.getDeviceSn());
                        startActivityForResult(intent, REQUEST_DEVICE_DETAIL_ACTIVITY);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                    }
                }
            });

            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; taps go to each row's own click listener.
            return false;
        }

        /**
         * With auto-play enabled in the account config, it mutes the channel first, then starts a
         * VIDEO_TYPE_SPEED stream. Otherwise it stops the loading animation, clears the message
         * and shows the last picture. A null view is ignored.
         */
        void startPreviewVideo(SingleVideoView videoView) {

            if (videoView != null) {
                if (mAccount.getConfig().getEnableVideoListAutoPlay()) {
                    // 自动播放前关闭声音
                    Channel channel = videoView.getChannel();
                    if (channel != null) {
                        channel.setSound(false);
                    }
                    videoView.startVideo(0L, Channel.VIDEO_TYPE_SPEED);
                } else {
                    videoView.showLoadingAnimation(false);
                    videoView.setMessage("");
                    videoView.showLastPicture(true);
                }
            }
        }

        /**
         * With channelChanged set, it does a full reload, because child counts may differ.
         * Otherwise it expands the group if needed, refreshes the header's state and restarts the
         * preview on each child row that is currently bound. An unknown serial does nothing.
         */
        void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {

            // 更新GroupDeviceView的视图
            int groupPosition = getGroupPosition(deviceSn);
            final DeviceChannel dc = (DeviceChannel) getGroup(groupPosition);
            if (dc != null && dc.device != null) {
                if (channelChanged) {
                    // 设备通道改变时展开所有group
                    notifyDataSetChanged();
                } else {
                    final int childCount = getChildrenCount(groupPosition);
                    if (!mVideoListView.isGroupExpanded(groupPosition) && childCount > 0) {
                        mVideoListView.expandGroup(groupPosition);
                    }
                    {
                        View g = mDeviceViewMap.get(dc.device);
                        if (g instanceof GroupDeviceView) {
                            GroupDeviceView groupView = (GroupDeviceView) g;
                            // The identity check confirms the mapped row still shows this exact
                            // device object before it is refreshed.
                            if (groupView.getDevice() == dc.device) {
                                groupView.updateState();
                                Log.i(TAG, "更新" + dc.device + "视图");
                            }
                        }
                    }
                    // 更新ChildVideoView视图
                    for (int childPosition = 0; childPosition < childCount; childPosition++) {
                        Channel channel = (Channel) getChild(groupPosition, childPosition);
                        // Channels with no mapped row are off screen and are skipped; their
                        // preview starts when they are next bound.
                        View c = mChannelViewMap.get(channel);
                        if (channel != null && c instanceof ChildVideoView) {
                            ChildVideoView childView = (ChildVideoView) c;
                            SingleVideoView videoView = childView.mVideoView;
                            startPreviewVideo(videoView);
                            Log.i(TAG, "更新" + channel + "视图");
                        }
                    }
                }
            }
        }

        /**
         * An alarm change refreshes only the device's header row through updateState; the channel
         * rows are left alone.
         */
        void onDeviceAlarmChanged(String deviceSn, int unreadCount) {
            int groupPos = getGroupPosition(deviceSn);
            final DeviceChannel dc = (DeviceChannel) getGroup(groupPos);
            if (dc != null && dc.device != null) {
                // 更新GroupDeviceView的视图
                View v = mDeviceViewMap.get(dc.device);
                if (v instanceof GroupDeviceView) {
                    GroupDeviceView groupView = (GroupDeviceView) v;
                    if (groupView.getDevice() == dc.device) {
                        groupView.updateState();
                        Log.i(TAG, "更新" + dc.device + "视图");
                    }
                }
            }
        }

        /**
         * Calls stopAll on every device in the list, not just the ones on screen.
         */
        void onPause() {
            for (DeviceChannel dc : mDeviceChannels) {
                dc.device.stopAll();
            }
        }

        // 播放刷新
        void onResume() {
            // Rebinds every visible row, and getChildView restarts each preview while doing so.
            notifyDataSetChanged();
        }
    }

}
