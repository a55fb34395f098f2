package com.belsalin.hbydt.manager.communication;

import com.belsalin.ydtsdk.YdtCircleMemberParam;

import java.util.Comparator;

/**
 * Orders circle members by their name in the circle in pinyin order, like YdtFriendsComparator_CN.
 */
public class YdtMembersComparator_CN implements Comparator<YdtCircleMemberParam> {

    @Override
    public int compare(YdtCircleMemberParam lhs, YdtCircleMemberParam rhs) {
        return YdtFriendsComparator_CN.compareNames(lhs.nickNameInCircle, rhs.nickNameInCircle);
    }
}
