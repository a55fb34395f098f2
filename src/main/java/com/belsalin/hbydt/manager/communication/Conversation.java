/*
 * Plain mutable record for one chat session in a list: peer identity and avatar, unread count, and
 * the latest message with its time, which ConversationComparator sorts by.
 */
package com.belsalin.hbydt.manager.communication;

/**
 * 会话
 */
public class Conversation {
    public String mConversationId;         // 会话ID
    public String mFriendNickName;         // 对方昵称
    public String mFromUserId;             // 对应用户ID
    public int mUnreadNum;                 // 未读消息数目
    public String mAvatarUrl;              // 头像url地址
    public int mMsgType;                   // 信息类型
    public String mLastMsg;                // 最新一条消息
    public long mLastMsgTime;              // 最新一条消息发送时间
    public int mChatType;                  // 会话类型
}
