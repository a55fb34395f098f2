// Stand-in: local replacement of the device SDK's Bluetooth link to a peripheral. It keeps the chosen
// device as the connected one; no radio is used and nothing is sent.
package com.belsalin.netsdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothCtrl {
    public interface DisconnectCallback {
        void onDisconnect();
    }

    private static final BluetoothCtrl sInstance = new BluetoothCtrl();

    private BluetoothDevice mDevice;

    public static BluetoothCtrl getInstance() {
        return sInstance;
    }

    /** Nothing to prepare: the stand-in opens no Bluetooth socket. */
    public void init(Context context) {
    }

    /** Returns 0 once the device is the connected one. The link never drops, so callback is not called. */
    public synchronized long connect(BluetoothDevice device, DisconnectCallback callback) {
        if (device == null)
            return -1;
        mDevice = device;
        return 0;
    }

    public synchronized void disconnect() {
        mDevice = null;
    }

    public synchronized BluetoothDevice getConnectedBluetooth() {
        return mDevice;
    }

    public synchronized String getBluetoothName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public synchronized String getBluetoothId() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
