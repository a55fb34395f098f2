// Stand-in: the platforms of the local sign-in and share replacement (UMShareAPI, ShareAction).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
