// Stand-in: local replacement of the push client; it talks to no server. register() hands out a device token
// kept in the app's preferences; a push is what deliver(json) is given (a test, or another stand-in, plays the
// push server): the message goes to the registered message handler, its notification is shown unless push is
// off, the app is in the foreground or the quiet hours hold; click(msg) then hands it to the click handler.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.UUID;

public class PushAgent {
    static final String CHANNEL = "push";
    private static PushAgent sInstance;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler mClickHandler = new UmengNotificationClickHandler();
    private boolean mEnabled = true;
    private boolean mShowOnForeground = true;
    private int mQuietStart;
    private int mQuietEnd;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One agent per application (the test host makes a new application for each test). */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    public void register(final IUmengRegisterCallback callback) {
        final String token = getRegistrationId();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token);
            }
        });
    }

    public synchronized String getRegistrationId() {
        SharedPreferences sp = mContext.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String token = sp.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_token", token).apply();
        }
        return token;
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
        mEnabled = true;
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        mEnabled = false;
        callback.onSuccess();
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        callback.onMessage(alias != null && !alias.isEmpty(), alias);
    }

    public void removeAlias(String alias, String type, UTrack.ICallBack callback) {
        callback.onMessage(alias != null && !alias.isEmpty(), alias);
    }

    /** Quiet hours in which no notification is shown; equal start and end turn them off. */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
        mQuietStart = startHour * 60 + startMinute;
        mQuietEnd = endHour * 60 + endMinute;
    }

    public void setNotificaitonOnForeground(boolean show) {
        mShowOnForeground = show;
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    /** Test entry: a push arrives. Returns the message handed to the handler, or null while push is off. */
    public UMessage deliver(String json) throws JSONException {
        if (!mEnabled) {
            return null;
        }
        UMessage msg = new UMessage(new JSONObject(json));
        Notification n = mMessageHandler.getNotification(mContext, msg);
        if (n != null && mShowOnForeground && !quiet()) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
            }
            nm.notify(msg.msg_id.hashCode(), n);
        }
        return msg;
    }

    /** Test entry: the user taps the notification of msg. */
    public void click(UMessage msg) {
        mClickHandler.dealWithCustomAction(mContext, msg);
    }

    private boolean quiet() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (mQuietStart == mQuietEnd) {
            return false;
        }
        return mQuietStart < mQuietEnd ? now >= mQuietStart && now < mQuietEnd
                : now >= mQuietStart || now < mQuietEnd;
    }
}
