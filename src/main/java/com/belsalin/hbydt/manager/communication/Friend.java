/*
 * Represents one friend of the signed-in account and the devices shared with them. The public
 * modify, share and refresh methods return at once, run their perform counterpart on Account's
 * thread pool, and report back on the main thread, through the parent Communication's
 * finish-callback helper or through mMainHandler. Refreshing reads shared devices in both
 * directions, hands them to the Account, and records each device's shared channels in
 * mShareChannelsMap, which getShareChannelsBySn reads and reset clears; those three methods hold
 * mLockDevice while touching the map. The device getters filter the Account's shared devices for
 * this friend by owner.
 */
package com.belsalin.hbydt.manager.communication;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.ydtsdk.YdtDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceParam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 朋友类
 */
public class Friend {

    /**
     * Receives the DeviceParam of each device whose share call returned non-zero; the list is
     * empty when every device succeeded.
     */
    public interface ShareDeviceToOthersCallBack {
        void OnShareDeviceToOthers(List<DeviceParam> errorSharedDevices, Object tag);
    }

    /**
     * Held weakly, so a Friend does not keep its Communication reachable; every perform method
     * reads it through get().
     */
    private final WeakReference<Communication> mParentCommunication;
    FriendParam mFriendParam;

    /**
     * Maps device serial number to the channel list the server reported as shared; entries are
     * overwritten per serial on refresh and removed only by reset.
     */
    Map<String, List<Integer>> mShareChannelsMap = new HashMap<>();

    private final ReentrantLock mLockDevice = new ReentrantLock();
    /**
     * Bound to the main looper, so anything posted through runOnUiThread runs on the UI thread
     * whichever thread calls it.
     */
    private Handler mMainHandler;

    /**
     * junit Assert throws AssertionFailedError for a null argument, so a Friend never holds a null
     * parent or FriendParam.
     */
    public Friend(Communication communication, FriendParam friendParam) {
        Assert.assertNotNull(communication);
        mParentCommunication = new WeakReference<>(communication);

        Assert.assertNotNull(friendParam);
        mFriendParam = friendParam;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void runOnUiThread(@NonNull Runnable action) {
        mMainHandler.post(action);
    }

    /**
     * If execute throws, the exception is only printed and the callback is never invoked.
     */
    public void modifyRemarkNameOfFriend(final String friendId, final String remarkName, final FinishCallback callBack, final Object tag) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performModifyRemarkNameOfFriend(friendId, remarkName, callBack, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unchanged remark name reports 0 without a network call; otherwise the server's result is
     * reported, and the local remarkName changes only when that result is 0.
     */
    private void performModifyRemarkNameOfFriend(String friendId, String remarkName, FinishCallback callBack, Object tag) {
        Account account = mParentCommunication.get().getAccount();

        if (remarkName.equals(mFriendParam.remarkName)) {
            mParentCommunication.get().runFinishCallbackOnUiThread(0, callBack, tag);
        } else {
            int result = account.getYdtNetInstance().modifyRemarkNameOfFriend(friendId, remarkName);
            if (result == 0) {
                mFriendParam.remarkName = remarkName;
            }
            mParentCommunication.get().runFinishCallbackOnUiThread(result, callBack, tag);
        }
    }

    public void shareDeviceToOther(final Boolean isShare, final List<String> othersId, final String resType, final List<Device> deviceParams, final Map<String, List<Integer>> shareChannelsMap, final ShareDeviceToOthersCallBack callBack, final Object tag) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performShareDeviceToOther(isShare, othersId, resType, deviceParams, shareChannelsMap, callBack, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each device is shared with its own call, with channels looked up by serial in the caller's
     * map rather than in mShareChannelsMap, so an unlisted serial passes null channels.
     */
    private void performShareDeviceToOther(Boolean isShare, List<String> othersId, String resType, List<Device> deviceParams, Map<String, List<Integer>> shareChannelsMap, final ShareDeviceToOthersCallBack callBack, final Object tag) {
        Account account = mParentCommunication.get().getAccount();

        final List<DeviceParam> errorDevices = new ArrayList<>();
        for (Device device : deviceParams) {
            DeviceParam param = device.getDeviceParam();
            String resId = param.deviceId;
            String resName = param.deviceName;
            List<Integer> channels = shareChannelsMap.get(param.deviceSn);
            int result = account.getYdtNetInstance().shareDeviceToOthers(isShare, othersId, resId, resType, resName, channels);
            if (result != 0) {
                errorDevices.add(param);
            }
        }
        // With a null callback the failures are collected but not reported.
        if (callBack != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.OnShareDeviceToOthers(errorDevices, tag);
                }
            });
        }
    }

