/*
 * Robolectric tests that drive app-wide behaviour through the Account singleton and the cloud SDK:
 * push delivery and clicks, the version check, reconnection after a network change, holding
 * notifications while in the foreground, sharing from the album, and an upgrade from an old local
 * database. The helpers build state in a fixed order: init the account, register the phone with
 * the check code that YdtStore writes to a file, set the password, seed the device record, then
 * log in and optionally add the device. Each asynchronous step reports through a Result that the
 * test thread polls with waitUntil. Tests that need a device call loggedInWithDevice, which
 * depends on the record seeded in loggedIn.
 */
package com.belsalin.hbydt.application;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.device.AlarmListActivity;
import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.activity.me.album.AlbumDetailActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.ydtsdk.AlarmParam;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the Android framework and the shadows that the assertions read:
 * notifications, started activities, dialogs, toasts and popups.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTestBase {
    /**
     * The seeded device record, the device added in loggedInWithDevice and every alarm push carry
     * this same serial, so a pushed alarm points at the account's device.
     */
    static final String SN = "HB0000000001";
    static final String PHONE = "13900000001";
    static final String PASSWORD = "secret99";

    /**
     * Both fields are reset before each test; Account is a process-wide singleton that the code
     * under test shares.
     */
    Application mApp;
    Account mAccount;

    @Before
    public void pointAppAtFreshAccount() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mAccount = Account.getInstance();
    }

    /** Waits for a FinishCallback-style result. */
    static class Result implements FinishCallback, Account.AddDeviceCallback {
        /**
         * Null means no result yet. The field is written by the callback and polled by the test
         * thread, and volatile makes that write visible to the polling loop.
         */
        volatile Integer error;

        @Override
        public void onFinish(int result, Object userData) {
            error = result;
        }

        @Override
        public void onAddDevice(int e, String ownerAccount, Object tag) {
            error = e;
        }

        /**
         * Blocks until a callback has stored a code, then returns it unboxed; zero is the success
         * code that every caller asserts.
         */
        int await() throws Exception {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return error != null;
                }
            });
            return error;
        }
    }

    /** An initialised account registered in the cloud replacement and logged in. */
    void loggedIn() throws Exception {
        Result r = new Result();
        // Init has to finish with 0 before getYdtNetInstance is used for registration.
        mAccount.init(mApp, r, null);
        assertEquals(0, r.await());
        YdtNetSDK sdk = mAccount.getYdtNetInstance();
        // Asking for a check code makes the store write it to checkcode-<phone>.txt under
        // YdtStore.dir(); the next line reads it back to finish registration.
        sdk.getMessageCheckCode(PHONE, "zh");
        String code = new String(Files.readAllBytes(new File(YdtStore.dir(), "checkcode-" + PHONE + ".txt").toPath()));
        assertEquals(0, sdk.registerCheckAndLogin(PHONE, code, "").nErrorCode);
        // The password set here is the one that loginAccount uses below.
        assertEquals(0, sdk.setPassword(PASSWORD));
        sdk.logoutYdt();
        // Seeds the record that addDeviceBySn finds for SN: four channels, net type VV, and the vn
        // address and port.
        YdtStore.save("devices", new JSONObject().put(SN, new JSONObject().put("name", "Office DVR").put("channels", 4)
                .put("netType", "VV").put("vnIp", "VV0000000001").put("vnPort", 8101)));
        HBNetCtrl.initT2u(); // as the app's first foreground does
        // The earlier Result already holds init's 0, so reusing it would let the login wait return
        // before the login finishes.
        r = new Result();
        mAccount.loginAccount(PHONE, PASSWORD, AccountInfo.ACCOUNT_TYPE_HB_YDT, "", r, null);
        assertEquals(0, r.await());
    }

    /** Logged in, with one device added. */
    void loggedInWithDevice() throws Exception {
        loggedIn();
        Result r = new Result();
        // Adds with admin/123456; the add can succeed only because loggedIn seeded a record for
        // SN.
        mAccount.addDeviceBySn(SN, "admin", "123456", r, null);
        assertEquals(0, r.await());
    }

    /**
     * Builds a push payload whose extra names the device and the alarm; alarmPush("a1") gives
     * msg_id "m-a1" and alarmId "a1". The click handler routes on this payload.
     */
    static String alarmPush(String alarmId) {
        return "{\"msg_id\":\"m-" + alarmId + "\",\"body\":{\"title\":\"Alarm\",\"text\":\"Motion\"},"
                + "\"extra\":{\"deviceSn\":\"" + SN + "\",\"alarmId\":\"" + alarmId + "\"}}";
    }

    @Test
    public void alarmPushWhileLoggedInOpensAlarmListWithThatAlarm() throws Exception {
        loggedInWithDevice();
        // Seeds alarm a1 one minute old (now minus 60000 ms), on channel "1" with no pictures, so
        // that the alarm list has something to load.
        YdtStore.save("alarms", new JSONObject().put("a1", new JSONObject().put("sn", SN).put("type", "10006")
                .put("time", System.currentTimeMillis() - 60000).put("channel", "1").put("pictures", new org.json.JSONArray())));
        PushAgent push = PushAgent.getInstance(mApp);
        push.setNoDisturbMode(0, 0, 0, 0); // quiet hours off, as the alarm settings screen sets them
        // deliver returns the message object that click needs later.
        UMessage msg = push.deliver(alarmPush("a1"));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // No activity has been started in this test, so the push is posted as a notification
        // rather than held.
        assertEquals(1, Shadows.shadowOf(nm).size());
        // The unread count rises asynchronously after delivery; the test waits for it before
        // clicking so the later drop to 0 means something.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mAccount.getAllUnreadCount() == 1;
            }
        });
        // While logged in, clicking the alarm starts AlarmListActivity; the logged-out case below
        // goes to LoadingActivity instead.
        push.click(msg);
        Intent next = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AlarmListActivity.class.getName(), next.getComponent().getClassName());
        final AlarmListActivity list = start(next);
        final ListView lv = (ListView) list.findViewById(R.id.alarm_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter().getCount() == 2; // the alarm and the load-more footer
            }
        });
        // The first row is the pushed alarm. Opening the list marks it read, so the unread count
        // falls back to 0.
        assertEquals("a1", ((AlarmParam) lv.getAdapter().getItem(0)).alarmId);
        assertEquals(0, mAccount.getAllUnreadCount());
    }

    @Test
    public void alarmPushWhileLoggedOutOpensLauncher() throws Exception {
        // Only init runs here, with no login, so the click cannot open the alarm list.
        Result r = new Result();
        mAccount.init(mApp, r, null);
        assertEquals(0, r.await());
        PushAgent push = PushAgent.getInstance(mApp);
        push.click(push.deliver(alarmPush("a2")));
        Intent next = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** MainActivity checks the version at start; the update dialog comes from the me tab's update entry. */
    Dialog updateDialogFor(String versionCode, final boolean newer) throws Exception {
        // Seeds the version record, with "2" as the newer case and "1" as the equal case, then
        // counts the pool's tasks before and after MainActivity setup. When no red oval appears
        // there is no visible signal, so the wait instead requires as many completions as setup
        // submitted. For example, done=5 and setup submitting 3 tasks means waiting until at least
        // 8 tasks have completed in total.
        loggedIn();
        YdtStore.save("version", new JSONObject().put("versionCode", versionCode)
                .put("downloadUrl", "file:///nowhere/app.apk").put("versionDescription", "9.9"));
        // The cast throws ClassCastException if the shared pool is not a ThreadPoolExecutor.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) Account.getThreadPool();
        final long done = pool.getCompletedTaskCount();
        final long queued = pool.getTaskCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final long started = pool.getTaskCount() - queued; // the version check is among these
        main.findViewById(R.id.tab_me).performClick();
        final View redOval = main.findViewById(R.id.ydt_update_red_oval);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newer ? redOval.getVisibility() == View.VISIBLE : pool.getCompletedTaskCount() - done >= started;
            }
        });
        // The oval is GONE when the version is not newer, and clicking the update entry then shows
        // no dialog.
        assertEquals(newer ? View.VISIBLE : View.GONE, redOval.getVisibility());
        main.findViewById(R.id.ydt_update).performClick();
        // Runs the main looper's pending work so that any dialog posted by the click exists before
        // it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionRaisesUpdateDialog() throws Exception {
        Dialog d = updateDialogFor("2", true);
        assertNotNull(d);
        assertTrue(d.isShowing());
        // The dialog text carries the seeded versionDescription "9.9".
        assertTrue(((ConfirmDialog) d).mText1.getText().toString().contains("9.9"));
    }

    @Test
    public void equalVersionRaisesNoDialog() throws Exception {
        assertNull(updateDialogFor("1", false));
    }

    /**
     * Replaces the active network with a Wi-Fi network in the given state, then broadcasts
     * CONNECTIVITY_ACTION so that the app's registered receivers react to the change.
     */
    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void losingAndRegainingNetworkReconnectsDevice() throws Exception {
        loggedInWithDevice();
        final Device device = mAccount.findDeviceBySn(SN);
        // addDeviceBySn leaves the device connected, which is the starting point for the
        // disconnect below.
        assertEquals(Device.CONNECTION_STATE_CONNECTED, device.getConnectionState());
        Robolectric.buildActivity(MainActivity.class).setup(); // the app comes to the foreground
        setNetwork(false);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.getLastLoginError() == -320; // logged out
            }
        });
        setNetwork(true);
        // The device timer logs in again once the last attempt is older than the reconnect period.
        Field last = Device.class.getDeclaredField("mLastConnectTime");
        last.setAccessible(true);
        last.setLong(device, System.nanoTime() - 16000000000L);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device.getConnectionState() == Device.CONNECTION_STATE_CONNECTED;
            }
        });
    }

    @Test
    public void foregroundHoldsPushNotificationsAndBackgroundShowsThem() throws Exception {
        loggedIn();
        PushAgent push = PushAgent.getInstance(mApp);
        push.setNoDisturbMode(0, 0, 0, 0);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Network stats are enabled while MainActivity is in front and disabled once it stops.
        assertTrue(mAccount.getNetworkStats().isEnabled());
        push.deliver(alarmPush("a3"));
        // In the foreground the push is held, so no notification is posted.
        assertEquals(0, Shadows.shadowOf(nm).size());
        main.pause().stop();
        assertFalse(mAccount.getNetworkStats().isEnabled());
        push.deliver(alarmPush("a4"));
        // In the background the push is shown: exactly one notification, for a4.
        assertEquals(1, Shadows.shadowOf(nm).size());
        main.start(); // back in front: the delayed T2u release on the shared timer pool then does nothing
        push.deliver(alarmPush("a5"));
        // The count stays at 1 because a5 arrives in the foreground again and is held.
        assertEquals(1, Shadows.shadowOf(nm).size());
    }

    @Test
    public void albumPictureSharesThroughShareMenu() throws Exception {
        loggedIn();
        // Writes a 16x16 JPEG at quality 90 into the account's picture directory, so the detail
        // screen has a real file to show and share.
        File jpg = new File(mAccount.getPictureDir(), "snap.jpg");
        Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(jpg);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Intent intent = new Intent(mApp, AlbumDetailActivity.class);
        // The screen receives its file list as AlbumFile JSON strings, plus the path of the file
        // to show first.
        intent.putExtra(AlbumDetailActivity.REQUEST_FILES, new String[]{new AlbumFile(jpg).toJSON()});
        intent.putExtra(AlbumDetailActivity.REQUEST_CURRENT_FILE, jpg.getPath());
        AlbumDetailActivity detail = start(intent);
        detail.findViewById(R.id.menu_share).performClick();
        // The share menu opens asynchronously, so the test polls for the popup window.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(mApp).getLatestPopupWindow() != null;
            }
        });
        PopupWindow menu = Shadows.shadowOf(mApp).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.wechat).performClick();
        // Runs the posted share work before checking that the menu closed and that the toast names
        // the medium followed by the finish text.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertEquals(SHARE_MEDIA.WEIXIN + mApp.getString(R.string.device_share_finish), ShadowToast.getTextOfLatestToast());
    }

    // A user of a version-4 install with one local device updates the app and opens it as a guest
    @Test
    public void upgradeFromVersion4ListsLocalDeviceOnce() throws Exception {
        // Builds HBYDT.db by hand with the LocalDeviceTable schema and one device row, then marks
        // it version 4. When the app opens the database, it finds an old file with existing data
        // rather than a new one.
        File file = mApp.getDatabasePath("HBYDT.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table LocalDeviceTable (_id integer not null primary key autoincrement, name text,"
                + " serialnum text, user text, password text, localip text, virtualip text, vntype text, vvid text,"
                + " port integer, domain text, mapport integer, mediaport integer, streamip text, streamport integer,"
                + " DeviceId text, svrname text)");
        old.execSQL("insert into LocalDeviceTable (name, serialnum, user, password, vvid, port) values (?, ?, ?, ?, ?, ?)",
                new Object[]{"Office DVR", SN, "admin", "123456", "VV0000000001", 8101});
        old.setVersion(4);
        old.close();
        Result r = new Result();
        mAccount.init(mApp, r, null);
        assertEquals(0, r.await());
        r = new Result();
        // A guest login with account type 1; local devices are listed without a cloud account.
        mAccount.loginAccount("guest", "", 1, "", r, null);
        assertEquals(0, r.await());
        r = new Result();
        mAccount.refreshMyDevice(r, null);
        assertEquals(0, r.await());
        // Exactly one device, with the migrated serial, proves the old row was carried over once
        // and not duplicated.
        assertEquals(1, mAccount.getMyDevices().size());
        assertEquals(SN, mAccount.getMyDevices().get(0).getDeviceSn());
    }
}
