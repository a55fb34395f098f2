// Stand-in: local replacement of the chat (IM) service client, not the maker's SDK. Messages, unread marks,
// cleared chats, circle rooms and waiting notifications are kept as JSON in YdtStore ("im"), the store of the
// cloud replacement. What reaches an account logged in in this process is handed to its listeners on the main
// thread, as a server push would be; for any other account a notification waits in the store until that account
// logs in, and a message waits in its history (unread), where the app reads it after logging in.
// The static sendAs/push/tokenReplaced let the cloud replacement or a test act as another account or as the server.
package com.talnorix.ydtimsdk;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belsalin.ydtsdk.YdtStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class YdtIMSdk {
    /** Kinds of server notifications, for {@link #push}. */
    public static final String FRIEND_APPLY = "friendApply", FRIEND_AGREE = "friendAgree",
            FRIEND_DELETE = "friendDelete", MUC_INVITATION = "mucInvitation", KICKED_OUT = "kickedOut",
            CIRCLE_DISSOLVED = "circleDissolved", DEVICE_UNBOUND = "deviceUnbound", AUTH_FAILED = "authFailed";
    private static final String MESSAGE = "message";
    private static final String STORE = "im";
    private static final String TAG = "YdtIMSdk";
    private static final YdtIMSdk sInstance = new YdtIMSdk();
    private static Handler sMain;

    private final List<Object> mListeners = new CopyOnWriteArrayList<>();
    private volatile YdtIMListener.DeviceUnboundNotifyListener mUnboundListener;
    private volatile String mAccountId;
    private volatile String mLoggedIn;
    private volatile String mToken;
    private MediaRecorder mRecorder;

    public static YdtIMSdk getInstance() {
        return sInstance;
    }

    public void init(Context context, String accountId) {
        mAccountId = accountId;
    }

    /**
     * Logs in; an empty account or token, or a token that the cloud no longer holds for the account (it logged
     * in on another client since), fails. Waiting notifications follow the success.
     */
    public void login(final String accountId, String token, String appKey) {
        JSONObject user = YdtStore.load("users").optJSONObject(accountId == null ? "" : accountId);
        final boolean ok = user != null && token != null && !token.isEmpty() && token.equals(user.optString("token"));
        JSONArray pending = new JSONArray();
        if (ok) {
            synchronized (YdtIMSdk.class) {
                mAccountId = accountId;
                mLoggedIn = accountId;
                mToken = token;
                JSONObject im = YdtStore.load(STORE);
                pending = array(account(im, accountId), "pending");
                put(account(im, accountId), "pending", new JSONArray());
                YdtStore.save(STORE, im);
            }
        }
        main().post(new Runnable() {
            @Override
            public void run() {
                for (Object l : mListeners) {
                    if (l instanceof YdtIMListener.LoggedInListener) {
                        ((YdtIMListener.LoggedInListener) l).onLoggedIn(ok);
                    } else if (!ok && l instanceof YdtIMListener.AuthFailedListener) {
                        ((YdtIMListener.AuthFailedListener) l).onAuthFailed();
                    }
                }
            }
        });
        JSONObject circles = YdtStore.load("circles");
        for (int i = 0; i < pending.length(); i++) {
            JSONObject ev = pending.optJSONObject(i);
            // an invitation waits only while its circle still holds the account
            JSONObject circle = circles.optJSONObject(ev.optString("a"));
            if (MUC_INVITATION.equals(ev.optString("kind")) && (circle == null || !object(circle, "members").has(accountId))) {
                continue;
            }
            dispatch(accountId, ev);
        }
    }

    public void logout() {
        mLoggedIn = null;
        mToken = null;
    }

    /** The cloud gave the account a new token: a login here with the earlier one fails now, as the server ends it. */
    public static void tokenReplaced(String accountId, String earlierToken) {
        if (accountId.equals(sInstance.mLoggedIn) && earlierToken.equals(sInstance.mToken)) {
            sInstance.dispatch(accountId, event(AUTH_FAILED, null, null));
        }
    }

    public ChatMessageInfo sendMessage(int chatType, String toId, String content, int messageType) {
        return sendMessage(chatType, toId, content, messageType, 0);
    }

    /** Sends as the logged-in account; without a login the message comes back with state 3 (not sent). */
    public ChatMessageInfo sendMessage(int chatType, String toId, String content, int messageType, long voiceLength) {
        String me = mLoggedIn;
        if (me != null && toId != null && !toId.isEmpty()) {
            return sendAs(me, chatType, toId, content, messageType, voiceLength);
        }
        ChatMessageInfo failed = new ChatMessageInfo();
        failed.id = UUID.randomUUID().toString();
        failed.chatId = toId;
        failed.fromUserId = mAccountId;
        failed.body = content;
        failed.chatType = chatType;
        failed.messageType = messageType;
        failed.state = 3;
        failed.timeStamp = System.currentTimeMillis();
        failed.recordingLength = voiceLength;
        return failed;
    }

    /**
     * Stores a message from any account (chatType 0: to account toId; 1: to circle toId, reaching every
     * other account that joined it) and delivers it. Returns the sender's view of it.
     */
    public static ChatMessageInfo sendAs(String fromId, int chatType, String toId, String content,
                                         int messageType, long voiceLength) {
        JSONObject m = new JSONObject();
        List<String> online = new ArrayList<>();
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONArray msgs = array(im, "messages");
            long ts = System.currentTimeMillis();
            if (msgs.length() > 0) {
                // strictly increasing, so "older than" queries never skip a message
                ts = Math.max(ts, msgs.optJSONObject(msgs.length() - 1).optLong("ts") + 1);
            }
            put(m, "id", UUID.randomUUID().toString());
            put(m, "from", fromId);
            put(m, "to", toId);
            put(m, "chatType", chatType);
            put(m, "type", messageType);
            put(m, "body", content);
            put(m, "ts", ts);
            put(m, "len", voiceLength);
            msgs.put(m);
            List<String> receivers = new ArrayList<>();
            if (chatType == 1) {
                JSONObject accounts = object(im, "accounts");
                for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
                    String id = it.next();
                    if (!id.equals(fromId) && contains(array(accounts.optJSONObject(id), "rooms"), toId)) {
                        receivers.add(id);
                    }
                }
            } else if (!toId.equals(fromId)) {
                receivers.add(toId);
            }
            for (String r : receivers) {
                JSONObject acc = account(im, r);
                array(acc, "unread").put(m.optString("id"));
                if (r.equals(sInstance.mLoggedIn)) {
                    online.add(r);
                }
            }
            YdtStore.save(STORE, im);
        }
        for (String r : online) {
            sInstance.dispatch(r, event(MESSAGE, m.optString("id"), null));
        }
        return view(m, fromId, new JSONArray());
    }

    /**
     * A server notification for an account (kind: one of the constants above; a, b: its arguments, e.g.
     * friend id, circle id, or new owner and device serial). Handed over now if the account is logged in
     * here, else kept until it logs in.
     */
    public static void push(String accountId, String kind, String a, String b) {
        JSONObject ev = event(kind, a, b);
        if (accountId.equals(sInstance.mLoggedIn)) {
            sInstance.dispatch(accountId, ev);
        } else {
            queue(accountId, ev);
        }
    }

    /** Messages of a chat older than timeBegin, at most count, oldest first. */
    public List<ChatMessageInfo> getMessageHistory(boolean isRoom, String chatId, long timeBegin, int count) {
        List<ChatMessageInfo> out = new ArrayList<>();
        String me = mAccountId;
        if (me == null) {
            return out;
        }
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONObject acc = account(im, me);
            long cleared = object(acc, "cleared").optLong(chatId, Long.MIN_VALUE);
            JSONArray msgs = array(im, "messages");
            for (int i = msgs.length() - 1; i >= 0 && out.size() < count; i--) {
                ChatMessageInfo v = view(msgs.optJSONObject(i), me, array(acc, "unread"));
                if (v != null && v.chatType == (isRoom ? 1 : 0) && chatId.equals(v.chatId)
                        && v.timeStamp < timeBegin && v.timeStamp > cleared) {
                    out.add(0, v);
                }
            }
        }
        return out;
    }

    public List<String> getAllMUCOpenChater() {
        return openChats(1);
    }

    public List<String> getAllSUCOpenChater() {
        return openChats(0);
    }

    private List<String> openChats(int chatType) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        String me = mAccountId;
        if (me != null) {
            synchronized (YdtIMSdk.class) {
                JSONObject im = YdtStore.load(STORE);
                JSONObject acc = account(im, me);
                JSONArray msgs = array(im, "messages");
                for (int i = 0; i < msgs.length(); i++) {
                    ChatMessageInfo v = view(msgs.optJSONObject(i), me, array(acc, "unread"));
                    if (v != null && v.chatType == chatType
                            && v.timeStamp > object(acc, "cleared").optLong(v.chatId, Long.MIN_VALUE)) {
                        ids.add(v.chatId);
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    public void markAsRead(int chatType, String chatId) {
        String me = mAccountId;
        if (me == null) {
            return;
        }
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONObject acc = account(im, me);
            JSONArray unread = array(acc, "unread");
            JSONArray left = new JSONArray();
            JSONArray msgs = array(im, "messages");
            for (int i = 0; i < msgs.length(); i++) {
                ChatMessageInfo v = view(msgs.optJSONObject(i), me, unread);
                if (v != null && v.state == 2 && !(v.chatType == chatType && v.chatId.equals(chatId))) {
                    left.put(v.id);
                }
            }
            put(acc, "unread", left);
            YdtStore.save(STORE, im);
        }
    }

    /** Clears the chat for the logged-in account only; other accounts keep their copy. */
    public void deleteChatMessage(int chatType, String chatId) {
        markAsRead(chatType, chatId);
        String me = mAccountId;
        if (me == null) {
            return;
        }
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONArray msgs = array(im, "messages");
            long last = msgs.length() > 0 ? msgs.optJSONObject(msgs.length() - 1).optLong("ts") : 0;
            put(object(account(im, me), "cleared"), chatId, Math.max(last, System.currentTimeMillis()));
            YdtStore.save(STORE, im);
        }
    }

    /** Enters the circle's chat room, so circle messages reach this account. */
    public void joinCircle(String circleId) {
        room(circleId, true);
    }

    public void leaveCircle(String circleId) {
        room(circleId, false);
    }

    private void room(String circleId, boolean join) {
        String me = mAccountId;
        if (me == null || circleId == null) {
            return;
        }
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONArray rooms = array(account(im, me), "rooms");
            if (join && !contains(rooms, circleId)) {
                rooms.put(circleId);
            } else if (!join) {
                remove(rooms, circleId);
            }
            YdtStore.save(STORE, im);
        }
    }

    public void addLoggedInListener(YdtIMListener.LoggedInListener l) {
        mListeners.add(l);
    }

    public void addAuthFailedListener(YdtIMListener.AuthFailedListener l) {
        // Screens add their listener on every resume: one per listener class is kept, as YdtNetSDK does.
        for (Object o : mListeners) {
            if (o.getClass() == l.getClass()) mListeners.remove(o);
        }
        mListeners.add(l);
    }

    public void addMessageReceiveListener(YdtIMListener.MessageReceivedListener l) {
        mListeners.add(l);
    }

    public void addFriendApplyNotifyListener(YdtIMListener.FriendApplyNotifyListener l) {
        mListeners.add(l);
    }

    public void addFriendAgreeNotifyListener(YdtIMListener.FriendAgreeNotifyListener l) {
        mListeners.add(l);
    }

    public void addFriendDeleteNotifyListener(YdtIMListener.FriendDeleteNotifyListener l) {
        mListeners.add(l);
    }

    public void addMucInvitationReceivedListener(YdtIMListener.MucInvitationReceivedListener l) {
        mListeners.add(l);
    }

    public void addBeKickedOutNotifyListener(YdtIMListener.BeKickedOutNotifyListener l) {
        mListeners.add(l);
    }

    public void addCircleDissolvedNotifyListener(YdtIMListener.CircleDissolvedNotifyListener l) {
        mListeners.add(l);
    }

    public void setDeviceUnboundNotifyListener(YdtIMListener.DeviceUnboundNotifyListener l) {
        mUnboundListener = l;
    }

    /** Records from the microphone into path (AMR). */
    public void startAudioCollection(String path) {
        stopAudioCallection();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(path);
            r.prepare();
            r.start();
            mRecorder = r;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "recording failed", e);
            r.release();
        }
    }

    public void stopAudioCallection() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "recording stopped without data", e);
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** Peak level since the last call, about 0 to 12. */
    public double getAmplitude() {
        return mRecorder == null ? 0 : mRecorder.getMaxAmplitude() / 2700.0;
    }

    private void dispatch(final String accountId, final JSONObject ev) {
        main().post(new Runnable() {
            @Override
            public void run() {
                if (!accountId.equals(mLoggedIn)) {
                    queue(accountId, ev);
                    return;
                }
                String kind = ev.optString("kind");
                String a = ev.optString("a");
                String b = ev.optString("b");
                if (DEVICE_UNBOUND.equals(kind) && mUnboundListener != null) {
                    mUnboundListener.onDeviceUnbound(a, b);
                }
                ChatMessageInfo msg = MESSAGE.equals(kind) ? find(accountId, a) : null;
                for (Object l : mListeners) {
                    if (msg != null && l instanceof YdtIMListener.MessageReceivedListener) {
                        ((YdtIMListener.MessageReceivedListener) l).onReceivedMessage(msg);
                    } else if (FRIEND_APPLY.equals(kind) && l instanceof YdtIMListener.FriendApplyNotifyListener) {
                        ((YdtIMListener.FriendApplyNotifyListener) l).onFriendApply(a);
                    } else if (FRIEND_AGREE.equals(kind) && l instanceof YdtIMListener.FriendAgreeNotifyListener) {
                        ((YdtIMListener.FriendAgreeNotifyListener) l).onFriendAgree(a);
                    } else if (FRIEND_DELETE.equals(kind) && l instanceof YdtIMListener.FriendDeleteNotifyListener) {
                        ((YdtIMListener.FriendDeleteNotifyListener) l).onFriendDelete(a);
                    } else if (MUC_INVITATION.equals(kind) && l instanceof YdtIMListener.MucInvitationReceivedListener) {
                        ((YdtIMListener.MucInvitationReceivedListener) l).onInvitationReceived(a);
                    } else if (KICKED_OUT.equals(kind) && l instanceof YdtIMListener.BeKickedOutNotifyListener) {
                        ((YdtIMListener.BeKickedOutNotifyListener) l).onKickedOutOfCircle(a);
                    } else if (CIRCLE_DISSOLVED.equals(kind) && l instanceof YdtIMListener.CircleDissolvedNotifyListener) {
                        ((YdtIMListener.CircleDissolvedNotifyListener) l).onCircleDissolved(a);
                    } else if (AUTH_FAILED.equals(kind) && l instanceof YdtIMListener.AuthFailedListener) {
                        ((YdtIMListener.AuthFailedListener) l).onAuthFailed();
                    }
                }
            }
        });
    }

    private static ChatMessageInfo find(String me, String id) {
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            JSONArray msgs = array(im, "messages");
            for (int i = msgs.length() - 1; i >= 0; i--) {
                if (id.equals(msgs.optJSONObject(i).optString("id"))) {
                    return view(msgs.optJSONObject(i), me, array(account(im, me), "unread"));
                }
            }
        }
        return null;
    }

    private static void queue(String accountId, JSONObject ev) {
        synchronized (YdtIMSdk.class) {
            JSONObject im = YdtStore.load(STORE);
            array(account(im, accountId), "pending").put(ev);
            YdtStore.save(STORE, im);
        }
    }

    /** The message as account me sees it, or null when it is a single chat me has no part in. */
    private static ChatMessageInfo view(JSONObject m, String me, JSONArray unread) {
        String from = m.optString("from");
        String to = m.optString("to");
        int chatType = m.optInt("chatType");
        if (chatType != 1 && !from.equals(me) && !to.equals(me)) {
            return null;
        }
        ChatMessageInfo c = new ChatMessageInfo();
        c.id = m.optString("id");
        c.fromUserId = from;
        c.chatType = chatType;
        c.chatId = chatType == 1 || from.equals(me) ? to : from;
        c.body = m.optString("body");
        c.messageType = m.optInt("type");
        c.timeStamp = m.optLong("ts");
        c.recordingLength = m.optLong("len");
        c.state = from.equals(me) ? 1 : contains(unread, c.id) ? 2 : 0;
        return c;
    }

    private static synchronized Handler main() {
        if (sMain == null) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    private static JSONObject event(String kind, String a, String b) {
        JSONObject ev = new JSONObject();
        put(ev, "kind", kind);
        put(ev, "a", a);
        put(ev, "b", b);
        return ev;
    }

    private static JSONObject account(JSONObject im, String id) {
        return object(object(im, "accounts"), id);
    }

    private static JSONObject object(JSONObject o, String key) {
        JSONObject v = o.optJSONObject(key);
        if (v == null) {
            v = new JSONObject();
            put(o, key, v);
        }
        return v;
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray v = o.optJSONArray(key);
        if (v == null) {
            v = new JSONArray();
            put(o, key, v);
        }
        return v;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static void remove(JSONArray a, String s) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.optString(i).equals(s)) {
                a.remove(i);
            }
        }
    }
}
