// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

public class YdtLocalCameraInfo {
    public int nErrorCode;
    public String deviceId = "";
    public String deviceSn = "";
    public String deviceName = "";
    public int nChannelCount;
    public String streamIp = "";
    public int streamPort;
}
