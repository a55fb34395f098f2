/*
 * Scans for nearby Bluetooth Low Energy devices, lists them, and lets the user connect to or
 * disconnect from one through the singleton BluetoothCtrl. onCreate initializes the controller,
 * builds the views, registers a receiver for adapter state changes and starts a ten-second LE
 * scan. Scan results, connect outcomes and disconnect notices are posted to the main thread and
 * merged into mBluetoothDeviceList, which holds one entry per address. The adapter keeps its own
 * copy of that list, so each change is followed by setDeviceList and notifyDataSetChanged. While a
 * connect runs on the account thread pool, mIsConnecting blocks new connects, disconnects and
 * scans. The header shows either the device being connected or the one BluetoothCtrl reports as
 * connected.
 */
package com.belsalin.hbydt.activity.me;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.BaseActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.netsdk.BluetoothCtrl;

import java.util.ArrayList;
import java.util.List;

//蓝牙界面
public class BlueToothActivity extends BaseActivity
{
    final String TAG = BlueToothActivity.class.getSimpleName();
    BluetoothAdapter    mBluetoothAdapter;
    BluetoothCtrl       mBluetoothCtrl;
    /**
     * Scanned devices shown in the list. The connected device is taken out of it when a connect
     * starts. It is added back after a connect that returns a nonzero result, or after the user
     * confirms a disconnect.
     */
    List<BluetoothDevice> mBluetoothDeviceList  = new ArrayList<>();
    DeviceAdapter       mDeviceAdapter;
    /**
     * True only between a successful startLeScan and the next stopDiscovery. It guards the
     * stopLeScan call and makes the scan button ignore taps while a scan runs.
     */
    boolean             mIsScanning;
    /**
     * Set on the UI thread when a list item is tapped and cleared on a pool thread once connect
     * returns. While it is set, taps on the list, the header and the scan button only show the
     * wait toast.
     */
    boolean             mIsConnecting;
    TextView            mTextViewSelect;
    /**
     * Built once and reused, so stopLeScan gets the same callback instance that startLeScan
     * registered.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback;
    BroadcastReceiver   mBluetoothReceiver;
    /**
     * Posted with a 10000 ms delay by startDiscovery, so each scan ends after ten seconds unless
     * onPause stops it first.
     */
    Runnable            mStopScanRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopDiscovery();
        }
    };

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting_blue_tooth);

        mBluetoothAdapter   = BluetoothAdapter.getDefaultAdapter();
        mBluetoothCtrl      = BluetoothCtrl.getInstance();
        // Runs before initView, because initView's first header refresh asks the controller for
        // the connected device.
        BluetoothCtrl.getInstance().init(getApplicationContext());

        // Must come before startDiscovery, which uses mDeviceAdapter and mTextViewSelect created
        // here.
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothReceiver  = new BluetoothReceiver();
        // Registered here and unregistered in onDestroy, so it lives exactly as long as this
        // activity.
        registerReceiver(mBluetoothReceiver, filter);

        // Unlike the scan button, this start does not check that the adapter is on. If startLeScan
        // returns false, the failure toast is shown instead.
        startDiscovery();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initView()
    {
        View backButton = findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Sets the starting header: it shows the device BluetoothCtrl reports as connected, or is
        // hidden when there is none.
        handleConnectedBluetooth(false, null);

        RelativeLayout connectedBluetooth = (RelativeLayout)findViewById(R.id.layout_connected_bluetooth);
        connectedBluetooth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the connected-device header opens the disconnect confirmation, unless a
                // connect is still in progress.
                if(mIsConnecting)
                    Toast.makeText(BlueToothActivity.this, R.string.me_setting_wait_for_connecting, Toast.LENGTH_LONG).show();
                else
                    disconnectBluetoothDevice();
            }
        });

        mTextViewSelect  = (TextView)findViewById(R.id.text_select_bluetooth);

        // 初始化设备列表
        mDeviceAdapter = new DeviceAdapter();
        ListView listView = (ListView) findViewById(R.id.listview_scaned_bluetooth);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                if(mIsConnecting)
                    Toast.makeText(BlueToothActivity.this, R.string.me_setting_wait_for_connecting, Toast.LENGTH_LONG).show();
                else
                {
                    // Set before any background work starts, so a second tap during this connect
                    // is rejected.
                    mIsConnecting = true;
                    mBluetoothAdapter.cancelDiscovery();

                    final BluetoothDevice bluetoothDevice = (BluetoothDevice)parent.getItemAtPosition(position);
                    // Switches the header to the connecting look and shows the tapped device's
                    // name.
                    handleConnectedBluetooth(true, bluetoothDevice);
                    // Any currently connected device goes back into the list and the tapped one is
                    // removed, so the tapped device moves from the list to the header.
                    BluetoothDevice connectDevice = BluetoothCtrl.getInstance().getConnectedBluetooth();
                    if(null != connectDevice)
                        addBluetooth(connectDevice);
                    removeBluetooth(bluetoothDevice);
                    mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                    mDeviceAdapter.notifyDataSetChanged();

                    Account.getThreadPool().submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // connect blocks this pool thread until it returns.
                            // mDisconnectCallback is passed so that a later drop refreshes the
                            // header.
                            final long result = BluetoothCtrl.getInstance().connect(bluetoothDevice, mDisconnectCallback);
                            // Cleared on the pool thread before the UI update is posted, so new
                            // taps are accepted as soon as connect returns.
                            mIsConnecting = false;
                            mTextViewSelect.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Rebuilds the header from what BluetoothCtrl now reports. A
                                    // connected, named device is shown; otherwise the header is
                                    // hidden.
                                    handleConnectedBluetooth(false, null);
                                    // A nonzero result puts the tapped device back into the list.
                                    // addBluetooth returns false if a scan already re-added it,
                                    // and then the refresh is skipped.
                                    if(0 != result)
                                    {
                                        if(addBluetooth(bluetoothDevice))
                                        {
                                            mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                                            mDeviceAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

        // 扫描按钮
        Button btnScan = (Button) findViewById(R.id.btn_scan_bluetooth);
        btnScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While scanning, the button shows the scanning text and taps are ignored.
                // Otherwise a scan starts only if no connect is running and the adapter state is
                // STATE_ON.
                if(!mIsScanning)
                {
                    if(mIsConnecting)
                        Toast.makeText(BlueToothActivity.this, R.string.me_setting_wait_for_connecting, Toast.LENGTH_LONG).show();
                    else if(BluetoothAdapter.STATE_ON != mBluetoothAdapter.getState())
                        Toast.makeText(BlueToothActivity.this, R.string.me_setting_turn_on_bluetooth_tip, Toast.LENGTH_SHORT).show();
                    else
                        startDiscovery();
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        stopDiscovery();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * With connecting true, device must be non-null because its name is read, and the header shows
     * it with the connecting label. With false, device is ignored and the header mirrors
     * BluetoothCtrl: its name, its id (empty when null) and the connected icon, or both header
     * views set to GONE when nothing is connected.
     */
    private void handleConnectedBluetooth(boolean connecting, BluetoothDevice device)
    {
        int visibility = View.VISIBLE;
        if(connecting)
        {
            visibility = View.VISIBLE;
            ((TextView)findViewById(R.id.text_connected_id)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.image_bluetooth_connected)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.text_connecting)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.text_connected_name)).setText(device.getName());
        }
        else
        {
            // A connected device whose getName() is null counts as not connected here, so the
            // header is hidden.
            BluetoothDevice connectDev = BluetoothCtrl.getInstance().getConnectedBluetooth();
            if(null != connectDev && null != connectDev.getName())
            {
                String name = BluetoothCtrl.getInstance().getBluetoothName();
                ((TextView)findViewById(R.id.text_connected_name)).setText(name);
                String deviceId = mBluetoothCtrl.getBluetoothId();
                if(null == deviceId)
                deviceId = "";
                ((TextView)findViewById(R.id.text_connected_id)).setText(deviceId);
                ((TextView)findViewById(R.id.text_connected_id)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.image_bluetooth_connected)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.text_connecting)).setVisibility(View.GONE);
            }
            else
                visibility = View.GONE;
        }
        ((TextView)findViewById(R.id.text_connected_bluetooth)).setVisibility(visibility);
        ((RelativeLayout) findViewById(R.id.layout_connected_bluetooth)).setVisibility(visibility);
    }

    //开始扫描
    private void startDiscovery()
    {
        // Each scan starts from an empty list. For example, a device returned to the list after a
        // disconnect disappears until the new scan finds it again.
        mBluetoothDeviceList.clear();
        mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
        mDeviceAdapter.notifyDataSetChanged();

        // The callback is created only on API level 18 or higher, and only the first time a scan
        // starts.
        if((null == mLeScanCallback) && (Build.VERSION.SDK_INT >= 18))
        {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback()
                    {
                        @Override
                        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                        {
                            // The result is handled on the main thread, and only a newly added
                            // address triggers a refresh.
                            mTextViewSelect.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(addBluetooth(device))
                                    {
                                        mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                                        mDeviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    };
        }
        // On success the scan flag, button text and ten-second stop timer are set. On failure only
        // a toast is shown and mIsScanning stays false.
        boolean bSuccess = mBluetoothAdapter.startLeScan(mLeScanCallback);
        if(bSuccess)
        {
            mIsScanning = true;

            // 更新按钮显示
            ((Button) findViewById(R.id.btn_scan_bluetooth)).setText(R.string.me_setting_scaning_bluetooth);
            // A stop left pending from an earlier scan, for example one already ended by onPause,
            // could end this scan early. Removing it first gives this scan the full ten seconds.
            mTextViewSelect.removeCallbacks(mStopScanRunnable);
            mTextViewSelect.postDelayed(mStopScanRunnable, 10000);
        }
        else
            Toast.makeText(this, R.string.me_setting_scan_for_bluetooth_fail, Toast.LENGTH_SHORT).show();
    }

    //停止扫描
    private void stopDiscovery()
    {
        // Repeated calls do nothing when no scan is running, for example when the delayed stop
        // fires after onPause already stopped the scan.
        if(mIsScanning)
        {
            mIsScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            // 恢复按钮显示
            ((Button) findViewById(R.id.btn_scan_bluetooth)).setText(R.string.me_setting_search_bluetooth);
        }
    }

    /**
     * Builds a confirmation dialog that only its two buttons can close, since setCancelable is
     * false. Cancel only dismisses it. OK disconnects, rebuilds the header and returns the
     * disconnected device to the list.
     */
    private void disconnectBluetoothDevice()
    {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);
        dialog.mText1.setText(R.string.me_setting_disconnect_ble_device);
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);

        dialog.mButton1.setText(R.string.public_cancel);
        dialog.mButton1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.mButton2.setText(R.string.public_ok);
        dialog.mButton2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // Read before disconnect so that the same device can be put back into the list
                // afterwards.
                BluetoothDevice device = BluetoothCtrl.getInstance().getConnectedBluetooth();
                BluetoothCtrl.getInstance().disconnect();
                handleConnectedBluetooth(false, null);
                if(null != device && addBluetooth(device))
                {
                    mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }
        });

        dialog.show();
    }

    /**
     * Appends the device if no entry has the same address, and returns true only when it appended.
     * For example, with entries AA and BB, adding BB returns false and the list keeps two entries.
     * The loop checks every entry even after a match.
     */
    private boolean addBluetooth(BluetoothDevice bluetoothDevice)
    {
        boolean bFound = false;
        for(BluetoothDevice device : mBluetoothDeviceList)
            if(bluetoothDevice.getAddress().equals(device.getAddress()))
                bFound = true;

        if(!bFound)
            mBluetoothDeviceList.add(bluetoothDevice);

        return !bFound;
    }

    /**
     * Removes the first entry with a matching address, if any. Breaking right after remove stops
     * the for-each loop from throwing ConcurrentModificationException.
     */
    private void removeBluetooth(BluetoothDevice bluetoothDevice)
    {
        for(BluetoothDevice device : mBluetoothDeviceList)
        {
            if(device.getAddress().equals(bluetoothDevice.getAddress()))
            {
                mBluetoothDeviceList.remove(device);
                break;
            }
        }
    }

    /**
     * Passed to every connect call. It posts the header refresh through mTextViewSelect, so the
     * refresh runs on the main thread whichever thread calls onDisconnect.
     */
    BluetoothCtrl.DisconnectCallback mDisconnectCallback = new BluetoothCtrl.DisconnectCallback()
    {
        @Override
        public void onDisconnect()
        {
            mTextViewSelect.post(new Runnable()
            {
                @Override
                public void run()
                {
                    handleConnectedBluetooth(false, null);
                }
            });
        }
    };

    // list适配器
    private class DeviceAdapter extends BaseAdapter
    {
        /**
         * The adapter's own copy of the device list. setDeviceList replaces its contents, so
         * changes to mBluetoothDeviceList appear only after setDeviceList and
         * notifyDataSetChanged.
         */
        List<BluetoothDevice> mDeviceList = new ArrayList<>();

        public void setDeviceList(List<BluetoothDevice> deviceList)
        {
            mDeviceList.clear();
            if(null != deviceList)
                mDeviceList.addAll(deviceList);
        }

        public int getCount()
        {
            return mDeviceList.size();
        }

        public Object getItem(int position)
        {
            return mDeviceList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView when given and draws divider lines by position. With three rows, for
         * example, row 0 shows the top line and a short bottom line, row 1 a short bottom line,
         * and row 2 the long bottom line. The address is shown when the device has no name.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup viewGroup;
            if(null != convertView)
                viewGroup = (ViewGroup) convertView;
            else
                viewGroup = (ViewGroup) View.inflate(BlueToothActivity.this, R.layout.item_bluetooth_device, null);

            BluetoothDevice bluetoothDevice = mDeviceList.get(position);

            //设置top_line_long状态
            if(position == 0)
                ((ImageView)viewGroup.findViewById(R.id.top_line_long)).setVisibility(View.VISIBLE);
            else
                ((ImageView)viewGroup.findViewById(R.id.top_line_long)).setVisibility(View.GONE);
            //设置bottom_line_short,bottom_line_long状态
            if(mDeviceList.size()-1 == position)
            {
                ((ImageView)viewGroup.findViewById(R.id.bottom_line_long)).setVisibility(View.VISIBLE);
                ((ImageView)viewGroup.findViewById(R.id.bottom_line_short)).setVisibility(View.GONE);
            }
            else
            {
                ((ImageView)viewGroup.findViewById(R.id.bottom_line_long)).setVisibility(View.GONE);
                ((ImageView)viewGroup.findViewById(R.id.bottom_line_short)).setVisibility(View.VISIBLE);
            }

            String devName = bluetoothDevice.getName();
            if(null == devName)
                devName = bluetoothDevice.getAddress();
            ((TextView)viewGroup.findViewById(R.id.text_bluetooth_name)).setText(devName);

            return viewGroup;
        }
    }

    // 蓝牙消息接收器
    private class BluetoothReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // 扫描结束
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                stopDiscovery();

            // 发现新设备
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // 添加设备
                if(addBluetooth(device))
                {
                    mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }

            // 蓝牙状态变化
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A missing EXTRA_STATE counts as STATE_OFF and clears the list. Any other state
                // leaves the list unchanged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if(BluetoothAdapter.STATE_OFF == state)
                {
                    mBluetoothDeviceList.clear();
                    mDeviceAdapter.setDeviceList(mBluetoothDeviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
