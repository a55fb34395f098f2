/*
 * List row that renders one Device: its icon, name, serial number and a status line. The device is
 * held through a WeakReference, so the row does not keep it alive. setDevice binds the device, and
 * updateState reads it back and refreshes the texts and icon. updateState does nothing if the
 * device was never set or has been collected.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;

import java.lang.ref.WeakReference;

public class DeviceView extends RelativeLayout {

    static final String TAG = DeviceView.class.getSimpleName();

    /**
     * 与视图绑定的设备
     */
    WeakReference<Device> mRefDevice = new WeakReference<Device>(null);
    public RelativeLayout mRelativeLayout;
    public ImageView mDeviceImage;
    public TextView mDeviceName;
    public TextView mDeviceSn;
    public TextView mDeviceState;
    public ImageView mArrawRight;
    public TextView mAlreadyAdded;
    public ImageView mTopLine1;
    public ImageView mTopLine2;
    public ImageView mBottomLine1;
    public LinearLayout mLayoutImage;
    public ImageView mRedOval;

    public DeviceView(Context context) {
        super(context);
        init(context);
    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        // 加载子视图
        View layout = LayoutInflater.from(context).inflate(R.layout.widget_device, this);
        mRelativeLayout = (RelativeLayout) layout.findViewById(R.id.device_view_layout);
        mDeviceImage = (ImageView) layout.findViewById(R.id.device_image);
        mDeviceName = (TextView) layout.findViewById(R.id.device_name);
        mDeviceSn = (TextView) layout.findViewById(R.id.device_sn);
        mDeviceState = (TextView) layout.findViewById(R.id.device_state);
        mArrawRight = (ImageView) layout.findViewById(R.id.arrow_right);
        mAlreadyAdded = (TextView) layout.findViewById(R.id.text_added);
        mTopLine1 = (ImageView) layout.findViewById(R.id.top_line1);
        mTopLine2 = (ImageView) layout.findViewById(R.id.top_line2);
        mBottomLine1 = (ImageView) layout.findViewById(R.id.bottom_line1);
        // These two look-ups search this view directly. After inflating into this root, the result
        // is the same as using layout.
        mLayoutImage = (LinearLayout) findViewById(R.id.layout_device_image);
        mRedOval = (ImageView) findViewById(R.id.alarm_num);
    }

    /**
     * 设置显示的设备
     */
    public void setDevice(Device device) {

        // This only rebinds the device; the row is not redrawn until updateState is called.
        mRefDevice = new WeakReference<Device>(device);
    }

    /**
     * 获取显示的设备对象
     */
    public Device getDevice() {
        // May return null before setDevice is called or after the device is collected.
        return mRefDevice.get();
    }

    /**
     * 更新设备状态
     */
    public void updateState() {
        int resId;
        String text;

        // The device is read once into a local, so it cannot be collected halfway through the
        // update.
        Device device = mRefDevice.get();

        if (null != device) {
            // An enabled device picks its icon by connection state. State 1 shows online, with the
            // channel count placed before the video-channel label, so 4 channels gives "4"
            // followed by that string. A state of -1, or any other value, shows offline with the
            // message for the last login error. A disabled device shows the hidden label instead.
            if (device.isEnabled()) {
                switch (device.getConnectionState()) {
                    case 1:
                        resId = R.drawable.device_online;
                        text = getResources().getString(R.string.video_channel);
                        text = device.getChannels().size() + text;
                        break;
                    case -1:
                    default:
                        resId = R.drawable.device_offline;
                        text = ManagerError.getErrorMessage(getContext(), device.getLastLoginError());
                        break;
                }
            } else {
                resId = R.drawable.device_label_hide;
                text = getResources().getString(R.string.device_already_hide);
            }
            mDeviceImage.setImageResource(resId);
            mDeviceName.setText(device.getName());
            mDeviceSn.setText(device.getDeviceSn());
            mDeviceState.setText(text);
            // Each update also makes the state line visible.
            mDeviceState.setVisibility(VISIBLE);
        }
    }
}
