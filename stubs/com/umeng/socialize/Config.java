// Stand-in: settings of the local sign-in and share replacement.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    /** A progress dialog shown by the caller; dismissed when the sign-in or share ends. */
    public static Dialog dialog;

    static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
