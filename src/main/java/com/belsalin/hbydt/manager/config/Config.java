/*
 * Stores application-wide and per-account settings in one private SharedPreferences file. Global
 * values such as the run count, version code, play duration, traffic totals and version-check time
 * use fixed keys. Most other values prefix their key with the account id cached in the
 * constructor, and per-device values also add "_" plus a uid. Every setter writes through one
 * shared Editor and ends with apply(), so the new value is visible to the next getter at once
 * while the disk write happens in the background. Calling setLastAccountId changes the prefix used
 * by every later account-scoped call on this instance.
 */
package com.belsalin.hbydt.manager.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/****************************************
 * 功能说明:
 * <p>
 * 该类提供了以account_id区分的配置管理.
 */

public class Config {
    final static String TAG = Config.class.getSimpleName();

    // 文件名称
    private static final String SP_NAME = "hbydt_sp";
    private final SharedPreferences mReadSP;
    /**
     * A single Editor is created once and shared by all setters; because each setter finishes with
     * apply(), no edit stays pending between calls.
     */
    private final SharedPreferences.Editor mWriteSP;

    // 配置关键字
    private static final String APP_TOTAL_RUN_COUNT = "app_total_run_count";
    private static final String LAST_VERSION_CODE = "last_version_code";
    private static final String PLAY_DURATION = "play_duration";
    private static final String LAST_ACCOUNT_ID = "last_account_id";
    /**
     * Constants beginning with "_" are suffixes appended after the account id, e.g. account "a1"
     * gives "a1_enable_sound", and with uid "d9" the device key is "a1_d9_enable_device".
     */
    private static final String ENABLE_SOUND = "_enable_sound";
    private static final String VIDEO_TYPE = "_video_type";
    private static final String ENABLE_DEVICE = "_enable_device";
    private static final String TIME_AXIS_SCALE = "_time_axis_scale";
    private static final String ENABLE_ALARM = "_enable_alarm";
    private static final String ALARM_NO_DISTURB_TIME = "_alarm_no_disturb_time";
    private static final String ALARM_NO_DISTURB_DURATION = "_alarm_no_disturb_duration";
    private static final String ALARM_UNREAD_COUNT = "_alarm_unread_count";
    private static final String ENABLE_ZERO_CHANNEL = "_enable_zero_channel";
    private static final String ENABLE_LAN_ONLY = "_enable_lan_only";
    private static final String ENABLE_VIDEO_LIST_AUTO_PLAY = "_enable_video_list_auto_play";
    private static final String VIDEO_LIST_COLUMN = "_video_list_column";
    private static final String LAST_ALARM_UP_TIME = "_last_alarm_up_time";
    private static final String GET_ALARM_LAST_TIME = "_get_alarm_last_time";
    private static final String GET_COLLECTION_CHANNEL_LIST = "_get_collection_channel_list";
    private static final String HISTORY_NETWORK_BYTES = "history_network_bytes";
    private static final String HISTORY_MOBILE_BYTES = "history_mobile_bytes";
    private static final String QUERY_VERSION_TIME = "query_version_time";
    private static final String VIDEO_VIEW_MODE = "_video_view_mode";
    private static final String ENABLE_PTZ_ANIMATION = "_enable_ptz_animation";
    /**
     * Unlike the underscore suffixes, this one is joined to the account id with no separator, so
     * account "a1" yields the key "a1qr_style".
     */
    private static final String QR_STYLE = "qr_style";

    // 配置项
    private String mAccountId;

    public Config(Context context) {
        mReadSP = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mWriteSP = mReadSP.edit();
        // The account id is read once here and held in memory; prefixed keys for this instance use
        // it until setLastAccountId replaces it.
        mAccountId = mReadSP.getString(LAST_ACCOUNT_ID, "");
    }

    /**
     * 应用程序运行次数.
     */
    public long getAppTotalRunCount() {
        return mReadSP.getLong(APP_TOTAL_RUN_COUNT, 0);
    }

    public void setAppTotalRunCount(long appTotalRunCount) {
        // Negative counts are stored as 0, so the stored value never goes below zero.
        mWriteSP.putLong(APP_TOTAL_RUN_COUNT, Math.max(appTotalRunCount, 0));
        mWriteSP.apply();
    }

    /**
     * 上次更新的软件版本
     */
    public int getLastVersionCode() {
        return mReadSP.getInt(LAST_VERSION_CODE, 0);
    }

