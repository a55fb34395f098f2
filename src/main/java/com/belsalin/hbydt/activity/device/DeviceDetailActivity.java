/*
 * Shows the details of one device, found in mAccount by the serial number passed in the "DeviceSn"
 * extra, and closes at once if no device matches. update fills the text fields and rows from that
 * Device and its DeviceParam; it runs after the lookup and again on every onResume. The rename,
 * channel, state and alarm rows open child screens, each given the same serial under
 * REQUEST_DEVICE_SN. A local broadcast receiver, registered only between onResume and onPause,
 * refreshes the unread-alarm marker when "action.ydt.device_alarm_changed" arrives. Deleting goes
 * through a confirm dialog and mAccount.deleteDevice, whose FinishCallback either finishes the
 * screen (error 0) or shows the error as a toast.
 */
package com.belsalin.hbydt.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.Log;
import com.belsalin.hbydt.widget.ConfirmDialog;

public class DeviceDetailActivity extends BaseActivity {
    static final String TAG = DeviceDetailActivity.class.getSimpleName();

    /**
     * The same key is read from this screen's intent and written into the intents of the child
     * screens, so those screens use it to find the device.
     */
    public static final String REQUEST_DEVICE_SN = "DeviceSn";

    TextView mDeviceName;
    TextView mDevicePasswrod;
    TextView mDeviceSn;
    TextView mChannelCount;
    TextView mDeviceType;
    TextView mDeviceVersionName;
    TextView mDeviceLocation;
    TextView mDeviceDiagnosis;
    TextView mDeviceNetWork;
    TextView mDeviceState;
    RelativeLayout mAlarmLayout;
    ImageView hasImage;
    RelativeLayout mDiagnosis;

    /**
     * Created once in onCreate and registered and unregistered in matching pairs in onResume and
     * onPause.
     */
    UpdateUIBroadcastReceiver mBroadcastReceiver;

