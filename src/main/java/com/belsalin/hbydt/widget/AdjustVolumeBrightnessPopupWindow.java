/*
 * Shows a small popup with a volume or brightness icon and a progress bar, and closes it by itself
 * once no update has arrived for half a second. Only one instance lives in smInstance at a time;
 * dismiss clears it, so the next getInstance builds a new window. The setProgress methods push
 * mNeedDismissTime forward. A repeating task on the Account timer pool polls that deadline and,
 * once it passes, cancels itself and posts dismiss to the view's thread.
 */
package com.belsalin.hbydt.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 音量与亮度窗口
 */
public final class AdjustVolumeBrightnessPopupWindow extends PopupWindow {

    private static final String TAG = AdjustVolumeBrightnessPopupWindow.class.getSimpleName();
    /**
     * The window waits 0.5 s of quiet before closing. Because the timer checks every 0.2 s, the
     * window actually closes between 0.5 s and about 0.7 s after the last update.
     */
    static private final long AUTO_DISMISS_DELAY_NS = 500000000;
    static private final long AUTO_DISMISS_PERIOD_NS = 200000000;
    static private AdjustVolumeBrightnessPopupWindow smInstance = null;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    /**
     * 是否为亮度图片
     */
    private boolean mBrightnessImage;
    /**
     * 自动关闭定时器
     */
    private ScheduledFuture<?> mAutoDismissTimer = null;
    /**
     * Written by the UI-side setters and read on the timer thread, which is why it is volatile.
     */
    private volatile long mNeedDismissTime;

    /**
     * The context is used only when no instance exists. Later contexts are ignored until dismiss
     * clears the instance.
     */
    public static AdjustVolumeBrightnessPopupWindow getInstance(Context context) {

        if (null == smInstance) {
            smInstance = new AdjustVolumeBrightnessPopupWindow(context);
        }
        return smInstance;
    }

    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    public int getMaxProgress() {
        return mProgressBar.getMax();
    }

    public void setVolumeProgress(int progress) {

        // The flag tracks which icon is shown, so setImageResource runs only when the kind of
        // value switches.
        if (mBrightnessImage) {
            mImageView.setImageResource(R.drawable.adjust_volume);
            mBrightnessImage = false;
        }
        mProgressBar.setProgress(progress);
        mNeedDismissTime = System.nanoTime() + AUTO_DISMISS_DELAY_NS;
    }

    public void setBrightnessProgress(int progress) {

        if (!mBrightnessImage) {
            mImageView.setImageResource(R.drawable.adjust_brightness);
            mBrightnessImage = true;
        }
        mProgressBar.setProgress(progress);
        mNeedDismissTime = System.nanoTime() + AUTO_DISMISS_DELAY_NS;
    }

    private AdjustVolumeBrightnessPopupWindow(Context context) {
        super(context);
        Log.i(TAG, "创建AdjustVolumeBrightnessPopupWindow");
        // 加载子视图
        View layout = LayoutInflater.from(context).inflate(R.layout.item_adjust_volume_brightness, null);
        setContentView(layout);
        initView(layout);

        // 设置视图大小
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // 设置PopupWindow是否能够获取焦点。
        setFocusable(false);

        //设置关闭popup当发生点击事件在popup界面之外
        setOutsideTouchable(false);

        //设置监听点击事件在popup上
        setTouchable(false);

        // 设置透明背景
        setBackgroundDrawable(new ColorDrawable(0));

        // 设置动画
        setAnimationStyle(R.style.fade_menu_anim_style);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.i(TAG, "销毁AdjustVolumeBrightnessPopupWindow");
        smInstance = null;
    }

    private void initView(View layout) {
        mImageView = (ImageView) layout.findViewById(R.id.adjust_image);
        // Starts as true, so the first setVolumeProgress loads the volume icon.
        mBrightnessImage = true;
        mProgressBar = (ProgressBar) layout.findViewById(R.id.adjust_progress);
        mProgressBar.setMax(16);

        // The countdown starts here, at construction. A window that never receives a progress
        // update therefore closes about 0.5 s after it is built.
        createAutoDismissTimer();
    }

    private void createAutoDismissTimer() {
        if (mAutoDismissTimer == null) {
            // 创建窗口自动关闭定时器
            mNeedDismissTime = System.nanoTime() + AUTO_DISMISS_DELAY_NS;
            mAutoDismissTimer = Account.getTimerPool().scheduleWithFixedDelay(
                    new AutoDismissTimer(),
                    AUTO_DISMISS_DELAY_NS, AUTO_DISMISS_PERIOD_NS, TimeUnit.NANOSECONDS);
        }
    }

    private void closeAutoDismissTimer() {
        if (mAutoDismissTimer != null) {
            // 取消窗口自动关闭定时器
            mAutoDismissTimer.cancel(false);
            mAutoDismissTimer = null;
        }
    }

    private class AutoDismissTimer implements Runnable {
        @Override
        public void run() {
            long curTime = System.nanoTime();
            if (mNeedDismissTime <= curTime) {
                closeAutoDismissTimer();
                if (null != smInstance) {
                    // dismiss touches the window, so it is posted to the view's thread rather than
                    // run on the timer thread.
                    mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        }
    }
}
