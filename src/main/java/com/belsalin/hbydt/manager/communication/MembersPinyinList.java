/*
 * Applies the same initial-letter grouping as FriendsPinyinList to circle members, keyed by
 * nickNameInCircle and without the fixed-id override; the HashList calls getFirstChar through a
 * KeySort.
 */
package com.belsalin.hbydt.manager.communication;

import com.belsalin.ydtsdk.YdtCircleMemberParam;

import net.sourceforge.pinyin4j.PinyinHelper;

public class MembersPinyinList {
    public String getFirstChar(YdtCircleMemberParam memberParam) {
        String value = memberParam.nickNameInCircle;
        char firstChar = 0;
        if (!"".equals(value)) {
            firstChar = value.charAt(0);
        }
        String[] print = PinyinHelper.toHanyuPinyinStringArray(firstChar);
        String first;
        if (print == null) {
            if (firstChar >= 'a' && firstChar <= 'z') {
                // Subtracting 32 maps 'a' to 'z' onto 'A' to 'Z', so a nickname "bob" keys as "B",
                // while a digit or symbol keys as "#".
                firstChar -= 32;
            }

            if (firstChar >= 'A' && firstChar <= 'Z') {
                first = String.valueOf(firstChar);
            } else {
                first = "#";
            }
        } else {
            first = String.valueOf((char) (print[0].charAt(0) - 32));
        }

        if (first == null) {
            first = "?";
        }
        return first;
    }

    private HashList<String, YdtCircleMemberParam> hashList = new HashList<>(new KeySort<String, YdtCircleMemberParam>() {

        @Override
        public String getKey(YdtCircleMemberParam memberParam) {
            return getFirstChar(memberParam);
        }
    });

    public HashList<String, YdtCircleMemberParam> getHashList() {
        return hashList;
    }
}
