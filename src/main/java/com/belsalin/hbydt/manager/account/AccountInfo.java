/*
 * Mutable data object for the logged-in account, with a JSON round trip. toJSON writes every field
 * under a snake_case key and fromJSON reads the same keys, so a key added to one must be added to
 * the other. String fields start as empty strings rather than null, and reset returns every field
 * to its default. Login state is derived from accountType and accountId alone.
 */
package com.belsalin.hbydt.manager.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录账号信息对象
 */

public final class AccountInfo {

    /**
     * Stored in accountType and written to JSON as account_type. 0 is also the fromJSON default,
     * so a missing key reads as not logged in.
     */
    public static final int ACCOUNT_TYPE_UNKNOWN = 0;                        // 未知类型账号
    public static final int ACCOUNT_TYPE_LOCAL = 1;                          // 本地账号(包括: 本地游客账号, 公共账号)
    public static final int ACCOUNT_TYPE_HB_YDT = 2;                         // 应用自有账号
    public static final int ACCOUNT_TYPE_TENCENT_QQ = 3;                     // 腾讯QQ
    public static final int ACCOUNT_TYPE_TENCENT_WECHAT = 4;                 // 腾讯微信
    public static final int ACCOUNT_TYPE_SINA_WEIBO = 5;
    public static final int ACCOUNT_TYPE_FACEBOOK = 6;
    public static final int ACCOUNT_TYPE_TWITTER = 7;

    /**
     * An accountId value that, together with ACCOUNT_TYPE_LOCAL, marks the local guest account.
     */
    public static final String LOCAL_GUEST_ACCOUNT = "LOCAL_GUEST_ACCOUNT@HBYDT";
    /**
     * isLocalAccount does not match this id; only the guest id counts as local there.
     */
    protected static final String LOCAL_PUBLIC_ACCOUNT = "LOCAL_PUBLIC_ACCOUNT@HBYDT";

    public String loginName = "";           // 登录账号名
    public String loginPassword = "";       // 登陆密码
    public String accountId = "";           // 登录账号ID
    public String accountName = "";         // 登录账号昵称
    public String email = "";               // 登录账号对应邮箱
    public String phoneNumber = "";         // 登录账号对应手机号
    public String nickname = "";            // 昵称
    public String avatarUrl = "";           // 头像url下载地址(http)
    public int accountType = ACCOUNT_TYPE_UNKNOWN;          // 登录账号类型
    public long lastLoginTime = 0;          // 最近一次登陆时间
    public String myDeviceVerify = "";      // 我的设备校验码

    public AccountInfo() {}

    /**
     * A null password is stored as an empty string. accountId stays empty, so the new object is
     * not logged in until accountId is set.
     */
    public AccountInfo(String name, String password, int type) {
        loginName = name;
        loginPassword = null != password ? password : "";
        accountType = type;
    }

    /**
     * True only for type LOCAL with the guest id; a LOCAL account whose id is LOCAL_PUBLIC_ACCOUNT
     * returns false.
     */
    public boolean isLocalAccount() {
        if (ACCOUNT_TYPE_LOCAL == accountType
                && null != accountId
                && accountId.equals(LOCAL_GUEST_ACCOUNT)) {
            return true;
        }
        return false;
    }

    /**
     * Any type other than UNKNOWN with a non-empty accountId counts as logged in, including the
     * local guest account.
     */
    public boolean isLogined() {
        if (ACCOUNT_TYPE_UNKNOWN == accountType || null == accountId || accountId.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * After reset, isLogined returns false and isLocalAccount returns false.
     */
    public void reset() {
        loginName = "";
        loginPassword = "";
        accountType = ACCOUNT_TYPE_UNKNOWN;
        accountId = "";
        email = "";
        phoneNumber = "";
        nickname = "";
        accountName = "";
        avatarUrl = "";
        lastLoginTime = 0;
        myDeviceVerify = "";
    }

    public String toJSON() {
        JSONObject json = toJSONObject();
        return json.toString();
    }

    /**
     * A JSONException is only logged, so a partly filled object can be returned.
     */
    private JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("login_name", loginName);
            json.put("login_password", loginPassword);

            json.put("account_type", accountType);
            json.put("account_id", accountId);
            json.put("account_name", accountName);
            json.put("nickname", nickname);

            json.put("email", email);
            json.put("phone_number", phoneNumber);
            json.put("avatar_url", avatarUrl);
            json.put("last_login_time", lastLoginTime);

            json.put("my_device_verify", myDeviceVerify);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Never returns null. Missing keys take their defaults, and unparsable text logs the exception
     * and returns an all-default object, which isLogined reports as logged out.
     */
    public static AccountInfo fromJSON(String jsonString) {
        AccountInfo account = new AccountInfo();
        try {
            JSONObject json = new JSONObject(jsonString);
            account.loginName = json.optString("login_name", "");
            account.loginPassword = json.optString("login_password", "");
            account.accountType = json.optInt("account_type", 0);
            account.accountId = json.optString("account_id", "");
            account.accountName = json.optString("account_name", "");
            account.nickname = json.optString("nickname", "");
            account.email = json.optString("email", "");
            account.phoneNumber = json.optString("phone_number", "");
            account.avatarUrl = json.optString("avatar_url", "");
            account.lastLoginTime = json.optLong("last_login_time", 0);
            account.myDeviceVerify = json.optString("my_device_verify", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * Pretty-prints with 4-space indentation and falls back to Object.toString if serialization
     * throws.
     */
    public String toString() {
        String text = super.toString();
        try {
            JSONObject json = toJSONObject();
            text = json.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

}
