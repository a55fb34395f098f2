/*
 * Shows one device as a list row, with an icon, a name, a state line and a bottom divider.
 * setDevice keeps the device only through a weak reference, so updateState does nothing if no
 * device was set or the device has been collected. The state line comes from the connection state.
 * When alarms are enabled in the account config and the device has unread alarms, a new-alarm text
 * replaces it. Callers call updateState after setDevice to refresh the row.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.device.Device;

import java.lang.ref.WeakReference;

public class GroupDeviceView extends FrameLayout {

    final static String TAG = GroupDeviceView.class.getSimpleName();

    ImageView mDeviceIcon;
    TextView mDeviceName;
    TextView mDeviceState;
    View mLineBottom;

    /**
     * Starts out empty, so getDevice returns null and updateState does nothing until setDevice is
     * called.
     */
    WeakReference<Device> mRefDevice = new WeakReference<Device>(null);

    public GroupDeviceView(Context context) {

        super(context);

        initView(context);
    }

    public GroupDeviceView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initView(context);
    }

    public GroupDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        initView(context);
    }

    void initView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;

        // Inflating with this view as root attaches the layout's children to this view, so the
        // lookups below search this view.
        view = inflater.inflate(R.layout.widget_group_device, this);

        mDeviceIcon = (ImageView)view.findViewById(R.id.device_icon);
        mDeviceName = (TextView)view.findViewById(R.id.device_name);
        mDeviceState = (TextView)view.findViewById(R.id.device_state);
        mLineBottom = view.findViewById(R.id.line_bottom);
    }

    public void setDevice(Device device) {

        // Compared by identity: a new reference is made only for a different object, and passing
        // null clears it.
        if (mRefDevice.get() != device) {
            mRefDevice = new WeakReference<Device>(device);
        }
    }

    public Device getDevice() {

        return mRefDevice.get();
    }

    public void updateState() {

        Device device = mRefDevice.get();

        if (null == device) {
            return;
        }

        // The divider is shown only for a device without channels.
        if (device.getChannels().isEmpty()) {
            mLineBottom.setVisibility(View.VISIBLE);
        } else {
            mLineBottom.setVisibility(View.GONE);
        }
        
        int iconResId = 0;
        String description = null;
        
        // State -1 means connecting and 1 means online; any other value falls to default and shows
        // offline. Both non-online cases use the offline icon.
        switch (device.getConnectionState()) {
        
        case -1:
        {
            iconResId = R.drawable.device_offline;
            description = getResources().getString(R.string.device_connecting);
        }
        break;
        
        default:
        {
            iconResId = R.drawable.device_offline;
            description = getResources().getString(R.string.device_offline);
        }
        break;
        
        case 1:
        {
            iconResId = R.drawable.device_online;
            description = getResources().getString(R.string.video_channel);
            // The channel count is prefixed to the text, so 4 channels give "4" followed by the
            // video_channel string.
            description = device.getChannels().size() + description;
        }
        break;
        }
        
        mDeviceIcon.setImageResource(iconResId);

        mDeviceName.setText(device.getName());
        
        Account account = Account.getInstance();
        
        // The alarm text overrides the state text only when both conditions hold.
        if (account.getConfig().getEnableAlarm()) {
            if (device.getAlarm().getUnreadCount() > 0) {
                description = getResources().getString(R.string.video_new_alarm);
            }
        }
        
        mDeviceState.setText(description);
    }
}