    public void refreshAllShareDevice(final String friendId, final FinishCallback callBack, final Object tag) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performRefreshAllShareDevice(friendId, callBack, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads devices the friend shared with this account ("fromfriend") and devices this account
     * shared with the friend ("tofriend"), then merges both lists.
     */
    void performRefreshAllShareDevice(String friendId, FinishCallback callBack, Object tag) {
        Account account = mParentCommunication.get().getAccount();

        YdtDeviceInfo ydtDeviceInfoFromFriend = account.getYdtNetInstance().getDevices("fromfriend", friendId, "");
        YdtDeviceInfo ydtDeviceInfoToFriend = account.getYdtNetInstance().getDevices("tofriend", friendId, "");
        // An error is reported only when both reads fail, using the from-friend code; if just one
        // fails, its list is skipped when null and the other is still applied.
        if (ydtDeviceInfoFromFriend.nErrorCode != 0 && ydtDeviceInfoToFriend.nErrorCode != 0) {
            mParentCommunication.get().runFinishCallbackOnUiThread(ydtDeviceInfoFromFriend.nErrorCode, callBack, tag);
        } else {
            List<YdtDeviceParam> ydtDeviceParams = new ArrayList<>();
            if (ydtDeviceInfoFromFriend.deviceList != null) {
                ydtDeviceParams.addAll(ydtDeviceInfoFromFriend.deviceList);
            }
            if (ydtDeviceInfoToFriend.deviceList != null) {
                ydtDeviceParams.addAll(ydtDeviceInfoToFriend.deviceList);
            }
            updateShareDeviceInChat(ydtDeviceParams, friendId);
            mParentCommunication.get().runFinishCallbackOnUiThread(0, callBack, tag);
        }
    }

    /**
     * Converts server entries into DeviceParam objects, skipping any with a null or empty serial,
     * and passes them to the Account for this friend; a null or empty input passes an empty list
     * at once.
     */
    void updateShareDeviceInChat(List<YdtDeviceParam> resourceParams, String friendId) {
        List<DeviceParam> params = new ArrayList<>();
        if (resourceParams == null || resourceParams.size() == 0) {
            mParentCommunication.get().getAccount().refreshSharedDevice(friendId, params);
            return;
        }
        mLockDevice.lock();
        try {
            for (YdtDeviceParam resourceParam : resourceParams) {
                if (resourceParam.devSN != null && !resourceParam.devSN.isEmpty()) {
                    DeviceParam deviceParam = new DeviceParam();
                    deviceParam.deviceId = resourceParam.devId;
                    deviceParam.deviceSn = resourceParam.devSN;
                    deviceParam.deviceName = resourceParam.devName;
                    deviceParam.userName = resourceParam.devUser;
                    deviceParam.userPassword = resourceParam.devPassword;
                    deviceParam.domain = resourceParam.devDomain;
                    deviceParam.domainPort = resourceParam.devDomainPort;
                    deviceParam.smsIp = resourceParam.streamIp;
                    deviceParam.smsPort = resourceParam.streamPort;
                    deviceParam.ownerAccountId = resourceParam.deviceOwnerId;
                    deviceParam.channelCount = resourceParam.devChannelCount;

                    // A later entry with the same serial replaces the earlier channel list.
                    mShareChannelsMap.put(resourceParam.devSN, resourceParam.sharedChannels);

                    // Only devices of net type "VV", compared case-insensitively, carry the vveye
                    // id and remote port.
                    if (resourceParam.devNetType.equalsIgnoreCase("VV")) {
                        deviceParam.vveyeId = resourceParam.devVNIp;
                        deviceParam.vveyeRemotePort = resourceParam.devVNPort;
                    }

                    params.add(deviceParam);
                }
                if (params.size() > 0) {
                    mParentCommunication.get().getAccount().refreshSharedDevice(friendId, params);
                }
            }
        } finally {
            mLockDevice.unlock();
        }
    }

    /**
     * Devices owned by the signed-in account, i.e. those this account shares with the friend.
     */
    public List<Device> getShareDevicesToFriend() {
        ArrayList<Device> returnedList = new ArrayList<>();
        String userId = mParentCommunication.get().getAccount().getCurrentAccount().accountId;
        List<Device> shareDevices = mParentCommunication.get().getAccount().getSharedDevices(mFriendParam.friendId);
        for (Device device : shareDevices) {
            if (device.getDeviceParam().ownerAccountId.equals(userId)) {
                returnedList.add(device);
            }
        }
        return returnedList;
    }

    /**
     * Devices owned by the friend, i.e. those the friend shares with this account.
     */
    public List<Device> getShareDevicesFromFriend() {
        ArrayList<Device> returnedList = new ArrayList<>();
        List<Device> shareDevices = mParentCommunication.get().getAccount().getSharedDevices(mFriendParam.friendId);
        for (Device device : shareDevices) {
            if (device.getDeviceParam().ownerAccountId.equals(mFriendParam.friendId)) {
                returnedList.add(device);
            }
        }
        return returnedList;
    }

    /**
     * Returns a fresh list, so callers can change it without touching the map; an unknown serial
     * gives an empty list.
     */
    public List<Integer> getShareChannelsBySn(String deviceSn) {
        List<Integer> shareChannels = new ArrayList<>();
        mLockDevice.lock();
        try {
            if (mShareChannelsMap.get(deviceSn) != null) {
                shareChannels.addAll(mShareChannelsMap.get(deviceSn));
            }
        } finally {
            mLockDevice.unlock();
        }
        return shareChannels;
    }

    public FriendParam getFriendParam() {
        return mFriendParam;
    }

    /**
     * Precedence is remark name, then nickname, then account name: with remark "" and nickname
     * "Li", the result is "Li".
     */
    public String getFriendShowName() {

        String friendName = mFriendParam.friendName;
        if (!mFriendParam.remarkName.isEmpty()) {
            friendName = mFriendParam.remarkName;
        } else if (!mFriendParam.friendNickname.isEmpty()) {
            friendName = mFriendParam.friendNickname;
        }
        return friendName;
    }

    /**
     * Clears only the channel map; mFriendParam and the Account's device lists are left as they
     * are.
     */
    public void reset() {
        mLockDevice.lock();
        try {
            mShareChannelsMap.clear();
        } finally {
            mLockDevice.unlock();
        }
    }
}
