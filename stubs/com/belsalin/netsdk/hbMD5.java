// Stand-in: password encoder of the device SDK that the first commit's ProtLogUser calls
// (MD5 of the key byte and the password, 16 bytes).
package com.belsalin.netsdk;

import java.security.MessageDigest;

public class hbMD5 {

    public void MD5enc(byte key, byte[] src, int len, byte[] out) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key);
            md.update(src, 0, len);
            byte[] digest = md.digest();
            System.arraycopy(digest, 0, out, 0, Math.min(out.length, digest.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