    public void setLastVersionCode(int versionCode) {
        // A negative version code is stored as 0, which matches the getter's default when nothing
        // was saved.
        mWriteSP.putInt(LAST_VERSION_CODE, Math.max(versionCode, 0));
        mWriteSP.apply();
    }

    /**
     * 保存播放时间.
     */
    public void setPlayDuration(long duration) {
        // Negative durations are clamped to 0 before saving.
        mWriteSP.putLong(PLAY_DURATION, Math.max(duration, 0));
        mWriteSP.apply();
    }

    public long getPlayDuration() {
        // Returns 600 when nothing has been stored yet.
        return mReadSP.getLong(PLAY_DURATION, 600);
    }

    /**
     * 最后登录的帐号id
     */
    public String getLastAccountId() {
        return mAccountId;
    }

    public void setLastAccountId(String accountId) {
        // Null is turned into an empty string because Java string concatenation would otherwise
        // put the text "null" at the front of every prefixed key.
        if (accountId == null) {
            mAccountId = "";
        } else {
            mAccountId = accountId;
        }

        // The cached field and the stored value are updated together, so a new Config built later
        // starts with this same account.
        mWriteSP.putString(LAST_ACCOUNT_ID, mAccountId);
        mWriteSP.apply();
    }

    /**
     * 获取启用铃声
     */
    public boolean getEnableSound() {
        String key = mAccountId + ENABLE_SOUND;
        return mReadSP.getBoolean(key, true);
    }

