/*
 * Mutable record of one friend's profile, relationship flag, group and shared devices, filled
 * field by field by whoever builds it.
 */
package com.belsalin.hbydt.manager.communication;

import com.belsalin.hbydt.manager.device.DeviceParam;

import java.util.List;

/**
 * FriendParam内容
 */
public class FriendParam {

    /**
     * 好友信息，0:普通状态；1：好友邀请中；2：被邀请中；3：拒绝好友邀请;4:拉黑状态；5：所有状态
     */
    public static final int FRIEND_FLAG_NORMAL = 0;
    public static final int FRIEND_FLAG_APPLY = 1;
    public static final int FRIEND_FLAG_CONFIRM = 2;
    public static final int FRIEND_FLAG_REFUSED = 3;
    public static final int FRIEND_FLAG_BLACK = 4;
    public static final int FRIEND_FLAG_ALL = 5;

    public String friendId;
    public String friendName;
    public String friendNickname;
    public String remarkName;
    public String applyDesc;
    public int friendFlag;
    public String groupId;
    public long createTime;
    public String groupName;

    public String avatarUrl;

    public List<DeviceParam> mShareDevices;


    public String mNameInCircle;

    /**
     * Strings start as "" so Friend.getFriendShowName can call isEmpty without a null check;
     * friendFlag and createTime default to 0, which is FRIEND_FLAG_NORMAL for the flag, while
     * mShareDevices and mNameInCircle stay null.
     */
    public FriendParam() {
        friendId = "";
        friendName = "";
        friendNickname = "";
        remarkName = "";
        groupId = "";
        groupName = "";
        applyDesc = "";
        avatarUrl = "";

    }
}
