package com.belsalin.hbydt.util;

/**
 * The app's log: passes every message on to android.util.Log. getFlag() is non-zero only when the
 * debug timing output (see SingleVideoView) is switched on; it is off in this build.
 */
public final class Log {
    private static int sFlag = 0;

    private Log() {
    }

    public static int getFlag() {
        return sFlag;
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, String.valueOf(msg));
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }
}
