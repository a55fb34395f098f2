package com.belsalin.hbydt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * An ID for this installation on this phone: the system's ANDROID_ID, or, where the system gives
 * none, a random UUID made once and kept in the app's preferences.
 */
public final class DeviceUniqueId {
    private static final String SP_NAME = "device_unique_id";
    private static final String SP_KEY = "id";

    private DeviceUniqueId() {
    }

    public static synchronized String getDeviceUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        id = sp.getString(SP_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(SP_KEY, id).apply();
        }
        return id;
    }
}
