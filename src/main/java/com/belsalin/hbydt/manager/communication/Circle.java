/*
 * Keeps one friend circle's state and runs its network operations off the UI thread. Each public
 * operation queues a worker on Account's shared thread pool; the worker reaches the account
 * through the weakly held parent Communication, calls the Ydt SDK synchronously, updates the local
 * caches, then posts the caller's callback to the main looper with the caller's data object passed
 * back unchanged. Two caches are kept: the member list, guarded by mLockMember, and the
 * device-serial to shared-channels map, guarded by mLockResource; reset empties both. Some results
 * go back through Communication.runFinishCallbackOnUiThread instead of this class's own handler.
 */
package com.belsalin.hbydt.manager.communication;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.device.DeviceParam;
import com.belsalin.ydtsdk.YdtCircleMemberInfo;
import com.belsalin.ydtsdk.YdtCircleMemberParam;
import com.belsalin.ydtsdk.YdtCircleResourceInfo;
import com.belsalin.ydtsdk.YdtCircleResourceParam;
import com.belsalin.ydtsdk.YdtInviteResultInfo;
import com.belsalin.ydtsdk.YdtInviteResultParam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

public class Circle {
    /**
     * Receives the SDK error code; info is null when that code is nonzero and is the SDK's own
     * result object on success.
     */
    public interface RefreshAllMembersInCircleCallBack {
        void OnRefreshAllMembersInCircle(int result, YdtCircleMemberInfo info, Object data);
    }

    /**
     * Same contract as the all-members callback: a nonzero result with null info, or 0 with the
     * SDK result.
     */
    public interface RefreshResourcesInCircleFromMemberCallBack {
        void OnRefreshResourcesInCircleFromMember(int result, YdtCircleResourceInfo info, Object data);
    }

    /**
     * Gets only the devices whose share call returned nonzero; an empty list means every device
     * succeeded, and no overall code is given.
     */
    public interface ShareResourcesToCircleCallBack {
        void OnShareResourcesToCircle(List<Device> devices, Object data);
    }


    /**
     * A nonzero SDK code comes with null info; 0 comes with the SDK object.
     */
    public interface RefreshAllResourcesInCircleCallBack {
        void OnRefreshAllResourcesInCircle(int result, YdtCircleResourceInfo info, Object data);
    }


    /**
     * failedFriends is null when the whole invite call fails; otherwise result is 0 and the list
     * holds the looked-up Friend for each per-friend nonzero result.
     */
    public interface InviteFriendsToCircleCallBack {
        void OnInviteFriendsToCircle(int result, List<Friend> failedFriends, Object data);
    }

    /**
     * failParas come from getMemberById, so a member missing from the cache shows up as a blank
     * YdtCircleMemberParam rather than null.
     */
    public interface RemoveMembersCallBack {
        void OnRemoveMembers(List<YdtCircleMemberParam> failParas, Object data);
    }


