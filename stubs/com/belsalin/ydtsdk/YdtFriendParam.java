// Stand-in: data class of the local cloud replacement (com.belsalin.ydtsdk), fields as the app reads them.
package com.belsalin.ydtsdk;

public class YdtFriendParam {
    public String friendId = "";
    public int friendFlag;
    public String friendName = "";
    public String friendNickname = "";
    public String applyDesc = "";
    public String avatarUrl = "";
    public String groupId = "";
    public String groupName = "";
    public String remarkName = "";
    public long createTime;
}
