// Stand-in: local replacement of the device SDK's link that sends the phone camera's stream to the
// streaming server. It keeps the session and counts what would be sent; no socket is opened.
package com.belsalin.netsdk;

import android.util.Log;

public class SmsCameraNetCtrl {
    private static final String TAG = "SmsCameraNetCtrl";

    private volatile SmsCameraParam mParam;
    private long mFrames, mBytes;

    /** Returns 0 when the session is open; the camera must have a serial number. */
    public synchronized int login(String serverIp, int serverPort, SmsCameraParam param, BaseNetControl.NetDataCallback callback) {
        if (serverIp == null || serverIp.isEmpty() || serverPort <= 0 || param == null || param.deviceSn == null || param.deviceSn.isEmpty())
            return NetParamDef.ERROR_CONNECT_FAILED;
        mParam = param;
        mFrames = 0;
        mBytes = 0;
        Log.i(TAG, "session of " + param.deviceSn + " " + param.videoWidth + "x" + param.videoHeight + " opened");
        return 0;
    }

    public synchronized void logout() {
        if (mParam != null)
            Log.i(TAG, "session of " + mParam.deviceSn + " closed after " + mFrames + " frames, " + mBytes + " bytes");
        mParam = null;
    }

    /** Takes one encoded frame; it is dropped while no session is open. */
    public synchronized void sendData(byte frameType, byte[] data, int length, long timestamp) {
        if (mParam != null && data != null) {
            mFrames++;
            mBytes += length;
        }
    }
}
