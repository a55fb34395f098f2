/*
 * Turns a scanned QR string of name=value pairs, separated by semicolons, into a JSONObject that
 * holds only the keys declared here. Key names match case-insensitively and are stored under the
 * constant spelling. Any field whose name is not recognised, or that has no '=', is treated as a
 * device serial number. A bare code like "ABC123" therefore yields qrClass=device and sn=ABC123.
 */
package com.belsalin.hbydt.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码字符串工具类
 */
public class QRCode {
    /**
     * 键值对分隔符
     */
    private static final String QRCODE_SEPARATOR = ";";
    /**
     * 名称与值分隔符
     */
    private static final String NAME_VALUE_SEPARATOR = "=";
    /**
     * 二维码中类型键：qrClass
     */
    public static final String QRCODE_QRCLASS_KEY = "qrClass";
    /**
     * 二维码中类型值：device
     */
    public static final String QRCODE_QRCLASS_VALUE_DEVCIE = "device";
    /**
     * 二维码中设备键：sn
     */
    public static final String QRCODE_SN_KEY = "sn";
    /**
     * 二维码中版本键：hw
     */
    public static final String QRCODE_HW_KEY = "hw";
    /**
     * 二维码中群组键：groupId
     */
    public static final String QRCODE_GROUP_KEY = "groupId";
    /**
     * 二维码中账号键：userId
     */
    public static final String QRCODE_USERID_KEY = "userId";

    /**
     * 解析扫描出来的字符串
     */
    public static JSONObject parseQRCode(String qrCode) {
        JSONObject obj = null;
        // Null or empty input gives null rather than an empty object.
        if (qrCode == null || qrCode.length() == 0) {
            return obj;
        }

        obj = new JSONObject();
        String[] fields = qrCode.split(QRCODE_SEPARATOR);
        for (String field : fields) {
            // Only the text between the first and second '=' is kept as the value, so "sn=a=b"
            // stores "a".
            String[] part = field.split(NAME_VALUE_SEPARATOR);
            try {
                if (part.length >= 2) {
                    String key = part[0].trim();
                    String value = part[1].trim();
                    // Later fields overwrite earlier ones; for example, "SN=1;sn=2" ends with
                    // sn=2.
                    if (key.equalsIgnoreCase(QRCODE_QRCLASS_KEY)) {
                        obj.put(QRCODE_QRCLASS_KEY, value);
                    } else if (key.equalsIgnoreCase(QRCODE_SN_KEY)) {
                        obj.put(QRCODE_SN_KEY, value);
                    } else if (key.equalsIgnoreCase(QRCODE_USERID_KEY)) {
                        obj.put(QRCODE_USERID_KEY, value);
                    } else if (key.equalsIgnoreCase(QRCODE_GROUP_KEY)) {
                        obj.put(QRCODE_GROUP_KEY, value);
                    } else if (key.equalsIgnoreCase(QRCODE_HW_KEY)) {
                        obj.put(QRCODE_HW_KEY, value);
                    } else {
                        // For an unknown key, its value is kept as the serial. qrClass is forced
                        // to device even if an earlier field set another class.
                        obj.put(QRCODE_QRCLASS_KEY, QRCODE_QRCLASS_VALUE_DEVCIE);
                        obj.put(QRCODE_SN_KEY, value);
                    }
                } else {
                    String value = part[0].trim();
                    obj.put(QRCODE_QRCLASS_KEY, QRCODE_QRCLASS_VALUE_DEVCIE);
                    obj.put(QRCODE_SN_KEY, value);
                }
            } catch (JSONException e) {
                obj = null;
            }
        }
        return obj;
    }
}
