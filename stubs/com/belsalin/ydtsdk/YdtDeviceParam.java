// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtDeviceParam {
    public String devId = "";
    public String devSN = "";
    public String devName = "";
    public int devChannelCount;
    public String devUser = "";
    public String devPassword = "";
    public String devNetType = "";
    public String devVNIp = "";
    public int devVNPort;
    public String devDomain = "";
    public int devDomainPort;
    public String streamIp = "";
    public int streamPort;
    public boolean isSupportRtsp;
    public String deviceOwnerId = "";
    public int nShareType;
    public int weight;
    public String province = "";
    public String city = "";
    public double longitude;
    public double latitude;
    public List<Integer> sharedChannels = new ArrayList<>();
}
