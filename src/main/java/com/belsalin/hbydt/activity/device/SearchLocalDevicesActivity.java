/*
 * Lets the user filter the account's devices by typing and then open one. Each edit of the search
 * field runs onDeviceChanged. That method pools the account's devices with its disabled devices,
 * keeps those whose serial, name and channel count contain the query, and hands them to
 * DeviceAdapter. An empty result swaps the list for a no-device message. A tap on a row opens that
 * device's detail screen and closes this one, while a long press on an enabled device opens the
 * landscape video player on it. The adapter remembers which row view shows each device so
 * connection or alarm updates can refresh one row in place.
 */
package com.belsalin.hbydt.activity.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.widget.DeviceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchLocalDevicesActivity extends BaseActivity {

    /**
     * Transition name given to the root layout in initView, so a shared-element transition can
     * match this layout by name.
     */
    public static final String SHARED_ELEMENT_NAME = "TRANSITION_IMAGE";

    ListView mDeviceListView;
    DeviceAdapter mDeviceAdapter;
    static final int REQUEST_FINISH = 0;

    EditText mSearchEdit;

    TextView mNoDevice;

    InputMethodManager mManager;

    View mDeleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_local_devices);
        // Kept for onTouchEvent, which uses it to hide the soft keyboard.
        mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initView();
    }

    private void initView() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.search_local_friends_activity);
        ViewCompat.setTransitionName(layout, SHARED_ELEMENT_NAME);

        mDeviceListView = (ListView) findViewById(R.id.search_devices_list);
        mNoDevice = (TextView) findViewById(R.id.text_search_no_device);

        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);

        View menuBack = findViewById(R.id.cancel_btn);
        // This listener reads mSearchEdit only when clicked, after initView has assigned it a few
        // lines below.
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field first makes the text watcher rerun the filter with an empty
                // query, which empties the list before the screen goes back.
                mSearchEdit.setText("");
                SearchLocalDevicesActivity.this.onBackPressed();
            }
        });

        mSearchEdit = (EditText) findViewById(R.id.search_devices);

        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEdit.setText("");
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the field holds text; the current text is read
                // back from the field rather than taken from the watcher's arguments.
                String text = mSearchEdit.getText().toString();
                if (text.isEmpty()) {
                    mDeleteBtn.setVisibility(View.GONE);
                } else {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after every edit, including the clears done by the cancel and
                // clear buttons, so the list follows the field's text.
                onDeviceChanged(s.toString());
            }
        });

        mDeviceListView.setOnItemClickListener(

                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getView only ever returns DeviceView rows, so this check passes for this
                        // adapter's rows, and the device is read from the view rather than from
                        // the position.
                        if (view instanceof DeviceView) {
                            DeviceView deviceView = (DeviceView) view;
                            Device device = deviceView.getDevice();
                            if (device != null) {
                                Intent intent = new Intent(SearchLocalDevicesActivity.this, DeviceDetailActivity.class);
                                // The detail screen receives only the serial, under the "DeviceSn"
                                // key.
                                intent.putExtra("DeviceSn", device.getDeviceSn());
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                // Finishing here means leaving the detail screen does not return
                                // to these search results.
                                SearchLocalDevicesActivity.this.finish();
                            }
                        }
                    }
                }

        );

        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                       @Override
                                                       public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                                           // getItemAtPosition goes to DeviceAdapter.getItem,
                                                           // which gives null for an out-of-range position, so
                                                           // the null check covers that too; disabled devices
                                                           // are not opened.
                                                           Device device = (Device) parent.getItemAtPosition(position);
                                                           if (device != null && device.isEnabled()) {
                                                               Intent intent = new Intent(SearchLocalDevicesActivity.this, VideoLandscapeActivity.class);
                                                               // The player gets the account's device list plus a
                                                               // starting channel: the device's zero channel when
                                                               // it has one, otherwise its channel at index 0.
                                                               VideoIntent.setDevices(intent, mAccount.getMyDevices());
                                                               Channel channel = device.getZeroChannel();
                                                               if (channel != null) {
                                                                   VideoIntent.setCurrentChannel(intent, channel);
                                                               } else {
                                                                   VideoIntent.setCurrentChannel(intent, device.getChannel(0));
                                                               }
                                                               // A one-by-one grid, so the chosen channel fills the
                                                               // player.
                                                               VideoIntent.setGridSize(intent, 1, 1);
                                                               VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT);
                                                               VideoIntent.setGroupByDevice(intent, true);
                                                               startActivity(intent);
                                                               // Returning true reports the long press as handled;
                                                               // false, for a null or disabled device, leaves it
                                                               // unhandled.
                                                               return true;
                                                           }
                                                           return false;
                                                       }
                                                   }

        );
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the results from the query; called from afterTextChanged with the whole field text.
     */
    void onDeviceChanged(String contenStr) {
        List<Device> myDevices = mAccount.getMyDevices();
        // The disabled devices are appended after the account's device list, so they can be found
        // as well and come last in the results.
        myDevices.addAll(mAccount.getMyDisabledDevices());
        List<Device> devices = getDevices(contenStr, myDevices);
        // setDevices refreshes only when the list differs, so the extra notifyDataSetChanged still
        // redraws the rows when the same devices match again, re-reading their state and alarm
        // badges.
        mDeviceAdapter.setDevices(devices);
        mDeviceAdapter.notifyDataSetChanged();

        // An empty result, which every empty query produces, hides the list and shows the
        // no-device text instead.
        if (devices.isEmpty()) {
            mNoDevice.setVisibility(View.VISIBLE);
            mDeviceListView.setVisibility(View.GONE);
        } else {
            mNoDevice.setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring match over the serial, name and channel count joined with no
     * separator, keeping the input order. Example: serial "AB12", name "Cam" and 4 channels give
     * "ab12cam4", so "CAM", "12c" and "m4" all match, since a query may span field boundaries. An
     * empty query matches nothing, so the results stay empty until the user types.
     */
    List<Device> getDevices(String searchStr, List<Device> devices) {
        List<Device> newDevices = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            DeviceParam param = device.getDeviceParam();
            String targetStr = param.deviceSn + param.deviceName + param.channelCount;
            targetStr = targetStr.toLowerCase();
            searchStr = searchStr.toLowerCase();
            if (!searchStr.isEmpty() && targetStr.contains(searchStr)) {
                newDevices.add(device);
            }
        }
        return newDevices;
    }

    /**
     * Activity.onTouchEvent only sees touches that no view consumed, so pressing an empty area
     * hides the keyboard, unless it was forced open, before the normal handling continues.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null) {
                if (getCurrentFocus().getWindowToken() != null) {
                    //收起键盘
                    mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        }
        return super.onTouchEvent(ev);
    }

    /**
     * Backs the result list. mDevices holds the current matches in display order, and
     * mDeviceViewMap records the view each device was last bound to, so the state and alarm
     * callbacks can update a single visible row without rebinding the whole list.
     */
    class DeviceAdapter extends BaseAdapter {
        final List<Device> mDevices = new ArrayList<>();
        final Map<Device, View> mDeviceViewMap = new HashMap<>();

        /**
         * Compares with List.equals, element by element, and skips the refresh when nothing
         * changed; a null list clears the results.
         */
        void setDevices(List<Device> devices) {
            if (!mDevices.equals(devices)) {
                mDevices.clear();
                if (devices != null) {
                    mDevices.addAll(devices);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Every recorded view is stale once the data set changes, so the map is emptied here and
         * refilled as getView rebinds rows.
         */
        @Override
        public void notifyDataSetChanged() {
            mDeviceViewMap.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return mDevices.get(position);
            }
            return null;
        }

        /**
         * Uses the device's hash code as the row id, and 0 for a position outside the list.
         */
        @Override
        public long getItemId(int position) {
            Device device = (Device) getItem(position);
            return device != null ? device.hashCode() : 0;
        }

        /**
         * Linear search for the first row whose serial equals deviceSn, ignoring case. It returns
         * -1 when there is no match, which getItem turns into null, so callers do nothing.
         * mDeviceAdapter is the activity's field and refers to this same adapter.
         */
        int getDevicePosition(String deviceSn) {
            int position = -1;
            for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
                Device tmp = (Device) mDeviceAdapter.getItem(i);
                if (tmp != null && tmp.getDeviceSn().equalsIgnoreCase(deviceSn)) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceView deviceView;

            // A recycled DeviceView is reused; anything else is replaced by a new view.
            if (convertView != null && convertView instanceof DeviceView) {
                deviceView = (DeviceView) convertView;
            } else {
                deviceView = new DeviceView(SearchLocalDevicesActivity.this);
            }

            Device device = (Device) getItem(position);
            deviceView.setDevice(device);
            if (device != null) {
                // A recycled view can still be the map entry for the device it showed before, so
                // the callbacks below check the view's current device before changing it.
                mDeviceViewMap.put(device, deviceView);
            }

            deviceView.setBackgroundResource(R.drawable.device_background);

            // Divider lines: the first row draws mTopLine1 and every other row mTopLine2, and only
            // the last row draws mBottomLine1. With three rows, row 0 gets mTopLine1, rows 1 and 2
            // get mTopLine2, and row 2 also gets mBottomLine1.
            if (position == 0) {
                deviceView.mTopLine1.setVisibility(View.VISIBLE);
                deviceView.mTopLine2.setVisibility(View.GONE);
            } else {
                deviceView.mTopLine1.setVisibility(View.GONE);
                deviceView.mTopLine2.setVisibility(View.VISIBLE);
            }

            if (position == mDevices.size() - 1) {
                deviceView.mBottomLine1.setVisibility(View.VISIBLE);
            } else {
                deviceView.mBottomLine1.setVisibility(View.GONE);
            }

            // The added marker is hidden on every row of this screen.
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

            deviceView.updateState();
            return deviceView;
        }


        /**
         * Refreshes one row after a device's connection state changes. It finds the device by
         * serial, looks up its last bound view, and calls updateState only if that view still
         * shows the same device object.
         */
        void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {
            int position = getDevicePosition(deviceSn);
            Device device = (Device) getItem(position);
            if (device != null) {
                View view = mDeviceViewMap.get(device);
                if (view instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) view;
                    if (device == deviceView.getDevice()) {
                        deviceView.updateState();
                    }
                }
            }
        }

        /**
         * Same lookup as onDeviceConnectionStateChanged, then applies getView's badge rule using
         * the given alarmCount instead of the device's unread count.
         */
        void onDeviceAlarmChanged(String deviceSn, int alarmCount) {
            int position = getDevicePosition(deviceSn);
            Device device = (Device) getItem(position);
            if (device != null) {
                View view = mDeviceViewMap.get(device);
                if (view instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) view;
                    if (device == deviceView.getDevice()) {
                        boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
                        if (isAlarmOn) {
                            if (alarmCount > 0) {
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
