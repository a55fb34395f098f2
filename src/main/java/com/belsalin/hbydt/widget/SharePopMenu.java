package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Bottom menu that shares a picture to WeChat, WeChat Moments, QQ, QZone or Weibo: the share board
 * of the earlier version (CustomShareBoardVertical) under the name the current screens use. A
 * picture given by its address goes with its alarm type as QZone's title.
 */
public class SharePopMenu extends CustomShareBoardVertical {
    public SharePopMenu(Activity activity, Bitmap bitmap, String text) {
        super(activity, bitmap);
    }

    public SharePopMenu(Activity activity, String picPath, String alarmType) {
        super(activity, picPath, alarmType);
    }
}
