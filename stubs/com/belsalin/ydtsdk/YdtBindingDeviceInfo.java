// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

public class YdtBindingDeviceInfo {
    public int nErrorCode;
    public String deviceId = "";
    public String deviceName = "";
    public int deviceChannelCount;
    public String deviceOwnerName = "";
    public String deviceOwnerPhone = "";
    public String deviceOwnerEmail = "";
    public String deviceRegType = "";
    public String deviceVNIp = "";
    public int deviceAppPort;
    public String deviceDomain = "";
    public int deviceMapPort;
    public boolean isSupportRtsp;
}
