package com.belsalin.hbydt.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the colour of an activity's status bar (Android 5.0 and later; older systems keep theirs).
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static void setWindowStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Back to the status bar colour of the activity's theme.
     */
    public static void setWindowStatusBarDefaultColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
            int color = a.getColor(0, Color.BLACK);
            a.recycle();
            setWindowStatusBarColor(activity, color);
        }
    }
}
