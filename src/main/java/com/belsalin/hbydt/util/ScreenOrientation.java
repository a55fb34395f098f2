/*
 * Maps the raw angle from Android's orientation sensor to one of four ActivityInfo screen
 * orientations and tells a listener when that orientation changes. Each orientation owns an angle
 * window centred on 0, 90, 180 or 270 degrees, with a half-width set by the two offset setters.
 * Angles outside every window are ignored. The last accepted orientation is kept in
 * mScreenOrientation, and the listener hears of a change only while system auto-rotate is on.
 */
package com.belsalin.hbydt.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

/**
 * 屏幕方向
 */
public class ScreenOrientation extends OrientationEventListener {

    static final String TAG = ScreenOrientation.class.getSimpleName();

    static final int MIN_ORIENTATION_OFFSET = 0;
    static final int MAX_ORIENTATION_OFFSET = 45;
    static final int DEFAULT_ORIENTATION_OFFSET = 20;

    /**
     * 横屏角度范围：[0]-[1] 与 [2]-[3]
     */
    int[] mLandscape = new int[4];

    /**
     * 竖屏角度范围：[0]-360 或 0-[1]，以及 [2]-[3]
     */
    int[] mPortrait = new int[4];

    /**
     * 屏幕方向
     */
    int mScreenOrientation = -1;

    /**
     * 屏幕方向监听器
     */
    OnScreenOrientationListener mScreenOrientationListener = null;

    /**
     * 屏幕方向监听器
     */
    public interface OnScreenOrientationListener {

        /**
         * 屏幕方向
         *
         * @param screenOrientation {@link android.content.pm.ActivityInfo}
         */
        public void onScreenOrientation(int screenOrientation);
    }

    Context mContext = null;

    /**
     * Both window arrays start as zeros, so the offsets must be set before any callback is
     * handled. With the default of 20 the windows are: portrait 340-20, reverse portrait 160-200,
     * reverse landscape 70-110 and landscape 250-290.
     */
    public ScreenOrientation(Context context) {
        super(context);
        mContext = context;
        // 设置默认偏移
        setLandscapeOffset(DEFAULT_ORIENTATION_OFFSET);
        setPortraitOffset(DEFAULT_ORIENTATION_OFFSET);
    }

    public ScreenOrientation(Context context, int rate) {
        super(context, rate);
        mContext = context;
        // 设置默认偏移
        setLandscapeOffset(DEFAULT_ORIENTATION_OFFSET);
        setPortraitOffset(DEFAULT_ORIENTATION_OFFSET);
    }

    /**
     * Landscape is tested after portrait, so landscape wins where the windows meet, as at 45
     * degrees with an offset of 45. An angle in no window, such as 30 with the default offsets,
     * leaves screenOrientation at -1 and changes nothing.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        int screenOrientation = -1;

        if (OrientationEventListener.ORIENTATION_UNKNOWN == orientation) {
            // 未知
        } else {
            // 判断竖屏
            if ((orientation >= mPortrait[0])
                    || (orientation >= 0 && orientation <= mPortrait[1])) {
                // 正竖屏
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if ((orientation >= mPortrait[2]) && (orientation <= mPortrait[3])) {
                // 反竖屏
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }

            // 判断横屏
            if ((orientation >= mLandscape[0]) && (orientation <= mLandscape[1])) {
                // 反横屏
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if ((orientation >= mLandscape[2]) && (orientation <= mLandscape[3])) {
                // 正横屏
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        if (-1 != screenOrientation) {
            // The first accepted reading only records the orientation and does not notify. A
            // change while auto-rotate is off is still recorded, so it is not reported later when
            // the setting is turned on.
            if (-1 == mScreenOrientation) {
                mScreenOrientation = screenOrientation;
            } else if (mScreenOrientation != screenOrientation) {
                Log.i(TAG, "屏幕方向从" + mScreenOrientation + "变成" + screenOrientation);
                mScreenOrientation = screenOrientation;
                // 如果启用了系统的自动旋转功能
                if ((null != mScreenOrientationListener) && (1 == getAccelerometerRotation())) {
                    mScreenOrientationListener.onScreenOrientation(mScreenOrientation);
                }
            }
        }
    }

    /**
     * Reads the system auto-rotate setting, which is 1 when enabled, and falls back to 0 when it
     * is absent. The method is protected so a subclass can replace the check.
     */
    protected int getAccelerometerRotation() {
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * 设置屏幕方向监听
     */
    public void setScreenOrientationListener(OnScreenOrientationListener l) {
        mScreenOrientationListener = l;
    }

    /**
     * 设置横屏角度偏移
     *
     * @param offset 角度偏移：0 - 45，默认20
     */
    public void setLandscapeOffset(int offset) {
        // The offset is clamped to 0-45. For example, 60 becomes 45 and gives landscape windows of
        // 45-135 and 225-315, while 0 leaves only exactly 90 and 270.
        int o = Math.max(Math.min(offset, MAX_ORIENTATION_OFFSET), MIN_ORIENTATION_OFFSET);
        mLandscape[0] = 90 - o;
        mLandscape[1] = 90 + o;
        mLandscape[2] = 270 - o;
        mLandscape[3] = 270 + o;
    }

    /**
     * 设置竖屏角度偏移
     *
     * @param offset 角度偏移：0 - 45，默认20
     */
    public void setPortraitOffset(int offset) {
        int o = Math.max(Math.min(offset, MAX_ORIENTATION_OFFSET), MIN_ORIENTATION_OFFSET);
        mPortrait[0] = 360 - o;
        mPortrait[1] = 0 + o;
        mPortrait[2] = 180 - o;
        mPortrait[3] = 180 + o;
    }
}
