// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

import java.util.ArrayList;
import java.util.List;

public class YdtDeviceInfo {
    public int nErrorCode;
    public List<YdtDeviceParam> deviceList = new ArrayList<>();
    public String ownerAccount = "";
    public String ownerPhone = "";
    public String ownerEmail = "";
    public String lastverify = "";
    public boolean isDifferent;
}
