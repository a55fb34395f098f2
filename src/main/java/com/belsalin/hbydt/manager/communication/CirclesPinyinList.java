/*
 * Sorts circles into a HashList by one index letter taken from the first character of each circle
 * name.
 */
package com.belsalin.hbydt.manager.communication;

import net.sourceforge.pinyin4j.PinyinHelper;

public class CirclesPinyinList {
    public CirclesPinyinList() {
        hashList = new HashList<>(new KeySort<String, CircleParam>() {
            @Override
            public String getKey(CircleParam circle) {
                return getFirstChar(circle);
            }
        });
    }

    /**
     * Chinese characters give the upper-cased first letter of their first pinyin reading, ASCII
     * letters are upper-cased, and anything else becomes "#"; the circle with id search_circle
     * always gets "?". Example: a name starting with 'b' has no pinyin, so 'b' minus 32 gives "B".
     */
    public String getFirstChar(CircleParam circle){
        String value = circle.mCircleName;
        String circleId = circle.mCircleId;
        // 获得中文拼音首字母
        char c = "".equals(value) ? 0 : value.charAt(0);
        String[] print = PinyinHelper.toHanyuPinyinStringArray(c);
        String context = null;
        if (print == null) {
            // 判断是否是英文字母,不是则归为"#",英文字母一律大写
            if(c>='a'&&c<='z'){
                c = (char) (c - 32);
            }
            context = c>='A'&&c<='Z' ? String.valueOf(c) : "#";
        } else {
            context = String.valueOf((char) (print[0].charAt(0) - 32));
        }
        if (context == null || "search_circle".equals(circleId)) {
            context = "?";
        }
        return context;
    }

    public HashList<String, CircleParam> getHashList() {
        return hashList;
    }

    private HashList<String, CircleParam> hashList;
}
