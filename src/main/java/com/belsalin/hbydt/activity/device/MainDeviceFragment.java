/*
 * Shows the account's devices, enabled ones followed by disabled ones, in a pull-to-refresh list
 * with an empty-state view, sort and add entries in the title bar, and live per-row connection and
 * alarm updates. The three broadcast receivers are built once in onCreate, registered each time
 * the fragment becomes visible and unregistered when it becomes invisible; each time it becomes
 * visible it also reloads the list from the account. The adapter keeps a map from each device to
 * the row view bound to it, so a broadcast can update just that row instead of rebinding the whole
 * list. Tapping a row opens its detail screen, long-pressing opens video, and the list header
 * opens the local device search.
 */
package com.belsalin.hbydt.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseFragment;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.DeviceView;
import com.belsalin.hbydt.widget.NoContentView;
import com.belsalin.hbydt.widget.YdtPopupWindow;
import com.belsalin.hbydt.widget.YdtTwinklingHeadView;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainDeviceFragment extends BaseFragment {
    static final String TAG = MainDeviceFragment.class.getSimpleName();

    ListView mDeviceListView;
    View mTitleSort;
    View mDeviceListHeaderView;
    View mDeviceListFooterView;
    NoContentView mNoDevice;
    TwinklingRefreshLayout mTwinklingRefreshLayout;
    DeviceAdapter mDeviceAdapter;
    /**
     * Each receiver is created once in initBroadcastReceiver, and the same instance is registered
     * and unregistered on every visibility change.
     */
    BroadcastReceiver mConnectivityReceiver = null;
    BroadcastReceiver mDeviceAlarmReceiver = null;
    BroadcastReceiver mDeviceConnectionStateReceiver = null;
    /**
     * Set the first time the fragment is shown, so the list jumps to its first device only once
     * and later shows keep the user's scroll position.
     */
    boolean mFirstScrollListView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // The receivers must exist before onUserVisibleHint registers them. Building them here
        // means the instance passed to unregister is the same one that was registered.
        initBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");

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

        // 注销广播
        try {
            getActivity().unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Alarm and connection-state broadcasts are in-process through LocalBroadcastManager,
        // while the connectivity broadcast comes from the system and so uses the Activity's
        // context.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        try {
            localBroadcastManager.unregisterReceiver(mDeviceAlarmReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            localBroadcastManager.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // 注册广播
        try {
            IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
            localBroadcastManager.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter alarmFilter = new IntentFilter("action.ydt.device_alarm_changed");
            localBroadcastManager.registerReceiver(mDeviceAlarmReceiver, alarmFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            IntentFilter networkConnectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            getActivity().registerReceiver(mConnectivityReceiver, networkConnectivityFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Broadcasts are not received while the fragment is hidden, so the list is rebuilt from
        // the account on every show to catch changes made in the meantime.
        onDeviceChanged();

        // On the first show, scrollToTop jumps without animation to the first real item, skipping
        // the header row.
        if (!mFirstScrollListView) {
            scrollToTop(false);
            mFirstScrollListView = true;
        }

        // Runs after onDeviceChanged, so this check on the count from getMyDevices decides the
        // sort entry's final visibility for this show.
        if (mAccount.getMyDevices().size() < 2) {
            mTitleSort.setVisibility(View.GONE);
        } else {
            mTitleSort.setVisibility(View.VISIBLE);
        }
    }

    void initView(View contentView) {
        View titleCenter = contentView.findViewById(R.id.title_device);
        titleCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the title scrolls smoothly back to the first device, but only when the
                // list is showing and has rows.
                if ((mDeviceListView.getVisibility() == View.VISIBLE) && (mDeviceAdapter.getCount() > 0)) {
                    scrollToTop(true);
                }
            }
        });

        mTitleSort = contentView.findViewById(R.id.title_sort);
        mTitleSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort screen opens only when the adapter has at least one row.
                if (mDeviceAdapter.getCount() > 0) {
                    Intent intent = new Intent(getActivity(), SortDeviceActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        View titleRight = contentView.findViewById(R.id.title_add);
        titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YdtPopupWindow menuWindow = new YdtPopupWindow(
                        getActivity(), mAccount);
                // 显示窗口
                menuWindow.showAsDropDown(v);
            }
        });

        mNoDevice = (NoContentView) contentView.findViewById(R.id.no_device);
        // Empty-state view: its text and image describe having no devices, and its action button
        // opens AddDeviceActivity.
        mNoDevice.mNoContentDescription.setText(R.string.device_no_device_add);
        mNoDevice.mNoContentImage.setImageResource(R.drawable.no_device);
        mNoDevice.mNoContentAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        mTwinklingRefreshLayout = (TwinklingRefreshLayout) contentView.findViewById(R.id.refresh_device_list);
        YdtTwinklingHeadView headView = new YdtTwinklingHeadView(getActivity());
        mTwinklingRefreshLayout.setHeaderView(headView);
        // Only pull-down refresh is used; load-more is disabled, so the onLoadMore override just
        // calls super.
        mTwinklingRefreshLayout.setEnableLoadmore(false);
        mTwinklingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                super.onPullingDown(refreshLayout, fraction);
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A pull asks the account to reload its devices; errorCode 0 means success. The
                // isAdded check matters because the callback can arrive after the fragment is
                // detached, and onDeviceChanged uses resources and views. finishRefreshing runs on
                // both outcomes so the header always collapses.
                mAccount.refreshMyDevice(new FinishCallback() {
                    @Override
                    public void onFinish(int errorCode, Object result) {
                        if (errorCode == 0) {
                            if (isAdded()) {
                                onDeviceChanged();
                            }
                        } else {
                            // On failure the message is built from the refresh layout's own
                            // context, which does not depend on the fragment still being attached.
                            String errorMessage = ManagerError.getErrorMessage(
                                    mTwinklingRefreshLayout.getContext(), errorCode);
                            Toast.makeText(mTwinklingRefreshLayout.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }

                        mTwinklingRefreshLayout.finishRefreshing();
                    }
                }, null);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
            }
        });

        mDeviceListView = (ListView) contentView.findViewById(R.id.device_list_view);
        mDeviceAdapter = new DeviceAdapter();

        LayoutInflater inflater = LayoutInflater.from(contentView.getContext());

        // The header, the search entry, takes list position 0, shifting every device down by one
        // position. The footer holds the device-count text that onDeviceChanged fills in.
        mDeviceListHeaderView = inflater.inflate(R.layout.item_search_listview_header, mDeviceListView, false);
        mDeviceListView.addHeaderView(mDeviceListHeaderView);

        mDeviceListFooterView = inflater.inflate(R.layout.item_listview_footer, mDeviceListView, false);
        mDeviceListView.addFooterView(mDeviceListFooterView);

        mDeviceListView.setAdapter(mDeviceAdapter);

        mDeviceListHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat ao = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(),
                        v, "TRANSITION_IMAGE");
                Intent intent = new Intent(getActivity(), SearchLocalDevicesActivity.class);
                ActivityCompat.startActivity(getActivity(), intent, ao.toBundle());
            }
        });

        // When a row scrolls off screen, its map entry is removed and the view's device is
        // cleared. Later broadcasts for that device then find no view, and cannot touch a view
        // that will be reused for another device.
        mDeviceListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) view;
                    Device device = deviceView.getDevice();
                    mDeviceAdapter.mDeviceViewMap.remove(device);
                    deviceView.setDevice(null);
                }
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is read from the row view, not from the position. The header and
                // footer are not DeviceViews, so clicks on them are ignored.
                if (view instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) view;
                    Device device = deviceView.getDevice();
                    if (device != null) {
                        Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                        intent.putExtra("DeviceSn", device.getDeviceSn());
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }
        });

        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView.getItemAtPosition accounts for the header, so position 1 maps to the
                // first device, and header or footer positions give null. Returning false for null
                // or disabled devices leaves the long press unconsumed.
                Device device = (Device) parent.getItemAtPosition(position);
                if ((device != null) && device.isEnabled()) {
                    Intent intent = new Intent(getActivity(), VideoLandscapeActivity.class);
                    // The whole getMyDevices list is passed along with the chosen channel: the
                    // zero channel if the device has one, otherwise channel 0, shown in a 1x1
                    // grid.
                    VideoIntent.setDevices(intent, mAccount.getMyDevices());

                    Channel channel = device.getZeroChannel();
                    if (channel != null) {
                        VideoIntent.setCurrentChannel(intent, channel);
                    } else {
                        VideoIntent.setCurrentChannel(intent, device.getChannel(0));
                    }

                    VideoIntent.setGridSize(intent, 1, 1);
                    VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT);
                    VideoIntent.setGroupByDevice(intent, true);

                    startActivity(intent);

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    void initBroadcastReceiver() {
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each receiver ignores broadcasts once the fragment is no longer added, because
                // its handling touches views and resources.
                if (!isAdded())
                    return;

                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no network, so the flag stays
                // false. The list reloads only when a network is connected; losing connectivity
                // leaves it unchanged.
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                boolean noConnectivity = false;
                if (netInfo != null) {
                    noConnectivity = netInfo.isConnected();
                }

                Log.i(TAG, "接收android.net.conn.CONNECTIVITY_CHANGE广播，connected=" + noConnectivity);

                if (noConnectivity) {
                    onDeviceChanged();
                }
            }
        };

        mDeviceAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isAdded())
                    return;

                String deviceSn = intent.getStringExtra("extra_device_sn");
                // A missing unread count defaults to 0, which hides the row's badge if this
                // device's row is on screen.
                int unreadCount = intent.getIntExtra("extra_unread_count", 0);
                Log.i(TAG, "接收action.ydt.device_alarm_changed广播, sn=" + deviceSn
                        + ", unreadCount=" + unreadCount);

                mDeviceAdapter.onDeviceAlarmChanged(deviceSn, unreadCount);
            }
        };

        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isAdded())
                    return;

                String deviceSn = intent.getStringExtra("extra_device_sn");
                int connectionState = intent.getIntExtra("extra_connection_state", 0);
                // The state and the channel flag are handed to the adapter, which redraws the row
                // by calling updateState on the bound view.
                boolean channelChanged = intent.getBooleanExtra("extra_channel_changed", false);

                mDeviceAdapter.onDeviceConnectionStateChanged(deviceSn, connectionState, channelChanged);
            }
        };
    }

    void onDeviceChanged() {
        List<Device> devices = mAccount.getMyDevices();
        // Disabled devices are appended after the enabled ones, so they sit at the end of the
        // list. For example, 3 enabled and 1 disabled give 4 rows, the footer shows 4, and the
        // sort entry is shown.
        devices.addAll(mAccount.getMyDisabledDevices());
        mDeviceAdapter.setDevices(devices);
        // notifyDataSetChanged runs even when setDevices found an equal list and skipped it, so
        // rows are always rebound here.
        mDeviceAdapter.notifyDataSetChanged();

        if (devices.isEmpty()) {
            mNoDevice.setVisibility(View.VISIBLE);
            mTwinklingRefreshLayout.setVisibility(View.GONE);
            mTitleSort.setVisibility(View.GONE);
        } else {
            mNoDevice.setVisibility(View.GONE);
            mTwinklingRefreshLayout.setVisibility(View.VISIBLE);

            TextView count = (TextView) mDeviceListFooterView.findViewById(R.id.count);
            // The footer count comes from the combined list, formatted through the
            // device_devices_num string.
            count.setText(String.format(getResources().getString(R.string.device_devices_num), devices.size()));

            if (devices.size() > 1) {
                mTitleSort.setVisibility(View.VISIBLE);
            } else {
                mTitleSort.setVisibility(View.GONE);
            }
        }
    }

    void scrollToTop(boolean smooth) {
        // Walks adapter positions until the first non-null item. With the header at 0, i=0 gives
        // null and i=1 is the first device. With no devices the loop ends without scrolling.
        for (int i = 0; i < mDeviceListView.getCount(); i++) {
            Object item = mDeviceListView.getItemAtPosition(i);
            if (item == null) {
                continue;
            } else {
                if (smooth) {
                    mDeviceListView.smoothScrollToPositionFromTop(i, 0);
                } else {
                    mDeviceListView.setSelection(i);
                }
                break;
            }
        }
    }

    class DeviceAdapter extends BaseAdapter {
        /**
         * mDevices is the adapter's own copy of the list. mDeviceViewMap maps each device to the
         * row currently showing it; lookups depend on Device's equals and hashCode.
         */
        final List<Device> mDevices = new ArrayList<>();
        final Map<Device, View> mDeviceViewMap = new HashMap<>();

        void setDevices(List<Device> devices) {
            // List.equals compares elements in order, so an unchanged list skips the clear and
            // rebind. A null list clears the adapter.
            if (!mDevices.equals(devices)) {
                mDevices.clear();
                if (devices != null) {
                    mDevices.addAll(devices);
                }

                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The map is cleared before every rebind because getView re-adds an entry for each
            // visible row. Old entries could point at views that now show another device.
            mDeviceViewMap.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows while the fragment is detached. Then getItem returns null for
            // every position and getDevicePosition returns -1, so broadcast updates do nothing.
            return isAdded() ? mDevices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position, such as the -1 from a failed lookup, returns null instead
            // of throwing.
            return (position < 0) || (position >= getCount()) ? null : mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            Device device = (Device) getItem(position);
            // The row id is the device's hashCode, or 0 when the position holds no device.
            return (device != null) ? device.hashCode() : 0;
        }

        int getDevicePosition(String deviceSn) {
            // Serial numbers are matched ignoring case, and the first match wins. For example,
            // "ab12" finds a device whose serial is "AB12".
            for (int position = 0; position < getCount(); position++) {
                Device device = (Device) getItem(position);
                if ((device != null) && device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                    return position;
                }
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceView deviceView;
            // A recycled view is reused only if it is a DeviceView; anything else gets a fresh
            // row.
            if ((convertView == null) || !(convertView instanceof DeviceView)) {
                deviceView = new DeviceView(getActivity());
            } else {
                deviceView = (DeviceView) convertView;
            }

            Device device = (Device) getItem(position);
            deviceView.setDevice(device);
            if (device != null) {
                // The mapping is recorded so broadcasts can reach this row. The recycler listener
                // removes it when the row leaves the screen.
                mDeviceViewMap.put(device, deviceView);
            }

            deviceView.setBackgroundResource(R.drawable.device_background);

            // The first row shows the top line style used only at the top. The bottom line shows
            // only on the last device row, checked against mDevices.size() rather than getCount().
            if (position == 0) {
                deviceView.mTopLine1.setVisibility(View.VISIBLE);
                deviceView.mTopLine2.setVisibility(View.GONE);
            } else {
                deviceView.mTopLine1.setVisibility(View.GONE);
                deviceView.mTopLine2.setVisibility(View.VISIBLE);
            }

            if (position == (mDevices.size() - 1)) {
                deviceView.mBottomLine1.setVisibility(View.VISIBLE);
            } else {
                deviceView.mBottomLine1.setVisibility(View.GONE);
            }

            deviceView.mAlreadyAdded.setVisibility(View.GONE);

            // The red badge shows only when alarms are enabled in the account config and the
            // device has unread alarms.
            boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
            if (isAlarmOn) {
                int alarmCount = device.getAlarm().getUnreadCount();
                if (alarmCount > 0) {
                    deviceView.mRedOval.setVisibility(View.VISIBLE);
                } else {
                    deviceView.mRedOval.setVisibility(View.GONE);
                }
            } else {
                deviceView.mRedOval.setVisibility(View.GONE);
            }

            // updateState refreshes the row's display from its bound device, the same call the
            // connection-state broadcast uses.
            deviceView.updateState();

            return deviceView;
        }

        /**
         * Only the row bound to this same device instance (reference equality) is refreshed. A row
         * that has been rebound to another device is left alone.
         */
        void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
            if (!isAdded()) {
                return;
            }

            int position = getDevicePosition(deviceSn);
            Device device = (Device) getItem(position);
            if (device != null) {
                View v = mDeviceViewMap.get(device);
                if (v instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) v;
                    if (device == deviceView.getDevice()) {
                        deviceView.updateState();
                    }
                }
            }
        }

        void onDeviceAlarmChanged(String deviceSn, int unreadCount) {
            if (!isAdded()) {
                return;
            }

            int position = getDevicePosition(deviceSn);
            Device device = (Device) getItem(position);
            if (device != null) {
                View v = mDeviceViewMap.get(device);
                if (v instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) v;
                    if (device == deviceView.getDevice()) {
                        // Unlike getView, the badge here uses the unread count carried by the
                        // broadcast, not the count from the device's alarm object. The alarm
                        // switch in the config still overrides it.
                        boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
                        if (isAlarmOn) {
                            if (unreadCount > 0) {
                                deviceView.mRedOval.setVisibility(View.VISIBLE);
                            } else {
                                deviceView.mRedOval.setVisibility(View.GONE);
                            }
                        } else {
                            deviceView.mRedOval.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
