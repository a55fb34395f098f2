// Stand-in: MD5 helper of the old cloud client that the first commit's CommonMethod calls.
package com.belsalin.ydtsdk;

import java.security.MessageDigest;

public class MD5Tools {

    /** Upper-case hex MD5 of the string's UTF-8 bytes. */
    public String getMD5ofStr(String in) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
