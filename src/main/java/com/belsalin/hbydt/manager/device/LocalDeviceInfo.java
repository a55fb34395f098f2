package com.belsalin.hbydt.manager.device;

/**
 * A device found by the LAN search: serial number, name and LAN address.
 */
public final class LocalDeviceInfo {
    public String deviceSn = "";
    public String deviceName = "";
    public String lanIp = "";
    public int lanPort = 8101;
}
