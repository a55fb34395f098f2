/*
 * Shows a search screen that filters the account's own devices as the user types and lists the
 * matches with a thumbnail and a status line. Each text change runs onDeviceChanged, which filters
 * mAccount.getMyDevices() through getDevices, wraps each match in a DeviceChannel and hands the
 * list to the inner DeviceAdapter. The adapter binds rows in getView and records which row view
 * shows which Device, so that later connection or alarm updates can reach that view directly.
 * Tapping a row returns the whole filtered list and a starting channel to the caller through a
 * result Intent built with VideoIntent. Tapping a row's detail view opens DeviceDetailActivity
 * instead.
 */
package com.belsalin.hbydt.activity.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.activity.device.DeviceDetailActivity;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceChannel;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.DeviceView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchLocalVideosActivity extends BaseActivity {

    /**
     * Width-to-height ratio for row thumbnails, so height is width divided by about 1.78.
     */
    static final float DEFAULT_VIDEO_RATIO = 16.0f / 9.0f;

    /**
     * Transition name given to the root layout, so a caller can run a shared-element transition
     * into this screen.
     */
    public static final String SHARED_ELEMENT_NAME = "TRANSITION_IMAGE";

    ListView mDeviceListView;
    TextView mNoDevice;
    /**
     * The only adapter instance; getDevicePosition reads this field, so it must stay the adapter
     * set on the list.
     */
    DeviceAdapter mDeviceAdapter;
    EditText mSearchEdit;
    View mDeleteBtn;

    /**
     * Fetched in onCreate before any touch can reach onTouchEvent, which uses it to hide the
     * keyboard.
     */
    InputMethodManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_local_devices);
        mManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initView();
    }

    private void initView() {
        LinearLayout layout=(LinearLayout)this.findViewById(R.id.search_local_friends_activity);

        // The name must match the one the calling screen uses for the shared-element transition.
        ViewCompat.setTransitionName(layout, SHARED_ELEMENT_NAME);

        mDeviceListView = (ListView) findViewById(R.id.search_devices_list);
        mNoDevice=(TextView)findViewById(R.id.text_search_no_device);
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);

        View menuBack = findViewById(R.id.cancel_btn);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text first fires afterTextChanged, which empties the result list
                // before the screen closes.
                mSearchEdit.setText("");
                onBackPressed();
            }
        });

        mSearchEdit=(EditText)findViewById(R.id.search_devices);
        mDeleteBtn=findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers the watcher, which hides this button and refilters
                // with an empty keyword, giving an empty list.
                mSearchEdit.setText("");
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Reads the field rather than s; the delete button is shown only while there is
               // text to delete.
               String contenStr= mSearchEdit.getText().toString();
                if (contenStr.isEmpty()) {
                    mDeleteBtn.setVisibility(View.GONE);
                } else {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit, so each keystroke rebuilds the whole result list.
                onDeviceChanged(s.toString());
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are not DeviceView instances, or have no device bound, do nothing on
                // tap.
                if(view instanceof DeviceView){
                    DeviceView deviceView=(DeviceView)view;
                    Device device=deviceView.getDevice();
                    if(device==null){
                        return;
                    }
                    Intent intent=new Intent(SearchLocalVideosActivity.this,DeviceDetailActivity.class);
                    intent.putExtra("DeviceSn", device.getDeviceSn());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // Finishing here means going back from the detail screen skips this search
                    // screen.
                    finish();
                }
            }
        });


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
     * Rebuilds the adapter contents from the keyword and swaps the list for the "no device" text
     * when nothing matches. An empty keyword always gives an empty list, so that text shows as
     * soon as the field is cleared.
     */
    void onDeviceChanged(String contenStr){
        List<Device> originalData = mAccount.getMyDevices();
        List<Device> devices = getDevices(contenStr,originalData);
        List<DeviceChannel> deviceChannels = new ArrayList<>();
        for (Device device : devices) {
            // Each match gets a new DeviceChannel with no channel filter set.
            DeviceChannel deviceChannel = new DeviceChannel();
            deviceChannel.device = device;
            deviceChannels.add(deviceChannel);
        }
        mDeviceAdapter.setDeviceChannels(deviceChannels);
        // Called even when setDeviceChannels skipped its own update, so the row-view map is
        // cleared and rows rebind either way.
        mDeviceAdapter.notifyDataSetChanged();
        if(devices.isEmpty()){
            mNoDevice.setVisibility(View.VISIBLE);
            mDeviceListView.setVisibility(View.GONE);
        }else{
            mNoDevice.setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.VISIBLE);
        }

    }
    /*
        搜索目标，主要搜索deviceSn   deviceName  channelCount
     */
    List<Device> getDevices(String keyword,List<Device> devices){
        // Matching is a case-insensitive substring test on serial, name and channel count joined
        // with nothing between them. For example, serial "AB12", name "Door" and count 4 give
        // "ab12door4", so the keyword "door4" matches even though it spans two fields.
        List<Device> newDevices=new ArrayList<>();
        for (Device device:devices){
            DeviceParam param=device.getDeviceParam();
          String tragetStr=param.deviceSn + param.deviceName + param.channelCount;
            tragetStr=tragetStr.toLowerCase();
            keyword=keyword.toLowerCase();
            // An empty keyword matches no device, rather than every device.
            if(!keyword.isEmpty()){
                if(tragetStr.contains(keyword)){
                    newDevices.add(device);
                }
            }
        }
        return newDevices;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach the activity here; a press on blank space hides the
        // soft keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Holds the current search results and binds each one to a portrait device row. mDeviceViewMap
     * lets the event methods find the row currently showing a device.
     */
    class DeviceAdapter extends BaseAdapter {

        final List<DeviceChannel> mDeviceChannels = new ArrayList<>();

        /**
         * Filled by getView and emptied by notifyDataSetChanged, so it only holds views bound
         * since the last data change.
         */
        final Map<Device, View> mDeviceViewMap = new HashMap<>();

        void setDeviceChannels(List<DeviceChannel> deviceChannels) {
            // Copies the list only when its contents differ from the current ones according to
            // List.equals. Otherwise it leaves the data and the view map untouched.
            if (!mDeviceChannels.equals(deviceChannels)) {
                mDeviceChannels.clear();
                mDeviceChannels.addAll(deviceChannels);
                notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Old row views may be rebound to other devices after the change, so the map is
            // cleared and getView refills it.
            mDeviceViewMap.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDeviceChannels.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null outside 0..getCount()-1, so a -1 from getDevicePosition makes callers
            // stop quietly.
            return position >= 0 && position < getCount() ? mDeviceChannels.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            DeviceChannel deviceChannel = (DeviceChannel) getItem(position);
            // The id comes from the DeviceChannel's hashCode; out-of-range positions get 0.
            return deviceChannel != null ? deviceChannel.hashCode() : 0;
        }

        //通过deviceSn获取item位置
        int getDevicePosition(String deviceSn){
            // Linear scan comparing serials case-insensitively; returns the first matching
            // position, or -1 when there is none.
            for(int i=0;i<mDeviceAdapter.getCount();i++){
                DeviceChannel deviceChannel = (DeviceChannel) mDeviceAdapter.getItem(i);
                if (deviceChannel!=null&&deviceChannel.device.getDeviceSn().equalsIgnoreCase(deviceSn)){
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final View deviceView;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // A recycled convertView is reused as is; only a new row is inflated.
                deviceView = layoutInflater.inflate(R.layout.item_device_list_video_portrait, null);
            } else {
                deviceView = convertView;
            }

            DeviceChannel dc = (DeviceChannel) getItem(position);

            deviceView.setTag(dc.device);
            // A recycled view may still be mapped under its previous device; this adds the new
            // device without removing the old entry.
            mDeviceViewMap.put(dc.device, deviceView);


            View pictureZone = deviceView.findViewById(R.id.picture_zone);
            // The thumbnail takes a quarter of the list width. For example, a 1080 px list gives
            // 270 × (int)(270 / 1.777…) = 270 × 151.
            int pictureWidth = parent.getWidth() / 4;
            int pictureHeight = (int) ((float) pictureWidth / DEFAULT_VIDEO_RATIO);

            ViewGroup.LayoutParams params = pictureZone.getLayoutParams();
            // New params are created only when the view has none. Otherwise existing params are
            // resized in place and set again only if the size differs, which avoids an extra
            // layout request.
            if (params == null) {
                params = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
                pictureZone.setLayoutParams(params);
            }
            if (params.width != pictureWidth || params.height != pictureHeight) {
                params.width = pictureWidth;
                params.height = pictureHeight;
                pictureZone.setLayoutParams(params);
            }

            deviceView.setBackgroundResource(R.drawable.device_background);

            deviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The result carries every row currently listed, not just the tapped one.
                    VideoIntent.setDeviceChannels(intent, mDeviceChannels);

                    // 有可视的通道，取第一个为当前通道
                    List<Channel> channelList = dc.getChannels(true);
                    if (!channelList.isEmpty()) {
                        Channel firstChannel = channelList.get(0);
                        VideoIntent.setCurrentChannel(intent, firstChannel);
                    }
                    // The result must be set before onBackPressed finishes the activity, or the
                    // caller would not receive it.
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            });

            View deviceDetail=deviceView.findViewById(R.id.device_detail);
            deviceDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the device's detail screen and closes this one, separately from the
                    // tap on the whole row.
                    if (dc != null) {
                        Intent intent = new Intent(v.getContext(), DeviceDetailActivity.class);
                        intent.putExtra("DeviceSn", dc.device.getDeviceSn());
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }
                }
            });

            updatePicture(deviceView, dc.device);
            updateDescription(deviceView, dc.device);

            return deviceView;
        }

        /**
         * Shows the device's zero channel's last picture if it has one, otherwise the first
         * channel's. When neither gives a file, the image is cleared so a recycled row does not
         * keep the previous device's picture.
         */
        void updatePicture(View deviceView, Device device) {

            if (deviceView != null && device != null) {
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
                ImageView previewPicture = (ImageView) deviceView.findViewById(R.id.preview_picture);
                if (pictureFile != null) {
                    Glide.with(SearchLocalVideosActivity.this).load(pictureFile).into(previewPicture);
                } else {
                    previewPicture.setImageDrawable(null);
                }
            }
        }

        void updateDescription(View deviceView, Device device) {

            // Unread alarms take priority over the connection state. Otherwise a connected device
            // shows its channel count through the channel_count_formatter string, a connecting one
            // shows a connecting text, and any other state shows the message for its last login
            // error.
            if (deviceView != null && device != null) {
                TextView deviceName = (TextView) deviceView.findViewById(R.id.device_name);
                deviceName.setText(device.getName());

                String description;
                if (device.getAlarm().getUnreadCount() > 0) {
                    description = getResources().getString(R.string.video_new_alarm);

                } else {
                    // 1: connected, -1: connecting
                    switch (device.getConnectionState()) {
                        case 1:
                            String channelCountFormatter = getResources().getString(R.string.channel_count_formatter);
                            description = String.format(channelCountFormatter, device.getChannels().size());
                            break;
                        case -1:
                            description = getResources().getString(R.string.device_connecting);
                            break;
                        default:
                            description = ManagerError.getErrorMessage(deviceView.getContext(), device.getLastLoginError());
                            break;
                    }
                }

                TextView deviceDescription = (TextView) deviceView.findViewById(R.id.device_description);
                deviceDescription.setText(description);
            }
        }

        /**
         * Refreshes only the row currently bound to this device object. Nothing happens if the
         * serial is not listed, the view has been cleared from the map, or the view now shows
         * another device.
         */
        void onDeviceConnectionStateChanged(String deviceSn, int connectionState, boolean channelChanged) {

            int devicePosition=getDevicePosition(deviceSn);
            DeviceChannel deviceChannel = (DeviceChannel) getItem(devicePosition);
            Device device = deviceChannel != null ? deviceChannel.device : null;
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

        void onDeviceAlarmChanged(String deviceSn, int alarmCount) {
            int devicePosition=getDevicePosition(deviceSn);
            DeviceChannel deviceChannel = (DeviceChannel) getItem(devicePosition);
            Device device = deviceChannel != null ? deviceChannel.device : null;
            if (device != null) {
                View view = mDeviceViewMap.get(device);
                if (view instanceof DeviceView) {
                    DeviceView deviceView = (DeviceView) view;
                    if (device == deviceView.getDevice()) {
                        // The red marker shows only when alarms are enabled in the account config
                        // and alarmCount is above zero. In every other case it is hidden.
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
