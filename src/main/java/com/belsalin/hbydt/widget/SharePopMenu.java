package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.util.Log;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Bottom menu that shares a picture to WeChat, WeChat Moments, QQ, QZone or Weibo. The picture is
 * a bitmap or an address; the text goes with it, or "picture from <app>" when it is empty.
 */
public class SharePopMenu extends PopupWindow implements View.OnClickListener {
    private final Activity mActivity;
    private final String mPicPath;
    private final Bitmap mBitmap;
    private final String mText;

    public SharePopMenu(Activity activity, Bitmap bitmap, String text) {
        this(activity, null, bitmap, text);
    }

    public SharePopMenu(Activity activity, String picPath, String text) {
        this(activity, picPath, null, text);
    }

    private SharePopMenu(Activity activity, String picPath, Bitmap bitmap, String text) {
        super(activity);
        mActivity = activity;
        mPicPath = picPath;
        mBitmap = bitmap;
        mText = text;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.widget_share_pop_menu, null);
        contentView.findViewById(R.id.share_pop_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.share_pop_wechat_circle).setOnClickListener(this);
        contentView.findViewById(R.id.share_pop_qq).setOnClickListener(this);
        contentView.findViewById(R.id.share_pop_qzone).setOnClickListener(this);
        contentView.findViewById(R.id.share_pop_sina).setOnClickListener(this);
        setContentView(contentView);
        setAnimationStyle(R.style.bottom_menu_anim_style);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // with a background, a touch outside or the back key dismisses the menu
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setTouchable(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.share_pop_wechat) {
            performShare(SHARE_MEDIA.WEIXIN);
        } else if (id == R.id.share_pop_wechat_circle) {
            performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
        } else if (id == R.id.share_pop_qq) {
            performShare(SHARE_MEDIA.QQ);
        } else if (id == R.id.share_pop_qzone) {
            performShare(SHARE_MEDIA.QZONE);
        } else if (id == R.id.share_pop_sina) {
            performShare(SHARE_MEDIA.SINA);
        }
    }

    private void performShare(SHARE_MEDIA media) {
        UMImage image = null;
        if (mPicPath != null && !mPicPath.isEmpty()) {
            image = new UMImage(mActivity, mPicPath);
        } else if (mBitmap != null) {
            image = new UMImage(mActivity, mBitmap);
        }
        String text = mText != null && !mText.isEmpty() ? mText
                : mActivity.getString(R.string.device_image_from) + mActivity.getString(R.string.app_name);
        // the share service dismisses this dialog when it is done
        Config.dialog = PromptDialog.show(mActivity, R.string.device_image_sharing, false);
        new ShareAction(mActivity).setPlatform(media).setCallback(mShareListener).withMedia(image).withText(text).share();
    }

    private final UMShareListener mShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mActivity, platform + mActivity.getString(R.string.device_share_finish), Toast.LENGTH_SHORT).show();
            dismiss();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.e("SharePopMenu", "share failed: " + t);
            Toast.makeText(mActivity, platform + mActivity.getString(R.string.device_share_fail), Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mActivity, platform + mActivity.getString(R.string.device_share_cancel), Toast.LENGTH_LONG).show();
            dismiss();
        }
    };
}
