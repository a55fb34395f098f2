package com.belsalin.hbydt.manager.communication;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Comparator;

/**
 * Orders friends by shown name in pinyin order: Han characters by their first reading, other
 * characters as they are, case ignored; equal readings then go by character code, and a name that
 * is the start of another comes first.
 */
public class YdtFriendsComparator_CN implements Comparator<Friend> {

    @Override
    public int compare(Friend lhs, Friend rhs) {
        return compareNames(lhs.getFriendShowName(), rhs.getFriendShowName());
    }

    public static int compareNames(String lhs, String rhs) {
        String s1 = lhs == null ? "" : lhs, s2 = rhs == null ? "" : rhs;
        for (int i = 0; i < s1.length() && i < s2.length(); i++) {
            char c1 = s1.charAt(i), c2 = s2.charAt(i);
            if (c1 != c2) {
                int result = spell(c1).compareTo(spell(c2));
                return result != 0 ? result : c1 - c2;
            }
        }
        return s1.length() - s2.length();
    }

    private static String spell(char c) {
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        return pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(Character.toLowerCase(c));
    }
}
