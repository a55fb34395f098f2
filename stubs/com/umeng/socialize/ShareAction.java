// Stand-in: local replacement of sharing to QQ / WeChat / Weibo; it talks to no platform. A share of an
// image or text to a platform that has keys succeeds; the listener hears the result on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private SHARE_MEDIA mPlatform;
    private UMShareListener mListener;
    private UMImage mImage;
    private String mText;
    private String mTargetUrl;
    private String mTitle;

    /**
     * The activity is ignored here, unlike the Umeng SDK, which uses it to open the platform app.
     */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mImage = image;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mTargetUrl = url;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public void share() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Config.dismissDialog();
                if (mListener == null) {
                    return;
                }
                // The title and target URL never affect the outcome, and with no listener the
                // result is dropped.
                if (mPlatform == null || !PlatformConfig.isConfigured(mPlatform)) {
                    mListener.onError(mPlatform, new IllegalStateException(mPlatform + " has no app key"));
                } else if (mImage == null && (mText == null || mText.isEmpty())) {
                    mListener.onError(mPlatform, new IllegalArgumentException("nothing to share"));
                } else {
                    mListener.onResult(mPlatform);
                }
            }
        });
    }
}
