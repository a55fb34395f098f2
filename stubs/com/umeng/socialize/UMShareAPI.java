// Stand-in: local replacement of the QQ / WeChat / Weibo sign-in; it talks to no platform. Sign-in completes
// with the identity the settings (system properties) name: ydt.thirdparty.uid (required; without it the
// sign-in is cancelled), ydt.thirdparty.name, ydt.thirdparty.avatar. The result comes on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    public static final String UID = "ydt.thirdparty.uid";
    public static final String NAME = "ydt.thirdparty.name";
    public static final String AVATAR = "ydt.thirdparty.avatar";
    private static UMShareAPI sInstance;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        complete(platform, UMAuthListener.ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        complete(platform, UMAuthListener.ACTION_GET_PROFILE, listener);
    }

    /** No platform app is started, so no result comes back this way. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void complete(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                Config.dismissDialog();
                String uid = System.getProperty(UID, "");
                if (!PlatformConfig.isConfigured(platform)) {
                    listener.onError(platform, action, new IllegalStateException(platform + " has no app key"));
                } else if (uid.isEmpty()) {
                    listener.onCancel(platform, action);
                } else {
                    // the keys each platform names its fields with
                    String name = System.getProperty(NAME, uid);
                    String avatar = System.getProperty(AVATAR, "");
                    Map<String, String> data = new HashMap<>();
                    data.put("uid", uid);
                    data.put("openid", uid);
                    data.put("screen_name", name);
                    data.put("nickname", name);
                    data.put("profile_image_url", avatar);
                    data.put("headimgurl", avatar);
                    listener.onComplete(platform, action, data);
                }
            }
        });
    }
}
