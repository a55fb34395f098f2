// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtCircleResourceParam {
    public String memberId = "";
    public String resId = "";
    public String resSn = "";
    public String resName = "";
    public String resUser = "";
    public String resPassword = "";
    public String resDomain = "";
    public int nDomainPort;
    public String streamIp = "";
    public int streamPort;
    public int nResChannelCount;
    public List<Integer> sharedChannels = new ArrayList<>();
    public String resVNType = "";
    public String resVNIp = "";
    public int resVNPort;
}
