package com.belsalin.hbydt.video;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.video.VideoLandscapeActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.widget.VideoGridPagerView;

import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.ydtsdk.YdtStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest extends AppTestBase {

    /** Logs in (QQ identity, made on first use by the cloud replacement) and adds the device. */
    static void loginWithDevice(final String sn, int port, String user, String pwd) throws Exception {
        final Account account = Account.getInstance();
        final int[] res = {1, 1, 1};
        account.init(RuntimeEnvironment.getApplication(), new FinishCallback() {
            public void onFinish(int r, Object tag) { res[0] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[0] != 1; } });
        account.loginAccount("tester", "open-id-1", 3, "", new FinishCallback() {
            public void onFinish(int r, Object tag) { res[1] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[1] != 1; } });
        // The cloud knows the device by its P2P id (as the device registers itself there).
        JSONObject devs = YdtStore.load("devices");
        devs.put(sn, new JSONObject().put("netType", "VV").put("vnIp", "VV" + sn.substring(2)).put("vnPort", port));
        YdtStore.save("devices", devs);
        HBNetCtrl.initT2u();
        account.addDeviceBySn(sn, user, pwd, new Account.AddDeviceCallback() {
            public void onAddDevice(int r, String owner, Object tag) { res[2] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[2] != 1; } });
        assertEquals("0 0 0", res[0] + " " + res[1] + " " + res[2]);
    }

    static MainActivity openVideoTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_video).performClick();
        return main;
    }

    static void waitPlaying(final Channel channel) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return (channel.getVideoState() & Channel.VIDEO_STATE_PLAYING) != 0 && channel.getVideoTimestamp() > 0;
            }
        });
        final long first = channel.getVideoTimestamp();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return channel.getVideoTimestamp() > first; } });
    }

    /** A finger tap in the middle of the view, then the wait that tells it from a double tap. */
    static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void videoTabPlaysChannelsAndOpensOneLandscape() throws Exception {
        loginWithDevice("HB0000000001", 8101, "admin", "123456");
        MainActivity main = openVideoTab();
        final VideoGridPagerView grid = (VideoGridPagerView) main.findViewById(R.id.video_grid_pager_view);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return grid.getCurrentPageChannels().size() == 4; } });
        Channel first = grid.getCurrentPageChannels().get(0);
        waitPlaying(first);

        tap(grid.getCurrentPageView().getChildAt(0).findViewById(R.id.video_viewport));
        Intent next = nextStarted(main);
        assertEquals(VideoLandscapeActivity.class.getName(), next.getComponent().getClassName());
        VideoLandscapeActivity landscape = start(next);
        assertTrue(landscape != null);
    }
}