    /**
     * Stays null only when the serial lookup failed, and in that case onGetInitIntent has already
     * called finish.
     */
    Device mDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);
        // init must run before onGetInitIntent, because update writes into the views that init
        // looks up.
        init();
        onGetInitIntent();
        // The receiver is only created here; it does not get broadcasts until onResume registers
        // it.
        mBroadcastReceiver = new UpdateUIBroadcastReceiver();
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
        // Unregistering here pairs with the registration in onResume, so alarm broadcasts are
        // ignored while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Re-reads the device's current values each time the screen returns to the foreground,
        // before the receiver starts listening.
        update();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action.ydt.device_alarm_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mFilter);
    }

    void init() {
        // 标题
        ((TextView) findViewById(R.id.title_center)).setText(R.string.device_detail);

        // 返回
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mDeviceName = (TextView) findViewById(R.id.device_name);
        mDevicePasswrod = (TextView) findViewById(R.id.device_password);
        mDeviceSn = (TextView) findViewById(R.id.device_sn);
        mChannelCount = (TextView) findViewById(R.id.channel_count);
        mDeviceType = (TextView) findViewById(R.id.device_type);
        mDeviceVersionName = (TextView) findViewById(R.id.device_version_name);
        mDeviceLocation = (TextView) findViewById(R.id.device_location_name);
        mDeviceDiagnosis = (TextView) findViewById(R.id.device_diagnosis);
        mAlarmLayout = (RelativeLayout) findViewById(R.id.layout_alarm_message);
        hasImage = (ImageView) findViewById(R.id.has_message);
        mDeviceNetWork = (TextView) findViewById(R.id.device_network_type);
        mDeviceState = (TextView) findViewById(R.id.device_state_display);
        mDiagnosis = (RelativeLayout) findViewById(R.id.layout_diagnosis);
        // The alarm row is shown or hidden once, from the account config at creation; onResume
        // does not check it again.
        boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
        if (isAlarmOn) {
            mAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            mAlarmLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.layout_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceDetailActivity.this, com.belsalin.hbydt.activity.device.ModifyDeviceNameActivity.class);
                // mDevice is read when the row is clicked, so each child screen gets the serial of
                // the device shown here.
                intent.putExtra(REQUEST_DEVICE_SN, mDevice.getDeviceSn());
                DeviceDetailActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        findViewById(R.id.layout_channel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceDetailActivity.this, com.belsalin.hbydt.activity.device.ChannelDetailActivity.class);
                intent.putExtra(REQUEST_DEVICE_SN, mDevice.getDeviceSn());
                DeviceDetailActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        findViewById(R.id.layout_device_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceDetailActivity.this, ModifyDeviceStateActivity.class);
                intent.putExtra(REQUEST_DEVICE_SN, mDevice.getDeviceSn());
                DeviceDetailActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        TextView deleteDevice = (TextView) findViewById(R.id.delete_device);
        deleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComfirmDeleteDevice();
            }
        });

        mAlarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceDetailActivity.this, AlarmListActivity.class);
                intent.putExtra(REQUEST_DEVICE_SN, mDevice.getDeviceSn());
                DeviceDetailActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    void showView() {
        RelativeLayout typeLayout = (RelativeLayout) findViewById(R.id.layout_type);
        RelativeLayout versionLayout = (RelativeLayout) findViewById(R.id.layout_version);
        RelativeLayout locationLayout = (RelativeLayout) findViewById(R.id.layout_location);

        // The type, version and city rows are each hidden when their value is null or empty, and
        // shown with that value otherwise.
        DeviceParam dp = mDevice.getDeviceParam();
        if (dp.deviceType != null && !dp.deviceType.isEmpty()) {
            typeLayout.setVisibility(View.VISIBLE);
            mDeviceType.setText(dp.deviceType);
        } else {
            typeLayout.setVisibility(View.GONE);
        }
        if (dp.deviceVersionName != null && !dp.deviceVersionName.isEmpty()) {
            versionLayout.setVisibility(View.VISIBLE);
            mDeviceVersionName.setText(dp.deviceVersionName);
        } else {
            versionLayout.setVisibility(View.GONE);
        }

        if (dp.city != null && !dp.city.isEmpty()) {
            locationLayout.setVisibility(View.VISIBLE);
            mDeviceLocation.setText(dp.city);
        } else {
            locationLayout.setVisibility(View.GONE);
        }

        // Any networkType not listed in the switch falls to the default and shows the
        // no-connection label.
        switch (dp.networkType) {
            case DeviceParam.NETWORK_LAN:
                mDeviceNetWork.setText(R.string.device_network_lan);
                break;
            case DeviceParam.NETWORK_SMS_V2:
                mDeviceNetWork.setText(R.string.device_network_sms_v2);
                break;
            case DeviceParam.NETWORK_VVEYE:
                mDeviceNetWork.setText(R.string.device_network_vveye);
                break;
            case DeviceParam.NETWORK_DOMAIN:
                mDeviceNetWork.setText(R.string.device_network_domain);
                break;
            case DeviceParam.NETWORK_SMS:
                mDeviceNetWork.setText(R.string.device_network_sms);
                break;
            default:
                mDeviceNetWork.setText(getResources().getString(R.string.device_network_no_connection));
                break;
        }
        // 未连接时显示无连接
        if (mDevice.getConnectionState() != 1) {
            mDeviceNetWork.setText(getResources().getString(R.string.device_network_no_connection));
        }

        if (mDevice.isEnabled()) {
            mDeviceState.setText(getResources().getString(R.string.device_state_show));
        } else {
            mDeviceState.setText(getResources().getString(R.string.device_state_hide));
        }
    }

    void onGetInitIntent() {
        String deviceSn = getIntent().getStringExtra(REQUEST_DEVICE_SN);
        Log.i(TAG, "接收初始化参数：deviceSn=" + deviceSn);

        mDevice = mAccount.findDeviceBySn(deviceSn);
        if (mDevice == null) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            update();
        }

    }

    void update() {
        if (mDevice != null) {
            // An empty name falls back to the serial, so a device with serial "ABC" and name "" is
            // shown as "ABC".
            mDeviceName.setText(mDevice.getName().isEmpty() ? mDevice.getDeviceSn() : mDevice.getName());
            mDevicePasswrod.setText(mDevice.getDeviceParam().userPassword);
            mDeviceSn.setText(mDevice.getDeviceSn());
            int channelCount = mDevice.getChannels().size();
            // The channel count is shown as plain decimal text, such as "4".
            mChannelCount.setText(Integer.valueOf(channelCount).toString());

            showView();

            // The diagnosis row appears only when the last login error is nonzero and the device
            // is enabled; a disabled device hides it even if an error is stored.
            if (mDevice.getLastLoginError() != 0 && mDevice.isEnabled()) {
                String text = ManagerError.getErrorMessage(this, mDevice.getLastLoginError());
                mDeviceDiagnosis.setText(text);
                mDiagnosis.setVisibility(View.VISIBLE);
            } else {
                mDiagnosis.setVisibility(View.GONE);
            }

            // The marker shows when at least one alarm is unread; the receiver below repeats this
            // same check.
            if (mDevice.getAlarm().getUnreadCount() > 0) {
                hasImage.setVisibility(View.VISIBLE);
            } else {
                hasImage.setVisibility(View.GONE);
            }
        }
    }

    void onComfirmDeleteDevice() {
        final ConfirmDialog dlg = new ConfirmDialog(this);
        // Not cancelable, so back or an outside tap does not close it; only the two buttons do.
        dlg.setCancelable(false);
        dlg.mTitle.setText(R.string.me_alarm_reminder);
        dlg.mText1.setText(R.string.delete_device_description);
        // The shared ConfirmDialog also holds a second text line and date and time pickers, which
        // this confirmation hides.
        dlg.mText2.setVisibility(View.GONE);
        dlg.mDatePicker.setVisibility(View.GONE);
        dlg.mTimePicker.setVisibility(View.GONE);

        dlg.mButton1.setText(R.string.public_cancel);
        dlg.mButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.mButton2.setText(R.string.device_delete);
        dlg.mButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed before the delete request is made; the result is reported
                // only through the callback.
                dlg.dismiss();
                mAccount.deleteDevice(mDevice, new FinishCallback() {
                    @Override
                    public void onFinish(int error, Object tag) {
                        // A nonzero error keeps the screen open and shows the message as a toast;
                        // 0 means the device was deleted, so the detail screen closes.
                        if (error != 0) {
                            dlg.dismiss();
                            String errorMessage = ManagerError.getErrorMessage(DeviceDetailActivity.this, error);
                            Toast t = Toast.makeText(DeviceDetailActivity.this, errorMessage, Toast.LENGTH_LONG);
                            t.show();
                        } else {
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    }
                }, null);
            }
        });
        dlg.show();
    }

    /**
     * Updates only the unread-alarm marker and does not rerun update, so the other fields stay as
     * they are until the next onResume.
     */
    private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDevice.getAlarm().getUnreadCount() > 0) {
                hasImage.setVisibility(View.VISIBLE);
            } else {
                hasImage.setVisibility(View.GONE);
            }
        }
    }
}
