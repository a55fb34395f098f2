// Stand-in: platform keys of the local sign-in and share replacement; a platform without keys is refused.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public class PlatformConfig {
    /**
     * Only which platforms got keys is kept; the key strings themselves are dropped.
     */
    private static final Set<SHARE_MEDIA> sConfigured = EnumSet.noneOf(SHARE_MEDIA.class);

    public static void setWeixin(String appId, String appSecret) {
        sConfigured.add(SHARE_MEDIA.WEIXIN);
        sConfigured.add(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
        sConfigured.add(SHARE_MEDIA.SINA);
    }

    public static void setQQZone(String appId, String appKey) {
        sConfigured.add(SHARE_MEDIA.QQ);
        sConfigured.add(SHARE_MEDIA.QZONE);
    }

    static boolean isConfigured(SHARE_MEDIA platform) {
        return sConfigured.contains(platform);
    }
}
