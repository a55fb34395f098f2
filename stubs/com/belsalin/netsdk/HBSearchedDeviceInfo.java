// Stand-in: data class of the device SDK stand-in (com.belsalin.netsdk): a device found by the LAN search.
package com.belsalin.netsdk;

public class HBSearchedDeviceInfo {
    public String serialNo;
    public String name;
    public String ip;
    public int port;
}
