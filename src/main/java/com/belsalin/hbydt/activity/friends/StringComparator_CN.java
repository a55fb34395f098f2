package com.belsalin.hbydt.activity.friends;

import com.belsalin.hbydt.manager.communication.YdtFriendsComparator_CN;

import java.util.Comparator;

/**
 * Orders the index keys of the pinyin lists: "?" (the fixed entries at the top) first, "#" (names
 * without a letter) last, everything else in pinyin order.
 */
public class StringComparator_CN implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int rank1 = rank(lhs), rank2 = rank(rhs);
        if (rank1 != rank2) {
            return rank1 - rank2;
        }
        return YdtFriendsComparator_CN.compareNames(lhs, rhs);
    }

    private static int rank(String key) {
        return "?".equals(key) ? 0 : "#".equals(key) ? 2 : 1;
    }
}