    public void setEnableSound(boolean isEnable) {
        String key = mAccountId + ENABLE_SOUND;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 切换清晰度
     */
    public int getVideoType(int defValue) {
        String key = mAccountId + VIDEO_TYPE;
        return mReadSP.getInt(key, defValue);
    }

    public void setVideoType(int videoType) {
        String key = mAccountId + VIDEO_TYPE;
        mWriteSP.putInt(key, videoType);
        mWriteSP.apply();
    }

    /**
     * 设备列表隐藏
     */
    public boolean getEnableDevice(String uid) {
        // With a missing uid no key is built and the device is reported as enabled, the same as
        // the default for a device that was never set.
        if (uid == null || uid.isEmpty()) return true;
        String key = mAccountId + "_" + uid + ENABLE_DEVICE;
        return mReadSP.getBoolean(key, true);
    }

    public void setEnableDevice(String uid, boolean isEnable) {
        // A null or empty uid makes this a no-op, so no key without a uid is ever written.
        if (uid == null || uid.isEmpty()) return;
        String key = mAccountId + "_" + uid + ENABLE_DEVICE;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 时间轴刻度
     */
    public int getTimeAxisScale(int defValue) {
        String key = mAccountId + TIME_AXIS_SCALE;
        return mReadSP.getInt(key, defValue);
    }

    public void setTimeAxisScale(int timeAxisScale) {
        String key = mAccountId + TIME_AXIS_SCALE;
        mWriteSP.putInt(key, timeAxisScale);
        mWriteSP.apply();
    }

    /**
     * 报警开关
     */
    public boolean getEnableAlarm() {
        String key = mAccountId + ENABLE_ALARM;
        return mReadSP.getBoolean(key, true);
    }

    public void setEnableAlarm(boolean isEnable) {
        String key = mAccountId + ENABLE_ALARM;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 报警免打扰开始时间
     */
    public int getAlarmNoDisturbTime() {
        String key = mAccountId + ALARM_NO_DISTURB_TIME;
        // Defaults to 23 when unset, the top of the range the setter enforces.
        return mReadSP.getInt(key, 23);
    }

    public void setAlarmNoDisturbTime(int hour) {
        String key = mAccountId + ALARM_NO_DISTURB_TIME;
        // Clamped to 0..23, e.g. 25 becomes 23 and -3 becomes 0.
        hour = Math.min(Math.max(hour, 0), 23);
        mWriteSP.putInt(key, hour);
        mWriteSP.apply();
    }

    /**
     * 报警免打扰持续时间
     */
    public int getAlarmNoDisturbDuration() {
        String key = mAccountId + ALARM_NO_DISTURB_DURATION;
        // Defaults to 8 when unset.
        return mReadSP.getInt(key, 8);
    }

    public void setAlarmNoDisturbDuration(int hour) {
        String key = mAccountId + ALARM_NO_DISTURB_DURATION;
        // Clamped to 0..24, one more than the start-time range allows, e.g. 30 becomes 24.
        hour = Math.min(Math.max(hour, 0), 24);
        mWriteSP.putInt(key, hour);
        mWriteSP.apply();
    }

    /**
     * 报警未读数量
     */
    public int getAlarmUnreadCount(String uid) {
        // A missing uid reports zero unread alarms without reading storage.
        if (uid == null || uid.isEmpty()) return 0;
        String key = mAccountId + "_" + uid + ALARM_UNREAD_COUNT;
        return mReadSP.getInt(key, 0);
    }

    public void setAlarmUnreadCount(String uid, int count) {
        if (uid == null || uid.isEmpty()) return;
        String key = mAccountId + "_" + uid + ALARM_UNREAD_COUNT;
        // Negative counts are saved as 0.
        mWriteSP.putInt(key, Math.max(count, 0));
        mWriteSP.apply();
    }

    /**
     * 显示空通道
     */
    public boolean getEnableZeroChannel() {
        String key = mAccountId + ENABLE_ZERO_CHANNEL;
        return mReadSP.getBoolean(key, true);
    }

    public void setEnableZeroChannel(boolean isEnable) {
        String key = mAccountId + ENABLE_ZERO_CHANNEL;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 显示局域网设备
     */
    public boolean getEnableLanOnly() {
        String key = mAccountId + ENABLE_LAN_ONLY;
        // Unlike most switches here, this one defaults to false.
        return mReadSP.getBoolean(key, false);
    }

    public void setEnableLanOnly(boolean isEnable) {
        String key = mAccountId + ENABLE_LAN_ONLY;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 回放列表自动播放
     */
    public boolean getEnableVideoListAutoPlay() {
        String key = mAccountId + ENABLE_VIDEO_LIST_AUTO_PLAY;
        return mReadSP.getBoolean(key, true);
    }

    public void setEnableVideoListAutoPlay(boolean isEnable) {
        String key = mAccountId + ENABLE_VIDEO_LIST_AUTO_PLAY;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    /**
     * 视频列表列数(1 或 2)
     */
    public int getVideoListColumns() {
        String key = mAccountId + VIDEO_LIST_COLUMN;
        // Defaults to 1 when never set; the setter only ever stores 1 or 2.
        return mReadSP.getInt(key, 1);
    }

    public void setVideoListColumns(int isAdaptive) {
        String key = mAccountId + VIDEO_LIST_COLUMN;
        // Only an argument of exactly 1 is kept; any other value is stored as 2, e.g. 0 becomes 2
        // and 3 becomes 2.
        mWriteSP.putInt(key, 1 == isAdaptive ? 1 : 2);
        mWriteSP.apply();
    }

    /**
     * 视频下载完成信息
     */
    public void setVideoDownLoadFinished(String videoDownLoadPath, boolean cb) {
        // The key is the account id followed directly by the path with no separator, e.g. "a1" and
        // "/dl/x.mp4" give "a1/dl/x.mp4".
        String key = mAccountId + videoDownLoadPath;
        mWriteSP.putBoolean(key, cb);
        mWriteSP.apply();
    }

    public boolean getVideoDownLoadFinished(String videoDownLoadPath) {
        String key = mAccountId + videoDownLoadPath;
        // Returns false for any path that has never been marked.
        return mReadSP.getBoolean(key, false);
    }

    /**
     * 报警推送时间
     */
    public void setLastAlarmUpTime(String uid, long lastAlarmUpTime) {
        // A null or empty uid is ignored and nothing is saved.
        if (uid == null || uid.isEmpty()) return;
        String key = mAccountId + "_" + uid + LAST_ALARM_UP_TIME;
        mWriteSP.putLong(key, lastAlarmUpTime);
        mWriteSP.apply();
    }

    public long getLastAlarmUpTime(String uid) {
        // This getter has no uid check, so a null or empty uid reads a key the setter never writes
        // and returns the default 0.
        String key = mAccountId + "_" + uid + LAST_ALARM_UP_TIME;
        return mReadSP.getLong(key, 0);
    }

    /**
     * 保存/读取 获取报警信息的时间戳
     *
     * @param obtainAlarmLastTime 获取报警信息的时间戳
     */
    public void setObtainAlarmLastTime(String uid, long obtainAlarmLastTime) {
        if (uid == null || uid.isEmpty()) return;
        String key = mAccountId + "_" + uid + GET_ALARM_LAST_TIME;
        mWriteSP.putLong(key, obtainAlarmLastTime);
        mWriteSP.apply();
    }

    public long getObtainAlarmLastTime(String uid) {
        // As with getLastAlarmUpTime, there is no uid check; a missing uid reads a key the setter
        // never writes, so the result is 0.
        String key = mAccountId + "_" + uid + GET_ALARM_LAST_TIME;
        return mReadSP.getLong(key, 0);
    }

    /**
     * 保存/读取 收藏列表
     */
    public Set getCollectionList(){
        String set_key = mAccountId + GET_COLLECTION_CHANNEL_LIST;

        // Returns null, not an empty set, when no favourites have been saved for the current
        // account, so callers must handle null.
        return  mReadSP.getStringSet(set_key,null);
    }

    public void setCollectionList_add(String uid){
        String set_key = mAccountId + GET_COLLECTION_CHANNEL_LIST;

        // 复制一份, SharedPreferences 返回的集合不能直接修改后写回
        Set Collection_set = getCollectionList();
        // A null result becomes a new empty set, so the first add creates the stored set.
        Collection_set = (Collection_set == null) ? new HashSet() : new HashSet(Collection_set);

        // A null uid leaves storage untouched; otherwise the full copied set replaces the stored
        // one.
        if (uid != null) {
            Collection_set.add(uid);
            mWriteSP.putStringSet(set_key, Collection_set);
            mWriteSP.apply();
        }
    }

    public void setCollectionList_del(String uid){
        String set_key = mAccountId + GET_COLLECTION_CHANNEL_LIST;

        // 复制一份, SharedPreferences 返回的集合不能直接修改后写回
        Set Collection_set = getCollectionList();
        Collection_set = (Collection_set == null) ? new HashSet() : new HashSet(Collection_set);

        if (uid != null) {
            // The contains check only avoids a redundant remove; the set is written back even when
            // the uid was absent.
            if (Collection_set.contains(uid)) Collection_set.remove(uid);
            mWriteSP.putStringSet(set_key, Collection_set);
            mWriteSP.apply();
        }
    }

    /**
     * 网络总流量
     */
    public long getHistoryNetworkBytes() {
        return mReadSP.getLong(HISTORY_NETWORK_BYTES, 0);
    }

    public void setHistoryNetworkBytes(long historyNetworkBytes) {
        // Stored as given with no clamping, unlike the run-count and duration setters, so negative
        // totals are kept.
        mWriteSP.putLong(HISTORY_NETWORK_BYTES, historyNetworkBytes);
        mWriteSP.apply();
    }

    /**
     * 移动流量
     */
    public long getHistoryMobileBytes() {
        return mReadSP.getLong(HISTORY_MOBILE_BYTES, 0);
    }

    public void setHistoryMobileBytes(long historyMobileBytes) {
        // Stored as given with no clamping; the getter returns 0 until a value is first written.
        mWriteSP.putLong(HISTORY_MOBILE_BYTES, historyMobileBytes);
        mWriteSP.apply();
    }

    /**
     * 上次检查版本的时间
     */
    public void setQueryVersionTime(long timeInMillis) {
        // Uses a global key, so the last check time is shared by all accounts.
        mWriteSP.putLong(QUERY_VERSION_TIME, timeInMillis);
        mWriteSP.apply();
    }

    public long getQueryVersionTime() {
        return mReadSP.getLong(QUERY_VERSION_TIME, 0);
    }

    /**
     * 视频模式(画面大小)
     */
    public void setVideoViewMode(int videoViewMode) {
        String key = mAccountId + VIDEO_VIEW_MODE;
        mWriteSP.putInt(key, videoViewMode);
        mWriteSP.apply();
    }

    public int getVideoViewMode() {
        String key = mAccountId + VIDEO_VIEW_MODE;
        // Returns 0 when no mode was saved for the current account.
        return mReadSP.getInt(key, 0);
    }

    public void setEnablePtzAnimation(boolean isEnable) {
        String key = mAccountId + ENABLE_PTZ_ANIMATION;
        mWriteSP.putBoolean(key, isEnable);
        mWriteSP.apply();
    }

    public boolean getEnablePtzAnimation() {
        String key = mAccountId + ENABLE_PTZ_ANIMATION;
        return mReadSP.getBoolean(key, true);    // 默认开启
    }

    /**
     * 二维码界面
     */
    public void setQrStyle(int style) {
        String key = mAccountId + QR_STYLE;
        mWriteSP.putInt(key, style);
        mWriteSP.apply();
    }

    public int getQrStyle() {
        String key = mAccountId + QR_STYLE;
        // Returns -1 when no style has been saved, which lets callers tell an unset style apart
        // from style 0.
        return mReadSP.getInt(key, -1);
    }
}
