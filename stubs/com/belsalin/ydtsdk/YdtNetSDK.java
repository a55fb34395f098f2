// Stand-in: local replacement of the cloud service client (not the maker's SDK). Accounts, devices, friends,
// circles, alarms, files and version info live as JSON files in the YdtStore directory; calls are synchronous.
// Changes to friends and circles are announced to the other accounts through YdtIMSdk.push, as the server would.
package com.belsalin.ydtsdk;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.belsalin.ydtsdk.ParamClass.YdtVersionInfo;
import com.belsalin.ydtsdk.xmlParse.YdtXmlParser;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.belsalin.ydtsdk.YdtSdkErrorCode.*;

public class YdtNetSDK {
    public interface YdtErrorListener {
        void onYdtError(int error);
    }

    private static final String TAG = "YdtNetSDK";
    // The app (BaseActivity) reads -5021 as "this account was logged in elsewhere".
    private static final int ERR_ACCESS_TOKEN_REPLACED = -5021;
    private static final int MAX_CIRCLE_MEMBERS = 100;
    private static final int MAX_CIRCLE_RESOURCES = 100;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SERVED = "http://127\\.0\\.0\\.1:\\d+/.*";

    private final List<YdtErrorListener> mListeners = new CopyOnWriteArrayList<>();
    private String mUserId;
    private String mToken = "";
    private JSONObject mLoginLog;

    /**
     * The developer id, app id and app key are ignored in this stub: no credentials are checked,
     * and init only opens the store and registers the simulated devices, so any values let the app
     * start.
     */
    public synchronized void init(Context context, String developerId, String appId, String appKey) {
        YdtStore.init(context);
        registerSimulatedDevices();
    }

