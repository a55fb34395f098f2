/*
 * Mutable public fields for one circle; Circle updates mCircleName and mMemberCount in place after
 * successful calls.
 */
package com.belsalin.hbydt.manager.communication;

import java.util.List;

// 存放每个群组中的配置参数,包括群主id,群id
public class CircleParam {
    public List<String> mFailedFriendsList;
    public String mOwnerId;
    public String mCircleId;
    public String mCircleName;
    public int mMaxMemberCount;
    public int mMemberCount;
    public int mMaxResourceCount;
    public int mResouceCount;

}
