package com.belsalin.hbydt.manager.communication;

import java.util.Comparator;

/**
 * Orders circles by name in pinyin order, like YdtFriendsComparator_CN.
 */
public class YdtCirclesComparator_CN implements Comparator<CircleParam> {

    @Override
    public int compare(CircleParam lhs, CircleParam rhs) {
        return YdtFriendsComparator_CN.compareNames(lhs.mCircleName, rhs.mCircleName);
    }
}