    // The simulated devices of the device stand-in's settings file ("ydt.devices.file") register themselves
    // with the cloud as real devices do: each serial the store does not know yet is added without an owner.
    private static void registerSimulatedDevices() {
        byte[] data = YdtStore.readFile(new File(System.getProperty("ydt.devices.file", "stubs/devices.json")));
        JSONObject devs = YdtStore.load("devices");
        try {
            JSONArray list = data == null ? new JSONArray() : new JSONObject(new String(data, "UTF-8")).getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                if (snKey(devs, o.getString("serial")) != null) continue;
                JSONObject d = child(devs, o.getString("serial"));
                put(d, "id", newId("d"));
                put(d, "owner", "");
                put(d, "name", o.optString("name"));
                put(d, "channels", o.optInt("channels"));
                if (!o.optString("vvid").isEmpty()) {
                    put(d, "netType", "VV");
                    put(d, "vnIp", o.optString("vvid"));
                    put(d, "vnPort", o.optInt("port"));
                }
                if (!o.optString("domain").isEmpty()) {
                    put(d, "domain", o.optString("domain"));
                    put(d, "domainPort", o.optInt("port"));
                }
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "device settings unreadable: " + e);
        }
        YdtStore.save("devices", devs);
    }

    public synchronized void addErrorListener(YdtErrorListener listener) {
        // Screens add their listener on every resume: one per listener class is kept.
        for (YdtErrorListener l : mListeners) {
            if (l.getClass() == listener.getClass()) mListeners.remove(l);
        }
        mListeners.add(listener);
    }

    // ---------------------------------------------------------------- accounts

    public synchronized YdtCheckCodeInfo getMessageCheckCode(String addr, String language) {
        YdtCheckCodeInfo r = new YdtCheckCodeInfo();
        r.nRecvAddrType = addrType(addr);
        if (r.nRecvAddrType == 0) {
            r.nErrorCode = badAddress(addr);
            return r;
        }
        // In this stub the check code is never sent to the phone or mailbox: it is kept in the
        // "checkcodes" store and written to a checkcode-<address>.txt file and to the log for the
        // tester to read, and the language argument is ignored.
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        JSONObject codes = YdtStore.load("checkcodes");
        put(codes, addr.toLowerCase(Locale.US), code);
        YdtStore.save("checkcodes", codes);
        YdtStore.writeFile(codeFile(addr), code.getBytes());
        Log.i(TAG, "check code for " + addr + ": " + code);
        return r;
    }

    public synchronized YdtUserInfo registerCheckAndLogin(String addr, String code, String extra) {
        YdtUserInfo r = new YdtUserInfo();
        int type = addrType(addr);
        JSONObject users = YdtStore.load("users");
        if (type == 0) {
            r.nErrorCode = badAddress(addr);
        } else if (findUser(users, addr) != null) {
            r.nErrorCode = type == 1 ? ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED : ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED;
        } else if ((r.nErrorCode = useCode(addr, code)) == 0) {
            String id = newUser(users);
            put(users.optJSONObject(id), type == 1 ? "phone" : "email", addr);
            return login(addr, users, id);
        }
        return logged(addr, r);
    }

    public synchronized YdtUserInfo findPassowrdCheckAndLogin(String addr, String code, String extra) {
        YdtUserInfo r = new YdtUserInfo();
        JSONObject users = YdtStore.load("users");
        String id = findUser(users, addr);
        if (id == null) {
            r.nErrorCode = ERR_ACCOUNT_NOT_EXIST;
        } else if ((r.nErrorCode = useCode(addr, code)) == 0) {
            return login(addr, users, id);
        }
        return logged(addr, r);
    }

    public synchronized YdtUserInfo loginByYdtAccount(String name, String password, String extra) {
        YdtUserInfo r = new YdtUserInfo();
        JSONObject users = YdtStore.load("users");
        String id = findUser(users, name);
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            r.nErrorCode = ERR_ACCOUNT_WRONG_PARAMETER;
        } else if (id == null) {
            r.nErrorCode = ERR_ACCOUNT_NOT_EXIST;
        } else if (!hash(id, password).equals(users.optJSONObject(id).optString("password"))) {
            r.nErrorCode = ERR_ACCOUNT_NAME_DISMATCH_PASSWORD;
        } else {
            return login(name, users, id);
        }
        return logged(name, r);
    }

    public YdtUserInfo loginYdtByQQ(String nickname, String openId, String extra) {
        return loginByPlatform("qq", nickname, openId);
    }

    public YdtUserInfo loginYdtByWeiXin(String nickname, String openId, String extra) {
        return loginByPlatform("weixin", nickname, openId);
    }

    public YdtUserInfo loginYdtByWeiBo(String nickname, String openId, String extra) {
        return loginByPlatform("weibo", nickname, openId);
    }

    /**
     * QQ, WeChat and Weibo logins are never checked with those platforms in this stub: any
     * non-empty openId logs in, and an openId seen for the first time creates a new account under
     * that platform's key.
     */
    private synchronized YdtUserInfo loginByPlatform(String platform, String nickname, String openId) {
        YdtUserInfo r = new YdtUserInfo();
        if (openId == null || openId.isEmpty()) {
            r.nErrorCode = ERR_ACCOUNT_WRONG_PARAMETER;
            return logged(nickname, r);
        }
        JSONObject users = YdtStore.load("users");
        for (String id : keys(users)) {
            if (openId.equals(users.optJSONObject(id).optString(platform))) return login(nickname, users, id);
        }
        String id = newUser(users);
        put(users.optJSONObject(id), platform, openId);
        put(users.optJSONObject(id), "nickName", nickname == null ? "" : nickname);
        return login(nickname, users, id);
    }

    public synchronized void logoutYdt() {
        JSONObject users = YdtStore.load("users");
        JSONObject u = me(users);
        if (u != null && mToken.equals(u.optString("token"))) {
            u.remove("token");
            YdtStore.save("users", users);
        }
        mUserId = null;
        mToken = "";
    }

    public synchronized String getAccessToken() {
        return mToken;
    }

    public synchronized int checkTokenAvailability() {
        JSONObject u = me(YdtStore.load("users"));
        if (u == null) return noSession();
        return mToken.equals(u.optString("token")) ? ERR_SUCCESS : ERR_ACCESS_TOKEN_REPLACED;
    }

    public synchronized YdtUserInfo getAccountInfo(String key) {
        JSONObject users = YdtStore.load("users");
        String id = findUser(users, key);
        if (id != null) return userInfo(id, users.optJSONObject(id));
        YdtUserInfo r = new YdtUserInfo();
        r.nErrorCode = ERR_ACCOUNT_NOT_EXIST;
        return r;
    }

    public synchronized int setPassword(String password) {
        if (password == null || password.isEmpty()) return ERR_ACCOUNT_WRONG_PARAMETER;
        return mUserId == null ? noSession() : updateMe("password", hash(mUserId, password));
    }

    public synchronized int modifyAccountPassword(String oldPassword, String newPassword) {
        JSONObject u = me(YdtStore.load("users"));
        if (u == null) return noSession();
        if (!hash(mUserId, oldPassword).equals(u.optString("password"))) return ERR_ACCOUNT_NAME_DISMATCH_PASSWORD;
        return setPassword(newPassword);
    }

    public synchronized int setNickname(String nickname) {
        return updateMe("nickName", nickname);
    }

    public synchronized int setUserAvatarUrl(String avatarUrl) {
        return updateMe("avatarUrl", avatarUrl);
    }

    public synchronized int bindPhoneNumberOrEmail(String code, String addr) {
        JSONObject users = YdtStore.load("users");
        if (me(users) == null) return noSession();
        int type = addrType(addr);
        if (type == 0) return badAddress(addr);
        String other = findUser(users, addr);
        if (other != null && !other.equals(mUserId)) {
            return type == 1 ? ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED : ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED;
        }
        int error = useCode(addr, code);
        return error != 0 ? error : updateMe(type == 1 ? "phone" : "email", addr);
    }

    public synchronized String getUID() {
        JSONObject sdk = YdtStore.load("sdk");
        if (!sdk.has("uid")) {
            put(sdk, "uid", UUID.randomUUID().toString());
            YdtStore.save("sdk", sdk);
        }
        return sdk.optString("uid");
    }

    public synchronized JSONObject getYdtLoginLog() {
        try {
            return mLoginLog == null ? null : new JSONObject(mLoginLog.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * In this stub the log only goes to Logcat and is sent nowhere.
     */
    public void sendLog(JSONObject log) {
        Log.i(TAG, "log: " + log);
    }

    public synchronized YdtGlobalConfigParam getGlobalParametersInfo() {
        YdtGlobalConfigParam r = new YdtGlobalConfigParam();
        JSONObject config = YdtStore.load("config");
        // Nothing stored: "no data", as YdtXmlParser reports an empty answer.
        r.nErrorCode = config.has("playDuration") ? ERR_SUCCESS : ERR_BAD_NETWORK;
        r.playDuration = config.optInt("playDuration");
        return r;
    }

    /** The server answers the stored version info as XML, read with the SDK's own parser; nothing stored is
     *  an empty answer. */
    public synchronized YdtVersionInfo queryNewVersion() {
        YdtVersionInfo r = new YdtVersionInfo();
        JSONObject v = YdtStore.load("version");
        String xml = "";
        if (v.has("versionCode")) {
            try {
                StringWriter w = new StringWriter();
                XmlSerializer x = Xml.newSerializer();
                x.setOutput(w);
                x.startTag(null, "root");
                String[][] tags = {{"code", "0"}, {"LastVer", v.optString("versionCode")},
                        {"LastUrl", v.optString("downloadUrl")}, {"LastDesc", v.optString("versionDescription")},
                        {"Check", v.optString("checkCode")}};
                for (String[] t : tags) {
                    x.startTag(null, t[0]).text(t[1]).endTag(null, t[0]);
                }
                x.endTag(null, "root").endDocument();
                xml = w.toString();
            } catch (IOException e) {
                Log.w(TAG, "version answer: " + e);
            }
        }
        YdtXmlParser.parseNewVersion(xml, r);
        return r;
    }

    // ---------------------------------------------------------------- files

    public synchronized AlarmUploadResultInfo uploadFile(byte[] content, String fileExt) {
        AlarmUploadResultInfo r = new AlarmUploadResultInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
        } else if (content == null) {
            r.nErrorCode = ERR_INVALID_PARAMETER;
        } else {
            File f = new File(new File(YdtStore.dir(), "files"), newId("f") + "." + fileExt);
            r.nErrorCode = YdtStore.writeFile(f, content) ? ERR_SUCCESS : ERR_UNKNOWN;
            r.downloadUrl = YdtStore.url("files/" + f.getName());
        }
        return r;
    }

    public synchronized YdtDownloadFileInfo downloadFile(String url) {
        YdtDownloadFileInfo r = new YdtDownloadFileInfo();
        File f = storeFile(url);
        r.fileContent = f == null ? null : YdtStore.readFile(f);
        if (r.fileContent == null) {
            r.nErrorCode = ERR_INVALID_PARAMETER;
        } else {
            int dot = f.getName().lastIndexOf('.');
            r.fileExt = dot < 0 ? "" : f.getName().substring(dot + 1);
        }
        return r;
    }

    public synchronized YdtDownloadFileInfo downloadFile(String url, String checkCode, String savePath) {
        YdtDownloadFileInfo r = downloadFile(url);
        if (r.nErrorCode == 0 && checkCode != null && !checkCode.isEmpty()
                && !checkCode.equalsIgnoreCase(hex("MD5", r.fileContent))) {
            r.nErrorCode = ERR_INVALID_PARAMETER;
        } else if (r.nErrorCode == 0 && !YdtStore.writeFile(new File(savePath), r.fileContent)) {
            r.nErrorCode = ERR_UNKNOWN;
        }
        return r;
    }

    // ---------------------------------------------------------------- devices

    public synchronized YdtDeviceInfo getSpecifiedDeviceWithoutLogin(String sn) {
        YdtDeviceInfo r = new YdtDeviceInfo();
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (key == null) {
            r.nErrorCode = ERR_DEVICE_NOT_FIND;
        } else if (!devs.optJSONObject(key).optString("owner").isEmpty()) {
            ownedElsewhere(r, devs.optJSONObject(key).optString("owner"));
        } else {
            r.deviceList.add(devParam(key, devs.optJSONObject(key), 0));
        }
        return r;
    }

    public synchronized YdtBindingDeviceInfo getBindingDeviceInfo(String sn) {
        YdtBindingDeviceInfo r = new YdtBindingDeviceInfo();
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (key == null) {
            r.nErrorCode = ERR_DEVICE_NOT_FIND;
            return r;
        }
        JSONObject d = devs.optJSONObject(key);
        YdtDeviceParam p = devParam(key, d, 0);
        JSONObject owner = YdtStore.load("users").optJSONObject(d.optString("owner"));
        if (owner != null) {
            r.deviceOwnerName = owner.optString("userName");
            r.deviceOwnerPhone = owner.optString("phone");
            r.deviceOwnerEmail = owner.optString("email");
        }
        r.deviceId = p.devId;
        r.deviceName = p.devName;
        r.deviceChannelCount = p.devChannelCount;
        r.deviceRegType = p.devNetType;
        r.deviceVNIp = p.devVNIp;
        r.deviceAppPort = p.devVNPort;
        r.deviceDomain = p.devDomain;
        r.deviceMapPort = p.devDomainPort;
        r.isSupportRtsp = p.isSupportRtsp;
        return r;
    }

    public synchronized YdtDeviceInfo getDevices(String type, String friendId, String verify) {
        YdtDeviceInfo r = new YdtDeviceInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        }
        JSONObject devs = YdtStore.load("devices");
        StringBuilder seen = new StringBuilder();
        for (String sn : keys(devs)) {
            JSONObject d = devs.optJSONObject(sn);
            String owner = d.optString("owner");
            JSONObject shares = child(d, "shares");
            YdtDeviceParam p = null;
            if ("myself".equals(type) && mUserId.equals(owner)) {
                p = devParam(sn, d, 0);
            } else if ("fromfriend".equals(type) && owner.equals(friendId) && shares.has(mUserId)) {
                p = devParam(sn, d, 1);
                p.sharedChannels = ints(shares.optJSONArray(mUserId));
            } else if ("tofriend".equals(type) && mUserId.equals(owner) && shares.has(friendId)) {
                p = devParam(sn, d, 0);
                p.sharedChannels = ints(shares.optJSONArray(friendId));
            } else if (!"myself".equals(type) && !"fromfriend".equals(type) && !"tofriend".equals(type)) {
                r.nErrorCode = ERR_INVALID_PARAMETER;
                return r;
            }
            if (p != null) {
                r.deviceList.add(p);
                seen.append(sn).append(d.toString());
            }
        }
        r.lastverify = hex("MD5", seen.toString().getBytes());
        r.isDifferent = !r.lastverify.equals(verify);
        return r;
    }

    public synchronized YdtDeviceInfo getDemoDevices(String extra) {
        YdtDeviceInfo r = new YdtDeviceInfo();
        JSONObject devs = YdtStore.load("devices");
        for (String sn : keys(devs)) {
            if (devs.optJSONObject(sn).optBoolean("demo")) r.deviceList.add(devParam(sn, devs.optJSONObject(sn), 2));
        }
        return r;
    }

    public synchronized YdtDeviceInfo addDeviceBySN(String sn, String name, String user, String password, int channels) {
        return addDevice(sn, name, user, password, null, 0, channels);
    }

    public synchronized YdtDeviceInfo addDeviceByDomain(String sn, String name, String user, String password,
                                                        String domain, int domainPort, int channels) {
        return addDevice(sn, name, user, password, domain, domainPort, channels);
    }

    private YdtDeviceInfo addDevice(String sn, String name, String user, String password,
                                    String domain, int domainPort, int channels) {
        YdtDeviceInfo r = new YdtDeviceInfo();
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        } else if (sn == null || sn.isEmpty()) {
            r.nErrorCode = ERR_DEVICE_WRONG_SN;
            return r;
        } else if (key == null && domain == null) {
            r.nErrorCode = ERR_DEVICE_NOT_FIND;
            return r;
        }
        JSONObject d = key == null ? child(devs, key = sn) : devs.optJSONObject(key);
        String owner = d.optString("owner");
        if (!owner.isEmpty() && !owner.equals(mUserId)) {
            ownedElsewhere(r, owner);
            return r;
        }
        if (!d.has("id")) put(d, "id", newId("d"));
        if (owner.isEmpty()) put(d, "weight", myDeviceCount(devs));
        put(d, "owner", mUserId);
        if (name != null && !name.isEmpty()) put(d, "name", name);
        put(d, "user", user);
        put(d, "password", password);
        if (channels > 0) put(d, "channels", channels);
        if (domain != null) {
            put(d, "domain", domain);
            put(d, "domainPort", domainPort);
        }
        YdtStore.save("devices", devs);
        r.deviceList.add(devParam(key, d, 0));
        return r;
    }

    public synchronized int modifyDevice(String deviceId, String name, String user, String password, int domainPort) {
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, deviceId);
        int error = checkOwner(devs, sn);
        if (error != 0) return error;
        JSONObject d = devs.optJSONObject(sn);
        put(d, "name", name);
        put(d, "user", user);
        put(d, "password", password);
        put(d, "domainPort", domainPort);
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    public synchronized int unboundDevice(String deviceId) {
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, deviceId);
        int error = checkOwner(devs, sn);
        return error != 0 ? error : setOwner(devs, sn, "");
    }

    public synchronized int unboundDeviceAndBindToMe(String deviceId) {
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, deviceId);
        if (mUserId == null) return noSession();
        return sn == null ? ERR_DEVICE_WRONG_DEVICE_ID : setOwner(devs, sn, mUserId);
    }

    public synchronized int bindGWDevice(String deviceId, String doorSn, String hardwareVer) {
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, deviceId);
        if (mUserId == null) return noSession();
        if (sn == null) return ERR_DEVICE_WRONG_DEVICE_ID;
        JSONObject d = devs.optJSONObject(sn);
        String owner = d.optString("owner");
        if (!owner.isEmpty() && !owner.equals(mUserId)) return ERR_DEVICE_HAS_OWNER;
        put(d, "owner", mUserId);
        put(child(d, "gateways"), doorSn, hardwareVer);
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    public synchronized int deleteSharedDevice(String sn) {
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (mUserId == null) return noSession();
        if (key == null || child(devs.optJSONObject(key), "shares").remove(mUserId) == null) return ERR_DEVICE_NOT_FIND;
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    public synchronized int shareDeviceToOthers(Boolean isShare, List<String> othersId, String resId, String resType,
                                                String resName, List<Integer> channels) {
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, resId);
        int error = checkOwner(devs, sn);
        if (error != 0) return error;
        JSONObject users = YdtStore.load("users");
        JSONObject shares = child(devs.optJSONObject(sn), "shares");
        for (String other : othersId) {
            if (!users.has(other)) return ERR_ACCOUNT_WRONG_USERID;
            if (isShare) {
                put(shares, other, new JSONArray(channels == null ? new ArrayList<Integer>() : channels));
            } else {
                shares.remove(other);
            }
        }
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    public synchronized YdtSmsServerInfo getSmsServer(String deviceId) {
        YdtSmsServerInfo r = new YdtSmsServerInfo();
        JSONObject devs = YdtStore.load("devices");
        String sn = snById(devs, deviceId);
        JSONObject d = sn == null ? null : devs.optJSONObject(sn);
        if (d == null) {
            r.nErrorCode = ERR_SMS_WRONG_DEVICEID;
        } else if (d.optString("streamIp").isEmpty()) {
            r.nErrorCode = ERR_SMS_NOT_FIND_HOST;
        } else {
            r.smsServerIp = d.optString("streamIp");
            r.smsPort = d.optInt("streamPort");
            r.deviceStatus = d.optInt("status");
        }
        return r;
    }

    public synchronized YdtNetStreamUrlInfo getChannelNetStreamUrl(String sn, int channel, int streamType,
                                                                   String server, String protocol) {
        YdtNetStreamUrlInfo r = new YdtNetStreamUrlInfo();
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        JSONObject d = key == null ? null : devs.optJSONObject(key);
        if (d == null) {
            r.nErrorCode = ERR_DEVICE_NOT_FIND;
        } else if (d.optString("streamIp").isEmpty()) {
            r.nErrorCode = ERR_SMS_NOT_FIND_HOST;
        } else {
            r.url = protocol + "://" + d.optString("streamIp") + ":" + d.optInt("streamPort") + "/" + key + "/"
                    + channel + "/" + streamType;
        }
        return r;
    }

    public synchronized YdtLocalCameraInfo registerLocalCamara(String name) {
        YdtLocalCameraInfo r = new YdtLocalCameraInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        }
        JSONObject devs = YdtStore.load("devices");
        String sn = null;
        for (String key : keys(devs)) {
            JSONObject d = devs.optJSONObject(key);
            if (d.optBoolean("phone") && mUserId.equals(d.optString("owner"))) sn = key;
        }
        if (sn == null) {
            sn = newId("P").toUpperCase(Locale.US);
            JSONObject d = child(devs, sn);
            put(d, "id", newId("d"));
            put(d, "phone", true);
            put(d, "owner", mUserId);
            put(d, "channels", 1);
            put(d, "streamIp", System.getProperty("ydt.stream.ip", "127.0.0.1"));
            put(d, "streamPort", Integer.getInteger("ydt.stream.port", 5004));
        }
        JSONObject d = devs.optJSONObject(sn);
        put(d, "name", name);
        YdtStore.save("devices", devs);
        r.deviceSn = sn;
        r.deviceId = d.optString("id");
        r.deviceName = name;
        r.nChannelCount = d.optInt("channels");
        r.streamIp = d.optString("streamIp");
        r.streamPort = d.optInt("streamPort");
        return r;
    }

    // ---------------------------------------------------------------- alarms

    public synchronized int bindDeviceAlarm(String sn, String password, int shareType, int bind) {
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (mUserId == null) return noSession();
        if (key == null) return ERR_DEVICE_NOT_FIND;
        JSONObject d = devs.optJSONObject(key);
        if (!mUserId.equals(d.optString("owner")) || !d.optString("password").equals(password == null ? "" : password)) {
            return ERR_ALARM_NO_PERMISSION;
        }
        if (bind != 0) {
            put(child(d, "alarmUsers"), mUserId, true);
        } else {
            child(d, "alarmUsers").remove(mUserId);
        }
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    public synchronized AlarmInformation getAlarmList(String sn, long beginTime, long endTime, int offset, int count) {
        AlarmInformation r = new AlarmInformation();
        if ((r.nErrorCode = alarmAccess(sn)) != 0) return r;
        JSONObject alarms = YdtStore.load("alarms");
        for (String id : keys(alarms)) {
            AlarmParam a = alarmParam(id, alarms.optJSONObject(id));
            if (a.deviceSn.equalsIgnoreCase(sn) && a.alarmTime >= beginTime && a.alarmTime <= endTime) r.alarmList.add(a);
        }
        Collections.sort(r.alarmList, new Comparator<AlarmParam>() {
            @Override
            public int compare(AlarmParam lhs, AlarmParam rhs) {
                return lhs.alarmTime == rhs.alarmTime ? 0 : (lhs.alarmTime > rhs.alarmTime ? -1 : 1);
            }
        });
        int from = Math.min(Math.max(offset, 0), r.alarmList.size());
        r.alarmList = new ArrayList<>(r.alarmList.subList(from, Math.min(from + Math.max(count, 0), r.alarmList.size())));
        return r;
    }

    public synchronized AlarmInformation getSingleAlarmInfo(String alarmId) {
        AlarmInformation r = new AlarmInformation();
        JSONObject a = YdtStore.load("alarms").optJSONObject(alarmId == null ? "" : alarmId);
        if (a == null) {
            r.nErrorCode = mUserId == null ? noSession() : ERR_INVALID_PARAMETER;
        } else if ((r.nErrorCode = alarmAccess(a.optString("sn"))) == 0) {
            r.alarmList.add(alarmParam(alarmId, a));
        }
        return r;
    }

    private int alarmAccess(String sn) {
        if (mUserId == null) return noSession();
        JSONObject devs = YdtStore.load("devices");
        String key = snKey(devs, sn);
        if (key == null) return ERR_DEVICE_NOT_FIND;
        return child(devs.optJSONObject(key), "alarmUsers").has(mUserId) ? ERR_SUCCESS : ERR_ALARM_NO_PERMISSION;
    }

    private static AlarmParam alarmParam(String id, JSONObject a) {
        AlarmParam p = new AlarmParam();
        p.alarmId = id;
        p.deviceSn = a.optString("sn");
        p.alarmType = a.optString("type");
        p.alarmTime = a.optLong("time");
        p.alarmUpTime = a.optLong("upTime", p.alarmTime);
        p.channel = a.optString("channel");
        p.recBeginTime = a.optLong("recBegin");
        p.recEndTime = a.optLong("recEnd");
        p.timezoneOffset = a.optLong("timezoneOffset", -1);
        JSONArray pictures = a.optJSONArray("pictures");
        for (int i = 0; pictures != null && i < pictures.length(); i++) {
            PictureParam pp = new PictureParam();
            // a picture kept in the store is named by its path there, and handed out at its http address
            pp.url = pictures.optString(i).contains("://") ? pictures.optString(i) : YdtStore.url(pictures.optString(i));
            p.pictures.add(pp);
        }
        return p;
    }

    // ---------------------------------------------------------------- friends

    public synchronized YdtFriendGroupInfo getFriendGroupList() {
        YdtFriendGroupInfo r = new YdtFriendGroupInfo();
        // In this stub the answer holds only the error code and no groups, even after
        // addFriendGroup has stored some.
        r.nErrorCode = mUserId == null ? noSession() : ERR_SUCCESS;
        return r;
    }

    public synchronized YdtFriendGroupInfo addFriendGroup(String groupName) {
        YdtFriendGroupInfo r = new YdtFriendGroupInfo();
        JSONObject users = YdtStore.load("users");
        JSONObject u = me(users);
        if (u == null) {
            r.nErrorCode = noSession();
        } else {
            put(child(u, "groups"), newId("g"), groupName);
            YdtStore.save("users", users);
        }
        return r;
    }

    public synchronized int modifyFriendGroupName(String groupId, String newGroupName) {
        JSONObject users = YdtStore.load("users");
        JSONObject u = me(users);
        if (u == null) return noSession();
        if (!child(u, "groups").has(groupId)) return ERR_INVALID_PARAMETER;
        put(child(u, "groups"), groupId, newGroupName);
        YdtStore.save("users", users);
        return ERR_SUCCESS;
    }

    public synchronized int deleteFriendGroup(String groupId) {
        JSONObject users = YdtStore.load("users");
        JSONObject u = me(users);
        if (u == null) return noSession();
        if (child(u, "groups").remove(groupId) == null) return ERR_INVALID_PARAMETER;
        YdtStore.save("users", users);
        JSONObject friends = YdtStore.load("friends");
        JSONObject mine = child(friends, mUserId);
        for (String id : keys(mine)) {
            if (groupId.equals(mine.optJSONObject(id).optString("groupId"))) put(mine.optJSONObject(id), "groupId", "");
        }
        YdtStore.save("friends", friends);
        return ERR_SUCCESS;
    }

    public synchronized YdtFriendInfo getFriends(int friendFlag, String extra) {
        YdtFriendInfo r = new YdtFriendInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        }
        JSONObject mine = child(YdtStore.load("friends"), mUserId);
        JSONObject users = YdtStore.load("users");
        for (String id : keys(mine)) {
            if (friendFlag == 5 || mine.optJSONObject(id).optInt("flag") == friendFlag) r.friendList.add(friendParam(users, mine, id));
        }
        return r;
    }

    public synchronized YdtFriendInfo applyForFriends(String friendName, String groupId, String desc) {
        return relate(friendName, groupId, desc, true);
    }

    public synchronized YdtFriendInfo agreeWithFriendsApplication(String friendName, String groupId) {
        return relate(friendName, groupId, null, false);
    }

    private YdtFriendInfo relate(String friendName, String groupId, String desc, boolean apply) {
        YdtFriendInfo r = new YdtFriendInfo();
        JSONObject users = YdtStore.load("users");
        String other = findUser(users, friendName);
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        } else if (other == null) {
            r.nErrorCode = ERR_ACCOUNT_NOT_EXIST;
            return r;
        }
        JSONObject friends = YdtStore.load("friends");
        JSONObject mine = child(friends, mUserId);
        JSONObject theirs = child(friends, other);
        int flag = mine.has(other) ? mine.optJSONObject(other).optInt("flag") : -1;
        boolean blocked = theirs.has(mUserId) && theirs.optJSONObject(mUserId).optInt("flag") == 4;
        if (other.equals(mUserId) || blocked || (!apply && flag != 2)) {
            r.nErrorCode = ERR_INVALID_PARAMETER;
            return r;
        }
        if (flag != 0) {
            long now = System.currentTimeMillis();
            JSONObject a = child(mine, other);
            JSONObject b = child(theirs, mUserId);
            put(a, "flag", apply ? 1 : 0);
            put(b, "flag", apply ? 2 : 0);
            put(a, "groupId", groupId == null ? "" : groupId);
            if (apply) {
                put(a, "desc", desc == null ? "" : desc);
                put(b, "desc", desc == null ? "" : desc);
                put(b, "groupId", "");
            }
            put(a, "time", now);
            put(b, "time", now);
            YdtStore.save("friends", friends);
            YdtIMSdk.push(other, apply ? YdtIMSdk.FRIEND_APPLY : YdtIMSdk.FRIEND_AGREE, mUserId, null);
        }
        r.friendList.add(friendParam(users, mine, other));
        return r;
    }

    public synchronized int refuseFriendApplication(String friendId) {
        return changeFriend(friendId, 3);
    }

    public synchronized int removeFriend(String friendId) {
        return changeFriend(friendId, -1);
    }

    public synchronized int pullFriendToBlacklist(String friendId) {
        return changeFriend(friendId, 4);
    }

    // refuse (3): my pending entry goes, the applicant sees 3; remove (-1): both entries go; black (4): mine becomes 4.
    private int changeFriend(String friendId, int how) {
        if (mUserId == null) return noSession();
        JSONObject friends = YdtStore.load("friends");
        JSONObject mine = child(friends, mUserId);
        JSONObject f = mine.optJSONObject(friendId == null ? "" : friendId);
        if (f == null || (how == 3 && f.optInt("flag") != 2)) return ERR_INVALID_PARAMETER;
        if (how == 4) {
            put(f, "flag", 4);
        } else {
            mine.remove(friendId);
            JSONObject other = child(friends, friendId);
            if (how == 3 && other.has(mUserId)) {
                put(other.optJSONObject(mUserId), "flag", 3);
            } else {
                other.remove(mUserId);
            }
        }
        YdtStore.save("friends", friends);
        if (how == -1) YdtIMSdk.push(friendId, YdtIMSdk.FRIEND_DELETE, mUserId, null);
        return ERR_SUCCESS;
    }

    public synchronized int moveFriendToGroup(String friendId, String groupId) {
        return setFriendField(friendId, "groupId", groupId);
    }

    public synchronized int modifyRemarkNameOfFriend(String friendId, String remarkName) {
        return setFriendField(friendId, "remark", remarkName);
    }

    private int setFriendField(String friendId, String field, String value) {
        if (mUserId == null) return noSession();
        JSONObject friends = YdtStore.load("friends");
        JSONObject f = child(friends, mUserId).optJSONObject(friendId == null ? "" : friendId);
        if (f == null) return ERR_INVALID_PARAMETER;
        put(f, field, value);
        YdtStore.save("friends", friends);
        return ERR_SUCCESS;
    }

    private YdtFriendParam friendParam(JSONObject users, JSONObject mine, String id) {
        JSONObject f = mine.optJSONObject(id);
        JSONObject u = users.optJSONObject(id);
        YdtFriendParam p = new YdtFriendParam();
        p.friendId = id;
        p.friendFlag = f.optInt("flag");
        p.friendName = u == null ? "" : u.optString("userName");
        p.friendNickname = u == null ? "" : u.optString("nickName");
        p.avatarUrl = u == null ? "" : served(u.optString("avatarUrl"));
        p.applyDesc = f.optString("desc");
        p.groupId = f.optString("groupId");
        p.groupName = child(child(users, mUserId), "groups").optString(p.groupId);
        p.remarkName = f.optString("remark");
        p.createTime = f.optLong("time");
        return p;
    }

    // ---------------------------------------------------------------- circles

    public synchronized YdtFriendsCircleInfo registerNewCircleOfFriends(String circleName, List<String> friendsId) {
        YdtFriendsCircleInfo r = new YdtFriendsCircleInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        }
        JSONObject circles = YdtStore.load("circles");
        JSONObject mine = child(YdtStore.load("friends"), mUserId);
        String id = newId("c");
        JSONObject c = child(circles, id);
        put(c, "name", circleName);
        put(c, "owner", mUserId);
        put(child(c, "members"), mUserId, "");
        List<String> failed = new ArrayList<>();
        for (String friend : friendsId == null ? new ArrayList<String>() : friendsId) {
            JSONObject f = mine.optJSONObject(friend);
            if (f != null && f.optInt("flag") == 0 && child(c, "members").length() < MAX_CIRCLE_MEMBERS) {
                put(child(c, "members"), friend, "");
            } else {
                failed.add(friend);
            }
        }
        YdtStore.save("circles", circles);
        for (String member : keys(child(c, "members"))) {
            if (!member.equals(mUserId)) YdtIMSdk.push(member, YdtIMSdk.MUC_INVITATION, id, null);
        }
        YdtFriendsCircleParam p = circleParam(id, c);
        p.failedFriendsList = failed;
        r.circleList.add(p);
        return r;
    }

    public synchronized int deleteCircleofFriends(String circleId) {
        JSONObject circles = YdtStore.load("circles");
        int error = circleAccess(circles, circleId, true);
        if (error != 0) return error;
        JSONObject gone = (JSONObject) circles.remove(circleId);
        YdtStore.save("circles", circles);
        for (String member : keys(child(gone, "members"))) {
            if (!member.equals(mUserId)) YdtIMSdk.push(member, YdtIMSdk.CIRCLE_DISSOLVED, circleId, null);
        }
        return ERR_SUCCESS;
    }

    public synchronized YdtFriendsCircleInfo joinCircleofFriends(String circleId, String nickname) {
        YdtFriendsCircleInfo r = new YdtFriendsCircleInfo();
        JSONObject circles = YdtStore.load("circles");
        JSONObject c = circles.optJSONObject(circleId == null ? "" : circleId);
        if (mUserId == null) {
            r.nErrorCode = noSession();
        } else if (c == null) {
            r.nErrorCode = ERR_INVALID_PARAMETER;
        } else if (!child(c, "members").has(mUserId)
                && (c.optBoolean("needConfirm") || child(c, "members").length() >= MAX_CIRCLE_MEMBERS)) {
            r.nErrorCode = ERR_ACCESS_ILLEGAL_PARAM;
        } else {
            // The count is the one before joining; the app adds the new member itself.
            r.circleList.add(circleParam(circleId, c));
            put(child(c, "members"), mUserId, nickname == null ? "" : nickname);
            YdtStore.save("circles", circles);
        }
        return r;
    }

    public synchronized int quitCircleofFriends(String circleId) {
        JSONObject circles = YdtStore.load("circles");
        int error = circleAccess(circles, circleId, false);
        return error != 0 ? error : dropMember(circles, circleId, mUserId);
    }

    public synchronized int removeMemberFromCircleofFriends(String circleId, String memberId) {
        JSONObject circles = YdtStore.load("circles");
        int error = circleAccess(circles, circleId, true);
        if (error != 0) return error;
        if (!circles.optJSONObject(circleId).optJSONObject("members").has(memberId)) return ERR_INVALID_PARAMETER;
        dropMember(circles, circleId, memberId);
        YdtIMSdk.push(memberId, YdtIMSdk.KICKED_OUT, circleId, null);
        return ERR_SUCCESS;
    }

    private int dropMember(JSONObject circles, String circleId, String memberId) {
        JSONObject c = circles.optJSONObject(circleId);
        child(c, "members").remove(memberId);
        JSONObject res = child(c, "resources");
        for (String id : keys(res)) {
            if (memberId.equals(res.optJSONObject(id).optString("member"))) res.remove(id);
        }
        YdtStore.save("circles", circles);
        return ERR_SUCCESS;
    }

    public synchronized YdtFriendsCircleInfo getAllJoinedCircles(String extra) {
        return findCircles(null);
    }

    public synchronized YdtFriendsCircleInfo searchFriendsCircleByCircleName(String circleName) {
        return findCircles(circleName == null ? "" : circleName);
    }

    private YdtFriendsCircleInfo findCircles(String name) {
        YdtFriendsCircleInfo r = new YdtFriendsCircleInfo();
        if (mUserId == null) {
            r.nErrorCode = noSession();
            return r;
        }
        JSONObject circles = YdtStore.load("circles");
        for (String id : keys(circles)) {
            JSONObject c = circles.optJSONObject(id);
            boolean match = name == null ? child(c, "members").has(mUserId) : (id.equals(name)
                    || c.optString("name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)));
            if (match) r.circleList.add(circleParam(id, c));
        }
        return r;
    }

    public synchronized YdtCircleMemberInfo getAllMembersInCircle(String circleId, String extra) {
        YdtCircleMemberInfo r = new YdtCircleMemberInfo();
        JSONObject circles = YdtStore.load("circles");
        if ((r.nErrorCode = circleAccess(circles, circleId, false)) != 0) return r;
        JSONObject members = circles.optJSONObject(circleId).optJSONObject("members");
        JSONObject users = YdtStore.load("users");
        for (String id : keys(members)) {
            JSONObject u = child(users, id);
            YdtCircleMemberParam p = new YdtCircleMemberParam();
            p.memberId = id;
            p.nickNameInCircle = members.optString(id);
            if (p.nickNameInCircle.isEmpty()) p.nickNameInCircle = u.optString("nickName");
            if (p.nickNameInCircle.isEmpty()) p.nickNameInCircle = u.optString("userName");
            p.avatarUrl = served(u.optString("avatarUrl"));
            r.memberList.add(p);
        }
        return r;
    }

    public synchronized YdtCircleResourceInfo getAllResourcesInCircle(String circleId, String extra) {
        return resources(circleId, null);
    }

    public synchronized YdtCircleResourceInfo getResourcesInCircleFromMember(String circleId, String memberId) {
        return resources(circleId, memberId == null ? "" : memberId);
    }

    private YdtCircleResourceInfo resources(String circleId, String memberId) {
        YdtCircleResourceInfo r = new YdtCircleResourceInfo();
        JSONObject circles = YdtStore.load("circles");
        if ((r.nErrorCode = circleAccess(circles, circleId, false)) != 0) return r;
        JSONObject res = child(circles.optJSONObject(circleId), "resources");
        JSONObject devs = YdtStore.load("devices");
        for (String id : keys(res)) {
            JSONObject s = res.optJSONObject(id);
            String sn = snById(devs, id);
            // A resource counts while its member still owns the device.
            if (sn == null || !s.optString("member").equals(devs.optJSONObject(sn).optString("owner"))
                    || (memberId != null && !memberId.equals(s.optString("member")))) continue;
            YdtDeviceParam d = devParam(sn, devs.optJSONObject(sn), 1);
            YdtCircleResourceParam p = new YdtCircleResourceParam();
            p.memberId = s.optString("member");
            p.resId = id;
            p.resSn = sn;
            p.resName = s.optString("name").isEmpty() ? d.devName : s.optString("name");
            p.resUser = d.devUser;
            p.resPassword = d.devPassword;
            p.resDomain = d.devDomain;
            p.nDomainPort = d.devDomainPort;
            p.streamIp = d.streamIp;
            p.streamPort = d.streamPort;
            p.nResChannelCount = d.devChannelCount;
            p.sharedChannels = ints(s.optJSONArray("channels"));
            p.resVNType = d.devNetType;
            p.resVNIp = d.devVNIp;
            p.resVNPort = d.devVNPort;
            r.resourceList.add(p);
        }
        return r;
    }

    public synchronized int shareResourceToFriendsCircle(Boolean isShare, String circleId, String resId, String resName,
                                                         String resType, List<Integer> channels) {
        JSONObject circles = YdtStore.load("circles");
        int error = circleAccess(circles, circleId, false);
        if (error == 0) error = checkOwner(YdtStore.load("devices"), snById(YdtStore.load("devices"), resId));
        if (error != 0) return error;
        JSONObject res = child(circles.optJSONObject(circleId), "resources");
        if (isShare) {
            if (!res.has(resId) && res.length() >= MAX_CIRCLE_RESOURCES) return ERR_ACCESS_ILLEGAL_PARAM;
            JSONObject s = child(res, resId);
            put(s, "member", mUserId);
            put(s, "name", resName);
            put(s, "type", resType);
            put(s, "channels", new JSONArray(channels == null ? new ArrayList<Integer>() : channels));
        } else {
            res.remove(resId);
        }
        YdtStore.save("circles", circles);
        return ERR_SUCCESS;
    }

    public synchronized int setNeedConfirmByCircleOwner(String circleId, Boolean isNeedConfirm) {
        return setCircleField(circleId, true, "needConfirm", isNeedConfirm);
    }

    public synchronized int modifyCircleofFriendsName(String circleId, String name) {
        return setCircleField(circleId, true, "name", name);
    }

    public synchronized int modifyYourNameInCircle(String circleId, String yourName) {
        return setCircleField(circleId, false, "members", yourName);
    }

    public synchronized int modifyResourceNameInCircle(String circleId, String resId, int resType, String alias) {
        return setCircleField(circleId, false, resId, alias);
    }

    // field "members" sets my name in the circle; a resource id sets that resource's name.
    private int setCircleField(String circleId, boolean ownerOnly, String field, Object value) {
        JSONObject circles = YdtStore.load("circles");
        int error = circleAccess(circles, circleId, ownerOnly);
        if (error != 0) return error;
        JSONObject c = circles.optJSONObject(circleId);
        if ("members".equals(field)) {
            put(child(c, "members"), mUserId, value);
        } else if (ownerOnly) {
            put(c, field, value);
        } else if (child(c, "resources").has(field)) {
            put(child(c, "resources").optJSONObject(field), "name", value);
        } else {
            return ERR_INVALID_PARAMETER;
        }
        YdtStore.save("circles", circles);
        return ERR_SUCCESS;
    }

    public synchronized YdtInviteResultInfo inviteFriendsToCircle(String circleId, List<String> friendsId) {
        YdtInviteResultInfo r = new YdtInviteResultInfo();
        JSONObject circles = YdtStore.load("circles");
        if ((r.nErrorCode = circleAccess(circles, circleId, false)) != 0) return r;
        JSONObject members = circles.optJSONObject(circleId).optJSONObject("members");
        JSONObject mine = child(YdtStore.load("friends"), mUserId);
        for (String friend : friendsId == null ? new ArrayList<String>() : friendsId) {
            YdtInviteResultParam p = new YdtInviteResultParam();
            p.friendID = friend;
            JSONObject f = mine.optJSONObject(friend);
            if (f != null && f.optInt("flag") == 0 && !members.has(friend) && members.length() < MAX_CIRCLE_MEMBERS) {
                put(members, friend, "");
            } else {
                p.nErrorCode = ERR_INVALID_PARAMETER;
            }
            r.inviteResultList.add(p);
        }
        YdtStore.save("circles", circles);
        for (YdtInviteResultParam p : r.inviteResultList) {
            if (p.nErrorCode == ERR_SUCCESS) YdtIMSdk.push(p.friendID, YdtIMSdk.MUC_INVITATION, circleId, null);
        }
        return r;
    }

    private int circleAccess(JSONObject circles, String circleId, boolean ownerOnly) {
        if (mUserId == null) return noSession();
        JSONObject c = circles.optJSONObject(circleId == null ? "" : circleId);
        if (c == null) return ERR_INVALID_PARAMETER;
        if (ownerOnly ? !mUserId.equals(c.optString("owner")) : !child(c, "members").has(mUserId)) {
            return ERR_ACCESS_ILLEGAL_PARAM;
        }
        return ERR_SUCCESS;
    }

    private static YdtFriendsCircleParam circleParam(String id, JSONObject c) {
        YdtFriendsCircleParam p = new YdtFriendsCircleParam();
        p.circleId = id;
        p.circleName = c.optString("name");
        p.ownerId = c.optString("owner");
        p.memberCount = child(c, "members").length();
        p.resouceCount = child(c, "resources").length();
        p.maxMemberCount = MAX_CIRCLE_MEMBERS;
        p.maxResourceCount = MAX_CIRCLE_RESOURCES;
        return p;
    }

    // ---------------------------------------------------------------- helpers

    private int noSession() {
        for (YdtErrorListener l : mListeners) l.onYdtError(ERR_ACCESS_INVALID_TOKEN);
        return ERR_ACCESS_INVALID_TOKEN;
    }

    private JSONObject me(JSONObject users) {
        return mUserId == null ? null : users.optJSONObject(mUserId);
    }

    private int updateMe(String field, String value) {
        JSONObject users = YdtStore.load("users");
        JSONObject u = me(users);
        if (u == null) return noSession();
        put(u, field, value == null ? "" : value);
        YdtStore.save("users", users);
        return ERR_SUCCESS;
    }

    private YdtUserInfo login(String loginName, JSONObject users, String id) {
        String earlier = users.optJSONObject(id).optString("token");
        mUserId = id;
        mToken = UUID.randomUUID().toString();
        put(users.optJSONObject(id), "token", mToken);
        YdtStore.save("users", users);
        if (!earlier.isEmpty()) YdtIMSdk.tokenReplaced(id, earlier);
        return logged(loginName, userInfo(id, users.optJSONObject(id)));
    }

    private YdtUserInfo logged(String loginName, YdtUserInfo r) {
        mLoginLog = new JSONObject();
        put(mLoginLog, "loginName", loginName == null ? "" : loginName);
        put(mLoginLog, "userId", r.userId);
        put(mLoginLog, "code", r.nErrorCode);
        put(mLoginLog, "time", System.currentTimeMillis());
        return r;
    }

    private static String newUser(JSONObject users) {
        String id;
        do {
            id = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        } while (users.has(id));
        put(child(users, id), "userName", "ydt" + id);
        return id;
    }

    private static YdtUserInfo userInfo(String id, JSONObject u) {
        YdtUserInfo r = new YdtUserInfo();
        r.userId = id;
        r.userName = u.optString("userName");
        r.nickName = u.optString("nickName");
        r.phoneNumber = u.optString("phone");
        r.email = u.optString("email");
        r.avatarUrl = served(u.optString("avatarUrl"));
        return r;
    }

    private static String findUser(JSONObject users, String key) {
        if (key == null || key.isEmpty()) return null;
        if (users.has(key)) return key;
        for (String id : keys(users)) {
            JSONObject u = users.optJSONObject(id);
            if (key.equalsIgnoreCase(u.optString("userName")) || key.equals(u.optString("phone"))
                    || key.equalsIgnoreCase(u.optString("email"))) return id;
        }
        return null;
    }

    private static int addrType(String addr) {
        if (addr == null) return 0;
        if (addr.matches("^1\\d{10}$")) return 1;
        return addr.matches("^[_A-Za-z0-9.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$") ? 2 : 0;
    }

    private static int badAddress(String addr) {
        if (addr != null && addr.contains("@")) return ERR_ACCOUNT_WRONG_EMAIL;
        return addr != null && addr.matches("^\\+?\\d+$") ? ERR_ACCOUNT_WRONG_MOBILE : ERR_AUTHCODE_WRONG_ADDRESS_TYPE;
    }

    private static File codeFile(String addr) {
        return new File(YdtStore.dir(), "checkcode-" + addr.toLowerCase(Locale.US) + ".txt");
    }

    private static int useCode(String addr, String code) {
        JSONObject codes = YdtStore.load("checkcodes");
        String key = addr == null ? "" : addr.toLowerCase(Locale.US);
        String stored = codes.optString(key);
        if (stored.isEmpty()) return ERR_AUTHCODE_NOT_FIND_AUTHCODE;
        if (!stored.equals(code)) return ERR_AUTHCODE_DISMATCH;
        codes.remove(key);
        YdtStore.save("checkcodes", codes);
        codeFile(addr).delete();
        return ERR_SUCCESS;
    }

    private static String hash(String userId, String password) {
        return hex("SHA-256", (userId + ":" + password).getBytes());
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // A file inside the store directory named by its address on the store's file server (on any port, as
    // stored addresses outlive a run), a "file://" url or a path relative to the store.
    private static File storeFile(String url) {
        if (url == null || url.isEmpty()) return null;
        if (url.matches(SERVED)) return YdtStore.file(url.substring(url.indexOf('/', 7) + 1));
        return YdtStore.file(url.startsWith("file://") ? url.substring(7) : url);
    }

    // A stored address of the store's file server, at the server's port of this run.
    private static String served(String url) {
        return url.matches(SERVED) ? YdtStore.url(url.substring(url.indexOf('/', 7) + 1)) : url;
    }

    private static String snKey(JSONObject devs, String sn) {
        for (String key : keys(devs)) {
            if (key.equalsIgnoreCase(sn)) return key;
        }
        return null;
    }

    private static String snById(JSONObject devs, String id) {
        for (String key : keys(devs)) {
            if (devs.optJSONObject(key).optString("id", key).equals(id)) return key;
        }
        return null;
    }

    private int checkOwner(JSONObject devs, String sn) {
        if (mUserId == null) return noSession();
        if (sn == null) return ERR_DEVICE_WRONG_DEVICE_ID;
        return mUserId.equals(devs.optJSONObject(sn).optString("owner")) ? ERR_SUCCESS : ERR_DEVICE_NOT_OPERATED_BY_OWNER;
    }

    private int setOwner(JSONObject devs, String sn, String owner) {
        JSONObject d = devs.optJSONObject(sn);
        put(d, "owner", owner);
        d.remove("shares");
        d.remove("alarmUsers");
        YdtStore.save("devices", devs);
        return ERR_SUCCESS;
    }

    private int myDeviceCount(JSONObject devs) {
        int n = 0;
        for (String key : keys(devs)) {
            if (mUserId.equals(devs.optJSONObject(key).optString("owner"))) n++;
        }
        return n;
    }

    private static void ownedElsewhere(YdtDeviceInfo r, String ownerId) {
        JSONObject owner = child(YdtStore.load("users"), ownerId);
        r.nErrorCode = ERR_DEVICE_HAS_OWNER;
        r.ownerAccount = owner.optString("userName");
        r.ownerPhone = owner.optString("phone");
        r.ownerEmail = owner.optString("email");
    }

    private static YdtDeviceParam devParam(String sn, JSONObject d, int shareType) {
        YdtDeviceParam p = new YdtDeviceParam();
        p.devSN = sn;
        p.devId = d.optString("id", sn);
        p.devName = d.optString("name");
        p.devChannelCount = d.optInt("channels");
        p.devUser = d.optString("user");
        p.devPassword = d.optString("password");
        p.devNetType = d.optString("netType");
        p.devVNIp = d.optString("vnIp");
        p.devVNPort = d.optInt("vnPort");
        p.devDomain = d.optString("domain");
        p.devDomainPort = d.optInt("domainPort");
        p.streamIp = d.optString("streamIp");
        p.streamPort = d.optInt("streamPort");
        p.isSupportRtsp = d.optBoolean("rtsp");
        p.deviceOwnerId = d.optString("owner");
        p.nShareType = shareType;
        p.weight = d.optInt("weight");
        p.province = d.optString("province");
        p.city = d.optString("city");
        p.longitude = d.optDouble("longitude", 0);
        p.latitude = d.optDouble("latitude", 0);
        return p;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static List<Integer> ints(JSONArray a) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optInt(i));
        return list;
    }

    private static JSONObject child(JSONObject o, String key) {
        JSONObject c = o.optJSONObject(key);
        if (c == null) {
            c = new JSONObject();
            put(o, key, c);
        }
        return c;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
