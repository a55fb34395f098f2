/*
 * Carries a user's identity between screens as intent extras. The static setters write the extras,
 * getAccountInfoFromIntent reads them back into a plain holder, and the key and result constants
 * are shared with callers such as FriendDetailActivity.
 */
package com.belsalin.hbydt.activity.friends;

import android.content.Intent;

public final class FriendIntent {
    public static final int SEARCH_FRIEND_DETAIL = 0;
    public static final int FRIEND_LIST_DETAIL = 1;
    public static final String ACCOUNT_ID = "account_id";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_INFO_COME = "account_info_come";
    public static final String ACCOUNT_NICKNAME_IN_CIRCLE = "nickname_in_circle";
    public static final String ACCOUNT_AVATAR_URL = "account_avatar_url";
    public static final String ACCOUNT_NICKNAME = "account_nickaname";
    public static final String ACCOUNT_FLAG = "account_flag";
    public static final String CHANNEL_INDEX = "channel_index";
    public static final String IMG_PATH = "img_path";
    public static final String DEVICE_SN = "device_sn";
    public static final String COME_FROM_CHAT = "come_from_chat";
    public static final String COME_FROM_CIRCLE = "is_come_from_circle";
    public static final String COME_FROM_VIDEO = "come_from_video";
    public static final String FRIEND_ID = "friend_id";
    /**
     * INTENT_DATA is the result extra key, and RESULT_GO_ON is the value FriendDetailActivity
     * returns after deleting a friend.
     */
    public static final String INTENT_DATA = "intent_data";
    public static final String RESULT_GO_ON = "go_on";
    public static final String RESULT_FINISH= "finish";
    /**
     * Extra under which FriendDetailActivity reads the new remark from the remark editor's result.
     */
    public static final String FRIEND_REMARK = "friend_remark";

    public String mAccountId;
    public String mAccountName;
    public String mAccountNickName;
    public String mAccountInCircleName;
    /**
     * Stays -1 when the intent lacks ACCOUNT_FLAG; FriendDetailActivity treats any non-zero flag
     * as not a friend.
     */
    public int mAccountFlag = -1;
    public String mAccountAvatar;

    /**
     * Each setter returns the intent it was given, so calls can be chained, and does nothing when
     * that intent is null.
     */
    public static Intent setAccountInfoCome(Intent intent,int imfoCome){
        if(intent!=null){
            intent.putExtra(FriendIntent.ACCOUNT_INFO_COME,imfoCome);
        }
        return intent;
    }

    public static Intent setAccountId(Intent intent,String accountId){
        if(intent!=null){
            intent.putExtra(FriendIntent.ACCOUNT_ID,accountId);
        }
        return intent;
    }

    /**
     * Writes six extras in one call; getAccountInfoFromIntent reads five of them back, but not
     * ACCOUNT_INFO_COME, which is set only by setAccountInfoCome.
     */
    public static Intent setAccountInfo(Intent intent,String accountId,String accountName,String accountAvatar,int accountFlag,String accountNicknameIncircle,String accountNickName){
        if(intent!=null){
            intent.putExtra(FriendIntent.ACCOUNT_ID,accountId);
            intent.putExtra(FriendIntent.ACCOUNT_NAME,accountName);
            intent.putExtra(FriendIntent.ACCOUNT_AVATAR_URL,accountAvatar);
            intent.putExtra(FriendIntent.ACCOUNT_NICKNAME_IN_CIRCLE,accountNicknameIncircle);
            intent.putExtra(FriendIntent.ACCOUNT_FLAG,accountFlag);
            intent.putExtra(FriendIntent.ACCOUNT_NICKNAME,accountNickName);
        }
        return intent;
    }

    /**
     * Always returns a holder. With a non-null intent, each missing string becomes empty and a
     * missing flag becomes -1. With a null intent the strings stay null and the flag stays -1, so
     * mAccountId is then null rather than empty.
     */
    public static FriendIntent getAccountInfoFromIntent(Intent intent){
        FriendIntent friendIntent = new FriendIntent();
        if(intent!=null) {
            friendIntent.mAccountFlag = intent.getIntExtra(FriendIntent.ACCOUNT_FLAG,-1);
            friendIntent.mAccountId = intent.getStringExtra(FriendIntent.ACCOUNT_ID);
            friendIntent.mAccountId = friendIntent.mAccountId==null?"":friendIntent.mAccountId;

            friendIntent.mAccountAvatar = intent.getStringExtra(FriendIntent.ACCOUNT_AVATAR_URL);
            friendIntent.mAccountAvatar = friendIntent.mAccountAvatar==null?"":friendIntent.mAccountAvatar;

            friendIntent.mAccountName = intent.getStringExtra(FriendIntent.ACCOUNT_NAME);
            friendIntent.mAccountName = friendIntent.mAccountName == null?"":friendIntent.mAccountName;

            friendIntent.mAccountNickName = intent.getStringExtra(FriendIntent.ACCOUNT_NICKNAME);
            friendIntent.mAccountNickName = friendIntent.mAccountNickName==null?"":friendIntent.mAccountNickName;

            friendIntent.mAccountInCircleName = intent.getStringExtra(FriendIntent.ACCOUNT_NICKNAME_IN_CIRCLE);
            friendIntent.mAccountInCircleName = friendIntent.mAccountInCircleName ==null?"":friendIntent.mAccountInCircleName ;
        }
        return friendIntent;
    }


}
