/*
 * Bottom popup with five share buttons for one image, given either as a path with an alarm-type
 * title or as a bitmap. initView wires each button to onClick, which maps the view id to a
 * SHARE_MEDIA value and calls performShare. That builds the image and a text body, shows a
 * progress dialog and starts a ShareAction, whose listener toasts the outcome and dismisses the
 * popup.
 */
package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.Context;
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

public class CustomShareBoardVertical extends PopupWindow implements View.OnClickListener {
    private Activity mActivity;
    /**
     * Only the first constructor sets mPicPath and mAlarmType, and only the second sets mBitmap.
     * performShare prefers a non-empty mPicPath over mBitmap.
     */
    private String mPicPath;
    private String mAlarmType;
    private Bitmap mBitmap;

    public CustomShareBoardVertical(Activity activity, String ppath, String atype) {
        super(activity);
        this.mActivity = activity;
        this.mPicPath = ppath;
        this.mAlarmType = atype;
        initView(activity);
    }

    public CustomShareBoardVertical(Activity activity, Bitmap bitmap) {
        super(activity);
        this.mActivity = activity;
        this.mBitmap = bitmap;
        initView(activity);
    }

    private void initView(Context context) {
        // Inflated with a null parent, so the popup's own settings below give its size: full
        // width, and the height of its content.
        View contentView = LayoutInflater.from(context).inflate(R.layout.custom_board_vertical, null);
        contentView.findViewById(R.id.wechat).setOnClickListener(this);
        contentView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        contentView.findViewById(R.id.qq).setOnClickListener(this);
        contentView.findViewById(R.id.qzone).setOnClickListener(this);
        contentView.findViewById(R.id.sina).setOnClickListener(this);

        setContentView(contentView);
        setAnimationStyle(R.style.bottom_menu_anim_style);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // The background is fully transparent, so only the inflated layout shows.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setTouchable(true);
    }

    /**
     * Every outcome shows the platform name followed by a localized status string, then dismisses
     * the popup. The board therefore closes after success, failure and cancel alike, and errors
     * are also logged.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mActivity, platform + mActivity.getResources().getString(R.string.device_share_finish), Toast.LENGTH_SHORT).show();
            dismiss();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.e("CustomShareBoard", "throwbale = " + t);
            Toast.makeText(mActivity, platform + mActivity.getResources().getString(R.string.device_share_fail), Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mActivity, platform + mActivity.getResources().getString(R.string.device_share_cancel), Toast.LENGTH_LONG).show();
            dismiss();
        }
    };

    @Override
    public void onClick(View view) {
        // Ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.wechat:
                performShare(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.wechat_circle:
                performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.sina:
                performShare(SHARE_MEDIA.SINA);
                break;
            case R.id.qq:
                performShare(SHARE_MEDIA.QQ);
                break;
            case R.id.qzone:
                performShare(SHARE_MEDIA.QZONE);
                break;
        }
    }

    /**
     * 创建分享，并执行
     */
    private void performShare(SHARE_MEDIA media) {
        UMImage umImage = null;
        //网络图片
        if (mPicPath != null && mPicPath.length() > 0) {
            umImage = new UMImage(mActivity, mPicPath);
        } else if (mBitmap != null) {
            //本地图
            umImage = new UMImage(mActivity, mBitmap);
        }

        String textBody = mActivity.getResources().getString(R.string.device_image_from) + mActivity.getResources().getString(R.string.app_name);
        PromptDialog promptDialog = PromptDialog.show(mActivity, mActivity.getResources().getString(R.string.device_image_sharing), false);
        // The progress dialog goes to the share library's global Config.dialog. Nothing here
        // dismisses it; the callbacks only dismiss the popup.
        Config.dialog = promptDialog;
        // QZONE gets image, text, mPicPath as target URL and mAlarmType as title. SINA gets text
        // and image, and the other three targets get the image only. After the bitmap constructor,
        // the QZONE URL and title are null.
        if (media == SHARE_MEDIA.QZONE) {
            new ShareAction(mActivity).setPlatform(media).setCallback(umShareListener)//返回监听器
                    .withMedia(umImage)
                    .withText(textBody)
                    .withTargetUrl(mPicPath)
                    .withTitle(mAlarmType)
                    .share();
        } else if (media == SHARE_MEDIA.SINA) {
            new ShareAction(mActivity).setPlatform(media).setCallback(umShareListener)//返回监听器
                    .withText(textBody)
                    .withMedia(umImage)
                    .share();
        } else {
            new ShareAction(mActivity).setPlatform(media).setCallback(umShareListener)//返回监听器
                    .withMedia(umImage)
                    .share();
        }
    }

}
