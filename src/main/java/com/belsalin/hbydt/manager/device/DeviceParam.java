/*
 * Holds one device's configuration as public fields and converts it to and from JSON with
 * org.json. toJSON and toString share toJSONObject, while fromJSON builds a fresh instance,
 * falling back to defaults for absent keys. Equality depends only on the serial number, ignoring
 * case.
 */
package com.belsalin.hbydt.manager.device;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceParam {
    /**
     * Share type constants. A new instance defaults to SHARE_TYPE_SHARED.
     */
    public static final int SHARE_TYPE_MYSELF = 0;
    public static final int SHARE_TYPE_SHARED = 1;
    public static final int SHARE_TYPE_PUBLIC = 2;

    /**
     * Network types are bit flags. CONNECTION_DEFAULT 0x1031 combines LAN, VVEYE, GNWAY and DOMAIN
     * (0x1 + 0x10 + 0x20 + 0x1000). CONNECTION_SMS 0x30000 combines both SMS bits, and
     * CONNECTION_ALL 0x31031 is the union of the two.
     */
    public static final int NETWORK_UNKNOWN = 0x0000;
    public static final int NETWORK_LAN = 0x0001;
    public static final int NETWORK_VVEYE = 0x0010;
    public static final int NETWORK_GNWAY = 0x0020;
    public static final int NETWORK_DOMAIN = 0x1000;
    public static final int NETWORK_SMS = 0x10000;
    public static final int NETWORK_SMS_V2 = 0x20000;
    public static final int NETWORK_CONNECTION_DEFAULT = 0x1031;
    public static final int NETWORK_CONNECTION_SMS = 0x30000;
    public static final int NETWORK_CONNECTION_ALL = 0x31031;

    public static final String DEFAULT_USER_NAME = "admin";
    public static final String DEFAULT_USER_PASSWORD = "888888";

    // begin of properties
    public String deviceSn = "";
    public String deviceId = "";
    public String deviceType = "";
    public String deviceVersionName = "";
    public int deviceVersionCode = 0;
    public String deviceName = "";
    public int deviceOrder = 0;
    public int channelCount = 0;
    public boolean supportZeroChannel = false;
    public String ownerAccountId = "";
    public String ownerAccountName = "";
    /**
     * New instances start with the DEFAULT_* user name and password, but fromJSON overwrites both
     * with empty strings when their keys are absent.
     */
    public int shareType = SHARE_TYPE_SHARED;
    public String userName = DEFAULT_USER_NAME;
    public String userPassword = DEFAULT_USER_PASSWORD;
    public int networkType = NETWORK_UNKNOWN;
    public String lanIp = "";
    public int lanPort = 0;
    public String vveyeId = "";
    public int vveyeRemotePort = 0;
    public String gnwayIp = "";
    public int gnwayPort = 0;
    public String domain = "";
    public int domainPort = 0;
    public String smsIp = "";
    public int smsPort = 0;
    public boolean isSupportRtsp = false;
    public String province = "";
    public String city = "";
    public double longitude = 0;
    public double latitude = 0;
    // end of properties

    public String toJSON() {
        return toJSONObject().toString();
    }

    /**
     * Only the keys below are written. shareType, the owner fields, networkType, the SMS address,
     * isSupportRtsp and deviceVersion fields aside from name and code are not written to JSON. A
     * failing put is printed and the partly filled object is still returned.
     */
    private JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("device_sn", deviceSn);
            object.put("device_id", deviceId);
            object.put("device_name", deviceName);
            object.put("device_type", deviceType);
            object.put("device_version_name", deviceVersionName);
            object.put("device_version_code", deviceVersionCode);
            object.put("device_order", deviceOrder);
            object.put("channel_count", channelCount);
            object.put("support_zero_channel", supportZeroChannel);
            object.put("user_name", userName);
            object.put("user_password", userPassword);
            object.put("lan_ip", lanIp);
            object.put("lan_port", lanPort);
            object.put("vveye_id", vveyeId);
            object.put("vveye_remote_port", vveyeRemotePort);
            object.put("gnway_ip", gnwayIp);
            object.put("gnway_port", gnwayPort);
            object.put("domain", domain);
            object.put("domain_port", domainPort);
            object.put("province", province);
            object.put("city", city);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Absent keys fall back to empty strings, 0 or false, and invalid JSON is printed and yields
     * an instance with these field defaults. Fields without a key here keep their constructor
     * values, for example shareType stays SHARE_TYPE_SHARED.
     */
    public static DeviceParam fromJSON(String jsonString) {
        DeviceParam deviceParam = new DeviceParam();
        try {
            JSONObject object = new JSONObject(jsonString);
            deviceParam.deviceSn = object.optString("device_sn", "");
            deviceParam.deviceId = object.optString("device_id", "");
            deviceParam.deviceName = object.optString("device_name", "");
            deviceParam.deviceType = object.optString("device_type", "");
            deviceParam.deviceVersionName = object.optString("device_version_name", "");
            deviceParam.deviceVersionCode = object.optInt("device_version_code", 0);
            deviceParam.deviceOrder = object.optInt("device_order", 0);
            deviceParam.channelCount = object.optInt("channel_count", 0);
            deviceParam.supportZeroChannel = object.optBoolean("support_zero_channel", false);
            // Unlike the field initializer, an absent user_name becomes an empty string, not
            // DEFAULT_USER_NAME.
            deviceParam.userName = object.optString("user_name", "");
            deviceParam.userPassword = object.optString("user_password", "");
            deviceParam.lanIp = object.optString("lan_ip", "");
            deviceParam.lanPort = object.optInt("lan_port", 0);
            deviceParam.vveyeId = object.optString("vveye_id", "");
            deviceParam.vveyeRemotePort = object.optInt("vveye_remote_port", 0);
            deviceParam.gnwayIp = object.optString("gnway_ip", "");
            deviceParam.gnwayPort = object.optInt("gnway_port", 0);
            deviceParam.domain = object.optString("domain", "");
            deviceParam.domainPort = object.optInt("domain_port", 0);
            deviceParam.province = object.optString("province","");
            deviceParam.city = object.optString("city", "");
            deviceParam.longitude = object.optDouble("longitude",0);
            deviceParam.latitude = object.optDouble("latitude",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceParam;
    }

    public String toString() {
        // Falls back to Object.toString if pretty printing with an indent of 4 throws.
        String string = super.toString();
        try {
            string = toJSONObject().toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return string;
    }

    public boolean equals(Object o) {
        // Serial numbers match ignoring case, so "ab12" equals "AB12". A null deviceSn on this
        // side leaves only identity equality.
        return super.equals(o) || (o instanceof DeviceParam && deviceSn != null && deviceSn.equalsIgnoreCase(((DeviceParam) o).deviceSn));
    }


}
