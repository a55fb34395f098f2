// Stand-in: helper of the device SDK that the first commit's StreamMedia calls.
package com.belsalin.netsdk;

public class SMSDef {

    /** The text between the first startKey and the next endKey after it; null if either is missing. */
    public static String getValueOfKey(String str, String startKey, String endKey) {
        int start = str.indexOf(startKey);
        if (start < 0) {
            return null;
        }
        start += startKey.length();
        int end = str.indexOf(endKey, start);
        return end < 0 ? null : str.substring(start, end);
    }
}
