// Stand-in: the resource ids of the GIF view library (com.ant.liao) that the first commit's sample screen
// com.example.qrcodescan.MainActivity names; the library itself is not part of this build.
package com.ant.liao;

public final class R {
    public static final class string {
        public static final int hello = 0x7f080001;
    }
}
