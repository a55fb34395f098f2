/*
 * Groups friends for an indexed alphabetic list by the first letter of their display name.
 * getFirstChar takes the pinyin initial of a Chinese first character, upper-cases a Latin letter,
 * and returns "#" otherwise; the HashList is built with a KeySort that calls it for each Friend.
 * The constructor loads three localized strings from resources.
 */
package com.belsalin.hbydt.manager.communication;

import android.content.Context;

import com.belsalin.hbydt.R;

import net.sourceforge.pinyin4j.PinyinHelper;

//使用索引。定义属于那一类。以便显示索引或者点击时索引中选择这一分类实现定位列表。
public class FriendsPinyinList {

    String mHbMsg;
    String mGroupList;
    String mNewFriends;

    public FriendsPinyinList(Context context) {
        this.mHbMsg = context.getResources().getString(R.string.friend_official_accounts);
        this.mGroupList = context.getResources().getString(R.string.friend_group_list);
        this.mNewFriends = context.getResources().getString(R.string.friend_new_friends);
    }

    public String getFirstChar(Friend ydtFriend) {
        String value = ydtFriend.getFriendShowName();
        String friendId = ydtFriend.getFriendParam().friendId;
        char firstChar = 0;
        if (!"".equals(value)) {
            firstChar = value.charAt(0);
        }
        // pinyin4j returns null for a character that is not Chinese, including the 0 left by an
        // empty name, which then falls to the Latin-letter or "#" branch.
        String[] print = PinyinHelper.toHanyuPinyinStringArray(firstChar);
        String first;
        if (print == null) {
            if (firstChar >= 'a' && firstChar <= 'z') {
                firstChar -= 32;
            }

            if (firstChar >= 'A' && firstChar <= 'Z') {
                first = String.valueOf(firstChar);
            } else {
                first = "#";
            }
        } else {
            // Subtracting 32 upper-cases the first letter of the first reading, so a reading such
            // as "ni3" gives "N".
            first = String.valueOf((char) (print[0].charAt(0) - 32));
        }

        // Entries with one of these three fixed ids always key as "?", whatever their name.
        if (first == null || friendId.equals("circle_list") || "new_friend".equals(friendId) || "search_view".equals(friendId)) {
            first = "?";
        }
        return first;
    }

    private HashList<String, Friend> hashList = new HashList<>(new KeySort<String, Friend>() {

        @Override
        public String getKey(Friend ydtFriend) {
            return getFirstChar(ydtFriend);
        }
    });

    public HashList<String, Friend> getHashList() {
        return hashList;
    }
}
