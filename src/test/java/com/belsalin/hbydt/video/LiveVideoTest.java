/*
 * Robolectric tests that drive the live-video screens end to end and poll, through waitUntil, for
 * effects that arrive on other threads. Setup runs in a fixed chain: login readies the account,
 * cloudDevice writes the device into the cloud's "devices" record, addDeviceBySn binds it, the
 * video tab shows its channels, and a tap on the first cell starts the landscape player. Each test
 * then clicks menus or popup items and watches channel state, files in the record directory, or
 * what HBNetCtrl reports for the device. Account.getInstance() and YdtStore are shared by every
 * helper, so each test builds its state through login first.
 */
package com.belsalin.hbydt.video;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.util.AlbumFile;
import com.belsalin.hbydt.widget.VideoGridPagerView;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.netsdk.NetParamDef;
import com.belsalin.ydtsdk.YdtStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * waitUntil, nextStarted and start are inherited from AppTestBase; every asynchronous step below
 * is awaited through waitUntil rather than assumed done.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest extends AppTestBase {

    /** Logs in with a QQ identity, which the cloud replacement makes on first use. */
    static Account login() throws Exception {
        final Account account = Account.getInstance();
        // Each slot starts at 1 as a "not reported yet" mark that the callback overwrites with its
        // result code; 0 means success, as the assertion below requires.
        final int[] res = {1, 1};
        account.init(RuntimeEnvironment.getApplication(), new FinishCallback() {
            public void onFinish(int r, Object tag) { res[0] = r; }
        }, null);
        // init must have reported before loginAccount runs, so the second call sees an initialised
        // account.
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[0] != 1; } });
        account.loginAccount("tester", "open-id-1", AccountInfo.ACCOUNT_TYPE_TENCENT_QQ, "", new FinishCallback() {
            public void onFinish(int r, Object tag) { res[1] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[1] != 1; } });
        // Joining both codes into one string makes a failure show both at once, for example "0 -5"
        // when only the login failed.
        assertEquals("0 0", res[0] + " " + res[1]);
        HBNetCtrl.initT2u();
        return account;
    }

    /** The cloud's record of a device, which knows it by its P2P id (as the device registers itself there). */
    static void cloudDevice(String sn, int port, JSONObject d) throws Exception {
        JSONObject devs = YdtStore.load("devices");
        // The serial minus its first two characters becomes the P2P address, so "HB0000000001"
        // gives "VV0000000001"; put returns the same JSONObject, so the caller's object is changed
        // too.
        devs.put(sn, d.put("netType", "VV").put("vnIp", "VV" + sn.substring(2)).put("vnPort", port));
        // The merged map is saved back whole, and an earlier entry for the same serial is
        // replaced.
        YdtStore.save("devices", devs);
    }

    static void loginWithDevice(final String sn, int port, String user, String pwd) throws Exception {
        Account account = login();
        // The cloud record starts empty apart from the P2P fields, so the device's credentials
        // come only from user and pwd.
        cloudDevice(sn, port, new JSONObject());
        final int[] res = {1};
        account.addDeviceBySn(sn, user, pwd, new Account.AddDeviceCallback() {
            public void onAddDevice(int r, String owner, Object tag) { res[0] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[0] != 1; } });
        assertEquals(0, res[0]);
    }

    static MainActivity openVideoTab() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_video).performClick();
        return main;
    }

    static void waitPlaying(final Channel channel) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both the playing bit and a nonzero frame timestamp are needed, since the state
                // can report playing before any frame arrives.
                return (channel.getVideoState() & Channel.VIDEO_STATE_PLAYING) != 0 && channel.getVideoTimestamp() > 0;
            }
        });
        final long first = channel.getVideoTimestamp();
        // A second, later timestamp proves that frames keep coming rather than one frame having
        // been shown.
        waitUntil(new Callable<Boolean>() { public Boolean call() { return channel.getVideoTimestamp() > first; } });
    }

    /** A finger tap in the middle of the view, then the wait that tells it from a double tap. */
    static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The touch goes to the view's centre, so a 200 by 100 view is touched at (100, 50).
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event shares downTime t and comes 50 ms later, so it reads as one short press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms is longer than Android's default double-tap timeout of 300 ms, so the gesture
        // detector can settle on a single tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** From the video tab, a tap on the first cell opens the landscape player, which plays that channel. */
    static VideoLandscapeActivity openLandscape() throws Exception {
        loginWithDevice("HB0000000001", 8101, "admin", "123456");
        MainActivity main = openVideoTab();
        final VideoGridPagerView grid = (VideoGridPagerView) main.findViewById(R.id.video_grid_pager_view);
        // The first page must be filled with its four channels before its first child can be
        // tapped.
        waitUntil(new Callable<Boolean>() { public Boolean call() { return grid.getCurrentPageChannels().size() == 4; } });
        waitPlaying(grid.getCurrentPageChannels().get(0));
        tap(grid.getCurrentPageView().getChildAt(0).findViewById(R.id.video_viewport));
        // The main activity only records the intent it started; start launches that intent as the
        // next activity.
        Intent next = nextStarted(main);
        assertEquals(VideoLandscapeActivity.class.getName(), next.getComponent().getClassName());
        VideoLandscapeActivity landscape = start(next);
        VideoGridPagerView single = (VideoGridPagerView) landscape.findViewById(R.id.video_grid_pager_view);
        // The landscape player opens with one channel per page, the channel that was tapped.
        assertEquals(1, single.getCurrentPageChannels().size());
        waitPlaying(single.getCurrentPageChannels().get(0));
        return landscape;
    }

    static View popupView(int id) {
        // This is the popup shown most recently, so it must be read right after the click that
        // opened it.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    static void press(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Only the action matters to the arrow buttons, so the point (1, 1) just has to fall
        // inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void videoTabOpensChannelInLandscape() throws Exception {
        VideoLandscapeActivity landscape = openLandscape();
        VideoGridPagerView grid = (VideoGridPagerView) landscape.findViewById(R.id.video_grid_pager_view);
        Channel channel = grid.getCurrentPageChannels().get(0);
        assertEquals("HB0000000001", channel.getParentDevice().getDeviceSn());
        // Index 0 confirms that the player took the first cell of the grid, the one that was
        // tapped.
        assertEquals(0, channel.getIndex());

        // Lock hides the menus and offers only unlock; unlock brings them back.
        landscape.findViewById(R.id.menu_lock).performClick();
        // isShown is true only when the view and all of its ancestors are visible, so this checks
        // that the whole menu is hidden.
        assertFalse(landscape.findViewById(R.id.menu_snapshot).isShown());
        assertTrue(landscape.findViewById(R.id.menu_unlock).isShown());
        landscape.findViewById(R.id.menu_unlock).performClick();
        assertTrue(landscape.findViewById(R.id.menu_snapshot).isShown());
        assertFalse(landscape.findViewById(R.id.menu_unlock).isShown());
    }

    /** The grid menu's four-view item: a page of four channels. */
    static VideoGridPagerView fourViews(VideoLandscapeActivity landscape) {
        landscape.findViewById(R.id.menu_grid).performClick();
        popupView(R.id.menu_grid_4).performClick();
        return (VideoGridPagerView) landscape.findViewById(R.id.video_grid_pager_view);
    }

    @Test
    public void gridSizeAndPageSwitch() throws Exception {
        VideoLandscapeActivity landscape = openLandscape();
        final VideoGridPagerView grid = fourViews(landscape);
        // Four views are laid out as two rows of two.
        assertEquals(2, grid.getGridRowCount());
        assertEquals(4, grid.getCurrentPageChannels().size());
        // Waiting for the fourth channel shows that the last cell of the new page plays as well.
        waitPlaying(grid.getCurrentPageChannels().get(3));

        landscape.findViewById(R.id.menu_grid).performClick();
        popupView(R.id.menu_grid_1).performClick();
        assertEquals(1, grid.getGridRowCount());
        // Pages count from zero, and with one channel per page, page 2 holds channel index 2,
        // which the label shows as "3".
        grid.setCurrentPage(2);
        // The page switch is posted to the main looper, so it has to run before the page's
        // channels are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Channel channel = grid.getCurrentPageChannels().get(0);
        assertEquals(2, channel.getIndex());
        waitPlaying(channel);
        TextView pages = (TextView) landscape.findViewById(R.id.pages);
        assertTrue(pages.getText().toString(), pages.getText().toString().startsWith("3"));
    }

    @Test
    public void recordingGridPageKeepsFilePerChannel() throws Exception {
        VideoLandscapeActivity landscape = openLandscape();
        final VideoGridPagerView grid = fourViews(landscape);
        // Every channel has to be playing before recording starts, or some channels would have no
        // file.
        for (Channel channel : grid.getCurrentPageChannels()) {
            waitPlaying(channel);
        }
        final View record = landscape.findViewById(R.id.menu_record);
        record.performClick();
        final File recordDir = Account.getInstance().getRecordDir();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                File[] f = recordDir.listFiles();
                // A single file under 300 KiB (307200 bytes) fails the check, so it passes only
                // once all four files have grown.
                for (File file : f) {
                    if (file.length() < 300 * 1024) return false;
                }
                return f.length == 4;
            }
        });
        record.performClick();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return !record.isSelected(); } });
        // After stopping, the count is still four: one kept file for each channel.
        assertEquals(4, recordDir.listFiles().length);
    }

    @Test
    public void ptzCommandReachesDevice() throws Exception {
        VideoLandscapeActivity landscape = openLandscape();
        // The endless PTZ arrow animation would keep the test's main looper busy forever.
        Account.getInstance().getConfig().setEnablePtzAnimation(false);
        // The PTZ click opens a popup, and its arrow views are found through popupView.
        landscape.findViewById(R.id.menu_ptz).performClick();
        View left = popupView(R.id.menu_ptz_left);
        // Holding the left arrow down has to reach the device as TURN_LEFT; HBNetCtrl keeps the
        // last action for each serial.
        press(left, MotionEvent.ACTION_DOWN);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return HBNetCtrl.getLastPtzAction("HB0000000001") == NetParamDef.PTZAction.TURN_LEFT; }
        });
        // Releasing the arrow has to send ALL_STOP, not merely stop sending TURN_LEFT.
        press(left, MotionEvent.ACTION_UP);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return HBNetCtrl.getLastPtzAction("HB0000000001") == NetParamDef.PTZAction.ALL_STOP; }
        });
    }

    @Test
    public void snapshotAndRecordReachAlbum() throws Exception {
        final VideoLandscapeActivity landscape = openLandscape();
        // The snapshot is taken before recording starts, so the album should end with one picture
        // and one recording.
        landscape.findViewById(R.id.menu_snapshot).performClick();
        final View record = landscape.findViewById(R.id.menu_record);
        record.performClick();
        assertTrue(record.isSelected());
        // the red record time starts as a clock: minutes and two-digit seconds
        assertEquals("0:00", ((TextView) landscape.findViewById(R.id.record_duration)).getText().toString());
        // The app keeps a recording only over 256 KiB: a few seconds of the simulated stream.
        final File recordDir = Account.getInstance().getRecordDir();
        waitUntil(new Callable<Boolean>() {
            // 300 KiB is 307200 bytes, which is above the 262144-byte keep threshold, so the
            // recording will not be thrown away.
            public Boolean call() { File[] f = recordDir.listFiles(); return f.length == 1 && f[0].length() > 300 * 1024; }
        });
        record.performClick();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return !record.isSelected(); } });

        final Account account = Account.getInstance();
        final boolean[] scanned = {false};
        // The flag is set whatever r is, so the assertions below check the album's result on their
        // own.
        account.scanAlbumFile(new FinishCallback() {
            public void onFinish(int r, Object tag) { scanned[0] = true; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return scanned[0]; } });
        List<AlbumFile> album = account.getAlbumFiles();
        // The two files are the snapshot and the recording.
        assertEquals(2, album.size());
        for (AlbumFile f : album) {
            assertTrue(f.file.length() > 0);
        }
    }

    @Test
    public void talkbackStartsAndStops() throws Exception {
        VideoLandscapeActivity landscape = openLandscape();
        final View talk = landscape.findViewById(R.id.menu_talkback);
        talk.performClick();
        // getVoiceBytes fills talking[0] as an out-parameter alongside the byte count it returns.
        final boolean[] talking = {false};
        waitUntil(new Callable<Boolean>() {
            // Voice data has to reach the device and the button has to show as selected before
            // talkback counts as started.
            public Boolean call() { return HBNetCtrl.getVoiceBytes("HB0000000001", talking) > 0 && talk.isSelected(); }
        });
        assertTrue(talking[0]);
        talk.performClick();
        waitUntil(new Callable<Boolean>() {
            // The returned count is ignored here; only the talking flag, refreshed on each poll,
            // decides when talkback has stopped.
            public Boolean call() { HBNetCtrl.getVoiceBytes("HB0000000001", talking); return !talking[0]; }
        });
        assertTrue(!talk.isSelected());
    }

    @Test
    public void channelThatFailsToOpenShowsItsMessage() throws Exception {
        // Only login runs here; the device reaches the account through refreshMyDevice instead of
        // addDeviceBySn.
        Account account = login();
        // A device bound to the account whose password in the cloud no longer matches the device's.
        cloudDevice("HB0000000001", 8101, new JSONObject().put("id", "d1").put("owner", account.getCurrentAccount().accountId)
                .put("user", "admin").put("password", "wrong").put("channels", 4));
        final int[] res = {1};
        // The refresh's result code is only waited for and never asserted, since the failure under
        // test shows up later when the channel opens.
        account.refreshMyDevice(new FinishCallback() {
            public void onFinish(int r, Object tag) { res[0] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[0] != 1; } });

        MainActivity main = openVideoTab();
        final VideoGridPagerView grid = (VideoGridPagerView) main.findViewById(R.id.video_grid_pager_view);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return grid.getCurrentPageChannels().size() == 4; } });
        // The hint view belongs to the first cell, which is channel 0 of the device.
        final TextView message = (TextView) grid.getCurrentPageView().getChildAt(0).findViewById(R.id.hint_message);
        // The expected text is whatever ManagerError gives for code -320, so the test does not
        // depend on the wording.
        final String expected = ManagerError.getErrorMessage(main, -320);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return message.getVisibility() == View.VISIBLE && expected.equals(message.getText().toString()); }
        });
    }
}
