/*
 * Reads and writes the system-wide screen brightness setting and its automatic mode through
 * Settings.System, and reads or sets one activity window's own brightness override. System values
 * use a 0–255 scale, while the window override is a 0–1 fraction where -1 means follow the system;
 * the methods convert between the two. Each method does nothing, or returns false or 0, when given
 * null.
 */
package com.belsalin.hbydt.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

//系统屏幕亮度调节。
public final class AdjustBrightness {
    //系统亮度的范围为[0, 255]。
    public static final int MAX_BRIGHTNESS = 255;
    public static final int MIN_BRIGHTNESS = 0;

    /**
     * Returns false when the mode setting is missing, as well as for a null context.
     */
    public static boolean isAutoBrightness(Context context) {
        boolean autoBrightness = false;
        if (null != context) {
            try {
                autoBrightness = (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ==
                        Settings.System.getInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return autoBrightness;
    }

    /**
     * Writing Settings.System values needs permission to modify system settings.
     */
    public static void stopAutoBrightness(Context context) {
        if (null != context) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    public static void startAutoBrightness(Context context) {
        if (null != context) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    /**
     * Returns 0 when the setting cannot be read, which a caller cannot tell apart from a real
     * value of 0.
     */
    public static int getSystemBrightness(Context context) {
        int brightness = 0;
        if (null != context) {
            try {
                brightness = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return brightness;
    }

    /**
     * Automatic mode is switched off first; otherwise the system would keep adjusting brightness
     * and the written value would not hold. Input is clamped, so 300 becomes 255 and -5 becomes 0.
     */
    public static void setSystemBrightness(Context context, int brightness) {
        if (null != context) {

            if (isAutoBrightness(context)) {
                stopAutoBrightness(context);
            }

            brightness = Math.max(brightness, MIN_BRIGHTNESS);
            brightness = Math.min(brightness, MAX_BRIGHTNESS);
            Uri uriBrightness = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
            // Notifies observers of the brightness setting's URI so they pick up the new value.
            context.getContentResolver().notifyChange(uriBrightness, null);
        }
    }

    public static int getActivityBrightness(Activity activity) {
        int brightness = 0;
        if (null != activity) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // -1 is the window default, meaning no override, so the system value is reported
            // instead.
            if ((-1.0f) == layoutParams.screenBrightness) {
                brightness = getSystemBrightness(activity);
            } else {
                // Scaled and truncated: 0.5f gives 127, with 127.5 cut down.
                brightness = (int) (layoutParams.screenBrightness * MAX_BRIGHTNESS);
            }
        }
        return brightness;
    }

    public static void setActivityBrightness(Activity activity, int brightness) {
        if (null != activity) {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // A negative value clears the override, so the window follows system brightness again.
            if (brightness < 0) {
                layoutParams.screenBrightness = -1.0f;
            } else {
                brightness = Math.max(brightness, MIN_BRIGHTNESS);
                brightness = Math.min(brightness, MAX_BRIGHTNESS);
                // For example, 128 becomes about 0.502f. The setAttributes call after this is what
                // applies the change to the window.
                layoutParams.screenBrightness = (float)brightness / MAX_BRIGHTNESS;
            }
            activity.getWindow().setAttributes(layoutParams);
        }
    }
}