    /**
     * Both arguments are asserted non-null. The parent is held weakly, so this circle does not
     * keep its Communication alive, and the handler is tied to the main looper so callbacks land
     * on the UI thread whichever thread runs the work.
     */
    public Circle(Communication parentCommunication, CircleParam param) {
        Assert.assertNotNull(parentCommunication);
        mParentCommunication = new WeakReference<>(parentCommunication);

        Assert.assertNotNull(param);
        mCircleParam = param;

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts and returns at once; the workers below use it so that this class's own callbacks run
     * on the main thread.
     */
    public void runOnUiThread(@NonNull Runnable r) {
        mMainHandler.post(r);
    }

    public CircleParam getCircleParam() {
        return mCircleParam;
    }

    /**
     * Only queues the work. If the pool rejects it or throws, the exception is printed and the
     * callback never fires; the other public operations follow this same pattern.
     */
    public void refreshAllMembersInCircle(final String circleId, final RefreshAllMembersInCircleCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performGetAllMembersInCircle(circleId, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the members (second argument empty) and reconciles the cached list in place. On a
     * nonzero code the cache is left alone. Otherwise each cached member matched by id, ignoring
     * case, is replaced by the fresh object, unmatched cached members are dropped, and leftover
     * fresh members with a non-empty id are appended. Example: cache [A, B], server [b, C]: B
     * becomes the fresh b, A is removed, C is appended, giving [b, C].
     */
    private void performGetAllMembersInCircle(final String circleId, final RefreshAllMembersInCircleCallBack callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        YdtCircleMemberInfo ydtCircleMemberInfo = account.getYdtNetInstance().getAllMembersInCircle(circleId, "");

        if (ydtCircleMemberInfo.nErrorCode != 0) {
            if (callBack != null) {
                final YdtCircleMemberInfo finalYdtCircleMemberInfo = ydtCircleMemberInfo;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnRefreshAllMembersInCircle(finalYdtCircleMemberInfo.nErrorCode, null, data);
                    }
                });
            }
        } else {
            {
                mLockMember.lock();
                try {

                    List<YdtCircleMemberParam> ycmps = new LinkedList<>();

                    // Works on a copy so that consuming matches does not shrink memberList, which
                    // is still handed to the success callback.
                    ycmps.addAll(ydtCircleMemberInfo.memberList);

                    ListIterator<YdtCircleMemberParam> it = mMemberParams.listIterator();

                    while (it.hasNext()) {
                        YdtCircleMemberParam currentMemberParam = it.next();

                        Iterator<YdtCircleMemberParam> j = ycmps.iterator();

                        boolean foundIt = false;

                        // Stops at the first match; a duplicate id in the server list stays in the
                        // copy and so gets appended as a second entry later.
                        while (j.hasNext() && !foundIt) {
                            YdtCircleMemberParam newMemberParam = j.next();

                            if (currentMemberParam.memberId.equalsIgnoreCase(newMemberParam.memberId)) {
                                currentMemberParam = newMemberParam;
                                // Replacing through the ListIterator keeps the cached order and
                                // avoids a concurrent-modification error on mMemberParams.
                                it.set(newMemberParam);
                                foundIt = true;
                                // Consumed entries leave the copy, so only members not already
                                // cached remain for the append loop.
                                j.remove();
                            }
                        }

                        if (!foundIt) {
                            it.remove();
                        }
                    }

                    Iterator<YdtCircleMemberParam> n = ycmps.iterator();

                    // new member added
                    while (n.hasNext()) {
                        YdtCircleMemberParam ycmp = n.next();

                        // Members with an empty id are discarded rather than cached.
                        if (!ycmp.memberId.isEmpty()) {
                            mMemberParams.add(ycmp);
                        }
                        n.remove();
                    }
                } finally {
                    mLockMember.unlock();
                }
            }

            // The success callback gets the SDK's own info object, not a snapshot of the merged
            // cache; getMemberParams gives the latter.
            if (callBack != null) {
                final YdtCircleMemberInfo finalYdtCircleMemberInfo1 = ydtCircleMemberInfo;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnRefreshAllMembersInCircle(finalYdtCircleMemberInfo1.nErrorCode, finalYdtCircleMemberInfo1, data);
                    }
                });
            }
        }
    }

    public void refreshResourcesInCircleFromMember(final String circleId, final String memberId, final RefreshResourcesInCircleFromMemberCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performGetResourcesInCircleFromMember(circleId, memberId, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the resources shared by one member into DeviceParam objects for
     * Account.refreshSharedDevice. Resources with a null or empty serial are skipped. The share
     * map is updated per serial as it goes, and refreshSharedDevice is called inside the loop once
     * the list is non-empty, so with three usable resources it runs three times with lists of 1, 2
     * and 3 entries. If none is usable it is not called at all.
     */
    private void performGetResourcesInCircleFromMember(final String circleId, final String memberId, final RefreshResourcesInCircleFromMemberCallBack callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        final YdtCircleResourceInfo ydtCircleResourceInfo = account.getYdtNetInstance().getResourcesInCircleFromMember(circleId, memberId);

        if (ydtCircleResourceInfo.nErrorCode != 0) {
            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnRefreshResourcesInCircleFromMember(ydtCircleResourceInfo.nErrorCode, null, data);
                    }
                });
            }
        } else {
            // A null resourceList is treated as empty, giving a success callback with no cache
            // changes.
            final List<YdtCircleResourceParam> resourceParams = new ArrayList<>();

            if (ydtCircleResourceInfo.resourceList != null) {
                if (ydtCircleResourceInfo.resourceList.size() > 0) {
                    resourceParams.addAll(ydtCircleResourceInfo.resourceList);
                }
            }

            {
                mLockResource.lock();
                try {
                    List<DeviceParam> params = new ArrayList<>();

                    for (YdtCircleResourceParam resourceParam : resourceParams) {
                        if (resourceParam.resSn != null) {
                            if (!resourceParam.resSn.isEmpty()) {
                                //resourceParam.memberId is the id of Friend's account
                                DeviceParam deviceParam = new DeviceParam();
                                deviceParam.deviceId = resourceParam.resId;
                                deviceParam.deviceSn = resourceParam.resSn;
                                deviceParam.deviceName = resourceParam.resName;
                                deviceParam.userName = resourceParam.resUser;
                                deviceParam.userPassword = resourceParam.resPassword;
                                deviceParam.domain = resourceParam.resDomain;
                                deviceParam.domainPort = resourceParam.nDomainPort;
                                deviceParam.smsIp = resourceParam.streamIp;
                                deviceParam.smsPort = resourceParam.streamPort;
                                deviceParam.ownerAccountId = resourceParam.memberId;
                                deviceParam.channelCount = resourceParam.nResChannelCount;

                                // Keyed by serial across all members, so a later resource with the
                                // same serial replaces the earlier channel list.
                                mShareChannelsMap.put(resourceParam.resSn, resourceParam.sharedChannels);

                                // The vveye id and port are filled only for type VV in any case;
                                // other types leave those DeviceParam fields at their defaults.
                                if (resourceParam.resVNType.equalsIgnoreCase("VV")) {
                                    deviceParam.vveyeId = resourceParam.resVNIp;
                                    deviceParam.vveyeRemotePort = resourceParam.resVNPort;
                                }

                                params.add(deviceParam);
                            }
                        }
                        if(params.size()>0) {
                            mParentCommunication.get().getAccount().refreshSharedDevice(circleId, params);
                        }
                    }
                } finally {
                    mLockResource.unlock();
                }
            }

            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reports 0 explicitly; nErrorCode is 0 on this branch anyway.
                        callBack.OnRefreshResourcesInCircleFromMember(0, ydtCircleResourceInfo, data);
                    }
                });
            }
        }
    }

    /**
     * isShare is passed straight to the SDK, so the same method shares or withdraws.
     * shareChannelsMap must be keyed by device serial, since that is what the worker looks up.
     */
    public void shareResourcesToCircle(final Boolean isShare, final String circleId, final String resType, final List<Device> deviceParams, final Map<String, List<Integer>> shareChannelsMap, final ShareResourcesToCircleCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performShareResourcesToCircle(isShare, circleId, resType, deviceParams, shareChannelsMap, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one SDK call per device; a failure is recorded and the loop goes on, so one bad device
     * does not stop the rest. The local share map and member cache are not touched here.
     */
    private void performShareResourcesToCircle(Boolean isShare, final String circleId, String resType, final List<Device> deviceParams, Map<String, List<Integer>> shareChannelsMap, final ShareResourcesToCircleCallBack callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        List<Device> errorDevices = new ArrayList<>();

        for (Device device : deviceParams) {
            DeviceParam dp = device.getDeviceParam();
            int result;

            String resId = dp.deviceId;
            String resName = dp.deviceName;

            // No entry for the serial yields null, which is passed to the SDK as the channel list.
            List<Integer> channels = shareChannelsMap.get(dp.deviceSn);

            result = account.getYdtNetInstance().shareResourceToFriendsCircle(isShare, circleId, resId, resName, resType, channels);

            if (result != 0) {
                errorDevices.add(device);
            }
        }

        if (callBack != null) {
            final List<Device> finalErrorDevices = errorDevices;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.OnShareResourcesToCircle(finalErrorDevices, data);
                }
            });
        }
    }

    public void refreshAllResourcesInCircle(final String circleId, final RefreshAllResourcesInCircleCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performGetAllResourcesInCircle(circleId, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conversion as the per-member refresh but for the whole circle, fetched with an empty
     * second argument. When the circle has no resources at all, refreshSharedDevice is still
     * called once with an empty list, so Account gets an update for this circle even when nothing
     * is shared. If resources exist but none has a serial, no call is made.
     */
    private void performGetAllResourcesInCircle(final String circleId, final RefreshAllResourcesInCircleCallBack callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        final YdtCircleResourceInfo ydtCircleResourceInfo = account.getYdtNetInstance().getAllResourcesInCircle(circleId, "");

        if (ydtCircleResourceInfo.nErrorCode != 0) {
            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnRefreshAllResourcesInCircle(ydtCircleResourceInfo.nErrorCode, null, data);
                    }
                });
            }
        } else {
            final List<YdtCircleResourceParam> resourceParams = new ArrayList<>();

            if (ydtCircleResourceInfo.resourceList != null) {
                resourceParams.addAll(ydtCircleResourceInfo.resourceList);
            }

            List<DeviceParam> params = new ArrayList<>();

            if(resourceParams==null || resourceParams.size()==0){
                mParentCommunication.get().getAccount().refreshSharedDevice(circleId, params);
            }


            {
                mLockResource.lock();
                try {

                    for (YdtCircleResourceParam resourceParam : resourceParams) {
                        if (resourceParam.resSn != null) {
                            if (!resourceParam.resSn.isEmpty()) {
                                DeviceParam deviceParam = new DeviceParam();
                                deviceParam.deviceId = resourceParam.resId;
                                deviceParam.deviceSn = resourceParam.resSn;
                                deviceParam.deviceName = resourceParam.resName;
                                deviceParam.userName = resourceParam.resUser;
                                deviceParam.userPassword = resourceParam.resPassword;
                                deviceParam.domain = resourceParam.resDomain;
                                deviceParam.domainPort = resourceParam.nDomainPort;
                                deviceParam.smsIp = resourceParam.streamIp;
                                deviceParam.smsPort = resourceParam.streamPort;
                                deviceParam.ownerAccountId = resourceParam.memberId;
                                deviceParam.channelCount = resourceParam.nResChannelCount;

                                mShareChannelsMap.put(resourceParam.resSn, resourceParam.sharedChannels);

                                if (resourceParam.resVNType.equalsIgnoreCase("VV")) {
                                    deviceParam.vveyeId = resourceParam.resVNIp;
                                    deviceParam.vveyeRemotePort = resourceParam.resVNPort;
                                }

                                params.add(deviceParam);
                            }
                        }

                        // As in the per-member refresh, this runs on each iteration, so the last
                        // call carries the full list.
                        if(params.size()>0) {
                            mParentCommunication.get().getAccount().refreshSharedDevice(circleId, params);
                        }
                    }
                } finally {
                    mLockResource.unlock();
                }
            }
            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnRefreshAllResourcesInCircle(0, ydtCircleResourceInfo, data);
                    }
                });
            }
        }
    }

    public void setNeedConfirmByCircleOwner(final String circleId, final Boolean isNeedConfirm, final FinishCallback callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetNeedConfirmByCircleOwner(circleId, isNeedConfirm, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No local state changes; the SDK result goes straight to the FinishCallback through
     * Communication.
     */
    private void performSetNeedConfirmByCircleOwner(final String circleId, final Boolean isNeedConfirm, final FinishCallback callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        int result = account.getYdtNetInstance().setNeedConfirmByCircleOwner(circleId, isNeedConfirm);

        mParentCommunication.get().runFinishCallbackOnUiThread(result, callBack, data);
    }

    public void inviteFriendsToCircle(final String circleId, final List<String> friendsId, final InviteFriendsToCircleCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performInviteFriendsToCircle(circleId, friendsId, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A nonzero overall code reports that code with a null list. Otherwise every per-friend result
     * is checked: failures are mapped to Friend objects through Communication, and each success
     * raises the member count by one. Cached members are not changed, so new members appear only
     * after refreshAllMembersInCircle.
     */
    private void performInviteFriendsToCircle(final String circleId, final List<String> friendsId, final InviteFriendsToCircleCallBack callBack, final Object data) {

        final List<Friend> errorFriends = new ArrayList<>();
        final Account account = mParentCommunication.get().getAccount();
        final YdtInviteResultInfo ydtInviteResultInfo = account.getYdtNetInstance().inviteFriendsToCircle(circleId, friendsId);

        if (ydtInviteResultInfo.nErrorCode != 0) {
            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnInviteFriendsToCircle(ydtInviteResultInfo.nErrorCode, null, data);
                    }
                });
            }
        } else {
            // A null result list is treated as empty, so the callback gets an empty failure list
            // and result 0.
            final List<YdtInviteResultParam> inviteResuls = new ArrayList<>();

            if (ydtInviteResultInfo.inviteResultList != null) {
                inviteResuls.addAll(ydtInviteResultInfo.inviteResultList);
            }

            for (YdtInviteResultParam resultParam : inviteResuls) {
                if (resultParam.nErrorCode != 0) {
                    Friend friend = mParentCommunication.get().getFriendById(resultParam.friendID);
                    errorFriends.add(friend);
                } else {
                    // The count is raised on the Circle registered under circleId in
                    // Communication, which need not be this instance.
                    Circle circle = mParentCommunication.get().getCircleById(circleId);
                    circle.getCircleParam().mMemberCount++;
                }
            }

            if (callBack != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.OnInviteFriendsToCircle(0, errorFriends, data);
                    }
                });
            }
        }
    }

    public void removeMembers(final String circleId, final List<YdtCircleMemberParam> members, final RemoveMembersCallBack callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performRemoveMembers(circleId, members, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes members one SDK call at a time. On success every cached entry with that exact id
     * (case-sensitive, unlike the refresh merge) is dropped, and the member count of the Circle
     * registered under circleId falls by one per dropped entry. The member lock is taken per
     * member, not across the loop, so readers can interleave.
     */
    private void performRemoveMembers(String circleId, List<YdtCircleMemberParam> members, final RemoveMembersCallBack callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        final List<YdtCircleMemberParam> errorMembers = new ArrayList<>();

        for (YdtCircleMemberParam member : members) {
            int result = 0;

            result = account.getYdtNetInstance().removeMemberFromCircleofFriends(circleId, member.memberId);

            if (result != 0) {
                // Looked up before any removal for this member, so a cached entry is returned as
                // is; an uncached one yields a blank param.
                YdtCircleMemberParam errorParam = getMemberById(member.memberId);
                errorMembers.add(errorParam);
            } else {
                mLockMember.lock();
                try {
                    Iterator<YdtCircleMemberParam> it = mMemberParams.iterator();
                    while (it.hasNext()) {
                        YdtCircleMemberParam successParam = it.next();
                        if (successParam.memberId.equals(member.memberId)) {
                            it.remove();
                            Circle circle = mParentCommunication.get().getCircleById(circleId);
                            circle.getCircleParam().mMemberCount--;
                        }
                    }
                } finally {
                    mLockMember.unlock();
                }
            }
        }

        if (callBack != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.OnRemoveMembers(errorMembers, data);
                }
            });
        }
    }

    public void modifyResourceInCircle(final String circleId, final String resourceId, final int resourceType, final String resourceAlias, final FinishCallback callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performModifyResourceInCircle(circleId, resourceId, resourceType, resourceAlias, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes a resource's alias in the circle; only the SDK result is reported and no cache
     * changes.
     */
    private void performModifyResourceInCircle(String circleId, String resourceId, int resourceType, String resourceAlias, final FinishCallback callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        int result = account.getYdtNetInstance().modifyResourceNameInCircle(circleId, resourceId, resourceType, resourceAlias);

        mParentCommunication.get().runFinishCallbackOnUiThread(result, callBack, data);
    }

    public void modifyNameInCircle(final String circleId, final String yourName, final FinishCallback callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performModifyNameInCircle(circleId, yourName, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, every cached entry whose id equals the current account's id gets the new
     * nickname; on failure the cache is left alone. The callback goes out after the lock is
     * released.
     */
    private void performModifyNameInCircle(final String circleId, final String yourName, final FinishCallback callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        int result = account.getYdtNetInstance().modifyYourNameInCircle(circleId, yourName);

        if (result == 0) {
            mLockMember.lock();
            try {
                for (YdtCircleMemberParam memberParam : mMemberParams) {
                    String userId = mParentCommunication.get().getAccount().getCurrentAccount().accountId;
                    if (memberParam.memberId.equals(userId)) {
                        memberParam.nickNameInCircle = yourName;
                    }
                }

            } finally {
                mLockMember.unlock();
            }
        }

        mParentCommunication.get().runFinishCallbackOnUiThread(result, callBack, data);
    }

    public void modifyCircleName(final String circleId, final String name, final FinishCallback callBack, final Object data) {
        try {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performModifyCircleName(circleId, name, callBack, data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the network when the name is unchanged and reports 0. Otherwise the local name is
     * updated only if the SDK returns 0, so a failed rename leaves mCircleName as it was.
     */
    private void performModifyCircleName(String circleId, String name, final FinishCallback callBack, final Object data) {
        final Account account = mParentCommunication.get().getAccount();

        if (mCircleParam.mCircleName.equals(name)) {
            mParentCommunication.get().runFinishCallbackOnUiThread(0, callBack, data);
        } else {
            int result = account.getYdtNetInstance().modifyCircleofFriendsName(circleId, name);

            if (result == 0) {
                mCircleParam.mCircleName = name;
            }

            mParentCommunication.get().runFinishCallbackOnUiThread(result, callBack, data);
        }
    }

    /**
     * Returns a new list filled under the lock, so callers can iterate without holding it; the
     * elements are the cached objects themselves, so changing one changes the cache. An empty
     * cache gives an empty list, never null.
     */
    public List<YdtCircleMemberParam> getMemberParams() {
        ArrayList<YdtCircleMemberParam> returnedList = new ArrayList<>();
        mLockMember.lock();
        try {
            if (mMemberParams != null) {
                if (mMemberParams.size() > 0) {
                    returnedList.addAll(mMemberParams);
                }
            }
        } finally {
            mLockMember.unlock();
        }
        return returnedList;
    }

    /**
     * Scans the whole list, so with duplicate ids the last match wins. No match returns a new
     * blank param, never null.
     */
    public YdtCircleMemberParam getMemberById(String memberId) {
        YdtCircleMemberParam memberParam = new YdtCircleMemberParam();

        mLockMember.lock();
        try {
            for (YdtCircleMemberParam param : mMemberParams) {
                if (param.memberId.equals(memberId)) {
                    memberParam = param;
                }
            }
        } finally {
            mLockMember.unlock();
        }
        return memberParam;
    }

    public List<Device> getShareDevicesByOwner(final String memberId) {
        List<Device> devices = new ArrayList<>();

        return devices;
    }

    /**
     * Returns a copy of the channels recorded for the serial by the last resource refresh; an
     * unknown serial or a null entry gives an empty list.
     */
    public List<Integer> getShareChannelsBySn(final String deviceSn) {
        List<Integer> shareChannels = new ArrayList<>();
        mLockResource.lock();
        try {
            if (mShareChannelsMap.get(deviceSn) != null) {
                shareChannels.addAll(mShareChannelsMap.get(deviceSn));
            }
        } finally {
            mLockResource.unlock();
        }

        return shareChannels;
    }

    /**
     * Empties both caches, each under its own lock in turn, so another thread can briefly see one
     * cleared and not the other. mCircleParam is not touched.
     */
    public void reset(){
        mLockMember.lock();
        try {
            mMemberParams.clear();
        } finally {
            mLockMember.unlock();
        }
        mLockResource.lock();
        try {
            mShareChannelsMap.clear();
        } finally {
            mLockResource.unlock();
        }
    }

    private Handler mMainHandler = null;

    /**
     * Weak so the circle does not own its Communication; each worker dereferences it with get().
     */
    private WeakReference<Communication> mParentCommunication = null;
    private CircleParam mCircleParam;
    /**
     * A LinkedList, which suits the in-place iterator set and remove used by the merge and removal
     * loops; every access in this class holds mLockMember.
     */
    private List<YdtCircleMemberParam> mMemberParams = new LinkedList<>();

    /**
     * Device serial to shared channel numbers, written by both resource refreshes and read through
     * getShareChannelsBySn; inside this class it is used only under mLockResource.
     */
    public Map<String, List<Integer>> mShareChannelsMap = new HashMap<>();

    /**
     * Guards mShareChannelsMap, and is also held across the refreshSharedDevice calls made while
     * converting resources.
     */
    private final ReentrantLock mLockResource = new ReentrantLock();
    private final ReentrantLock mLockMember = new ReentrantLock();
}
