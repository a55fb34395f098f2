package com.belsalin.hbydt.video;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.video.PlaybackLandscapeActivity;
import com.belsalin.hbydt.activity.video.VideoIntent;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.device.Channel;
import com.belsalin.hbydt.manager.device.Device;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.hbydt.widget.TimeAxisView;
import com.belsalin.hbydt.widget.VideoGridPagerView;
import com.belsalin.netsdk.NetParamDef;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remote playback from the playback screen, started with the extras the live screen gives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

    /** Preparation: logs in with a third-party identity and adds the device HB0000000001 by its address. */
    static Device loginWithDevice() throws Exception {
        final Account account = Account.getInstance();
        final int[] res = {1, 1, 1};
        account.init(RuntimeEnvironment.getApplication(), new FinishCallback() {
            public void onFinish(int r, Object tag) { res[0] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[0] != 1; } });
        account.loginAccount("tester", "open-id-1", AccountInfo.ACCOUNT_TYPE_TENCENT_QQ, "", new FinishCallback() {
            public void onFinish(int r, Object tag) { res[1] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[1] != 1; } });
        account.addDeviceByDomain("127.0.0.1", 8101, "admin", "123456", new Account.AddDeviceCallback() {
            public void onAddDevice(int r, String owner, Object tag) { res[2] = r; }
        }, null);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return res[2] != 1; } });
        assertEquals("init, login, add", "0 0 0", res[0] + " " + res[1] + " " + res[2]);
        return account.findDeviceBySn("HB0000000001");
    }

    /** The playback screen as the live screen starts it, on the given channel. */
    static PlaybackLandscapeActivity openPlayback(int channel) throws Exception {
        Device device = loginWithDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackLandscapeActivity.class);
        VideoIntent.setDevice(intent, device);
        VideoIntent.setCurrentChannel(intent, device.getDeviceSn(), channel);
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_PLAYBACK_DEFAULT);
        VideoIntent.setGroupByDevice(intent, true);
        return start(intent);
    }

    /** Ends the simulated streams of the test's device, so they do not run on in later tests. */
    @After
    public void logoutDevices() {
        for (Device d : Account.getInstance().getMyDevices()) {
            d.logoutDevice(true, false);
        }
    }

    static long yesterdayAt(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Picks a day and time in the screen's calendar dialog and confirms it. */
    static void chooseTime(PlaybackLandscapeActivity a, long time) {
        a.findViewById(R.id.calendar).performClick();
        ConfirmDialog dlg = (ConfirmDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        dlg.mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dlg.mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        dlg.mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        dlg.mButton2.performClick();
    }

    /** Waits until the axis's channel plays recorded video near the given time and the axis follows it. */
    static void waitPlayingAt(final TimeAxisView axis, final long time) throws Exception {
        final Channel channel = axis.getChannel();
        waitUntil(new Callable<Boolean>() { public Boolean call() {
            long t = channel.getVideoTimestamp();
            return channel.isVideoPlaybacking() && (channel.getVideoState() & 4) != 0 && Math.abs(t - time) < 60000
                    && Math.abs(axis.getVideoTime() - time) < 60000; } });
    }

    /** The host measures no text, so the axis gets its mark spacing here: 100 px for one mark of the scale. */
    static void setScale(TimeAxisView axis, int scale) throws Exception {
        axis.setTimeAxisScale(scale);
        Field space = TimeAxisView.class.getDeclaredField("mTimeMarkSpace");
        space.setAccessible(true);
        space.set(axis, 100f);
    }

    /** Canvas that keeps the record spans the time axis draws (its foreground colour). */
    static class SpanCanvas extends Canvas {
        final List<RectF> spans = new ArrayList<>();
        @Override
        public boolean getClipBounds(Rect bounds) {
            bounds.set(0, 0, 1000, 60);
            return true;
        }
        @Override
        public void drawRect(RectF rect, Paint paint) {
            if (paint.getColor() == 0xFF34A2F6) spans.add(new RectF(rect));
        }
    }

    @Test
    public void searchDayShowsRecordsOnTimeAxis() throws Exception {
        PlaybackLandscapeActivity a = openPlayback(0);
        final TimeAxisView axis = a.findViewById(R.id.time_axis_view);
        final Channel channel = axis.getChannel();
        assertEquals(0, channel.getIndex());
        final long time = yesterdayAt(0, 30);
        chooseTime(a, time);
        waitPlayingAt(axis, time);
        // the axis follows the video, and draws the day's two merged record spans around it
        waitUntil(new Callable<Boolean>() { public Boolean call() { return channel.findRecordFiles(time) != null; } });
        TextView videoTime = a.findViewById(R.id.video_time);
        assertTrue(videoTime.getText().toString().startsWith(new SimpleDateFormat("yyyy-MM-dd 00:3", Locale.US).format(time)));
        SpanCanvas canvas = new SpanCanvas();
        setScale(axis, TimeAxisView.TIME_AXIS_SCALE_2_HOURS);
        axis.draw(canvas);
        assertEquals(2, canvas.spans.size());
        // the play time (the centre) lies inside the first span, 00:10-00:45
        assertTrue(canvas.spans.get(0).left < 500 && canvas.spans.get(0).right > 500);
        assertTrue(canvas.spans.get(1).left > 500);
    }

    /** Drags the axis with a finger from x to x - dx, as a user does. */
    static void drag(View v, float x, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x - dx * i / 4, 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x - dx, 10, 0));
    }

    @Test
    public void playFromTimePauseAndSeekByDraggingAxis() throws Exception {
        final PlaybackLandscapeActivity a = openPlayback(0);
        final TimeAxisView axis = a.findViewById(R.id.time_axis_view);
        final Channel channel = axis.getChannel();
        chooseTime(a, yesterdayAt(0, 15));
        waitPlayingAt(axis, yesterdayAt(0, 15));
        final VideoGridPagerView grid = a.findViewById(R.id.video_grid_pager_view);
        assertTrue(grid.isPlaying());

        // pause: the video time stands still
        a.findViewById(R.id.menu_play_pause).performClick();
        assertFalse(grid.isPlaying());
        waitUntil(new Callable<Boolean>() { public Boolean call() { return (channel.getVideoState() & 4) == 0; } });
        final long paused = channel.getVideoTimestamp();
        Thread.sleep(4000);
        assertEquals(paused, channel.getVideoTimestamp());

        // play again: the paused video goes on from where it stood, not from where the pause's length would take it
        a.findViewById(R.id.menu_play_pause).performClick();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return channel.getVideoTimestamp() > paused; } });
        assertEquals((double) paused, channel.getVideoTimestamp(), 1500);
        a.findViewById(R.id.menu_play_pause).performClick();
        assertFalse(grid.isPlaying());

        // seek: 100 px stand for 30 minutes, a 40 px drag to the left moves 12 minutes on
        setScale(axis, TimeAxisView.TIME_AXIS_SCALE_30_MINUTES);
        long before = axis.getVideoTime();
        drag(axis, 500, 40);
        final long target = axis.getVideoTime();
        assertEquals((double) before + 12 * 60000, target, 60000);
        a.findViewById(R.id.menu_play_pause).performClick();
        assertTrue(grid.isPlaying());
        waitPlayingAt(axis, target);
    }

    @Test
    public void dayWithoutRecordsShowsMessage() throws Exception {
        final PlaybackLandscapeActivity a = openPlayback(2);
        assertEquals(2, ((TimeAxisView) a.findViewById(R.id.time_axis_view)).getChannel().getIndex());
        chooseTime(a, yesterdayAt(0, 30));
        VideoGridPagerView grid = a.findViewById(R.id.video_grid_pager_view);
        final TextView message = grid.getCurrentPageView().getChildAt(0).findViewById(R.id.hint_message);
        final String expected = ManagerError.getErrorMessage(a, NetParamDef.ERROR_WRONG_PARAMETER);
        waitUntil(new Callable<Boolean>() { public Boolean call() { return expected.contentEquals(message.getText()); } });
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void snapshotDuringPlaybackLeavesFile() throws Exception {
        final PlaybackLandscapeActivity a = openPlayback(0);
        long time = yesterdayAt(0, 50);
        chooseTime(a, time);
        waitPlayingAt((TimeAxisView) a.findViewById(R.id.time_axis_view), time);
        a.findViewById(R.id.menu_snapshot).performClick();
        File[] files = Account.getInstance().getPictureDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg") && files[0].length() > 0);
        // the file carries the video time
        assertEquals((double) time, files[0].lastModified(), 60000);
    }

    /** Runs the main looper for the given time, as a user watches. */
    static void watch(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        waitUntil(new Callable<Boolean>() { public Boolean call() { return System.currentTimeMillis() >= end; } });
    }

    @Test
    public void fastSpeedPlaysAtItsRate() throws Exception {
        final PlaybackLandscapeActivity a = openPlayback(1);
        TimeAxisView axis = a.findViewById(R.id.time_axis_view);
        final Channel channel = axis.getChannel();
        chooseTime(a, yesterdayAt(0, 5));
        waitPlayingAt(axis, yesterdayAt(0, 5));
        a.findViewById(R.id.menu_speed).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_speed_very_fast).performClick();
        assertEquals(a.getString(R.string.video_speed_very_fast), ((TextView) a.findViewById(R.id.menu_speed)).getText().toString());
        // once the fast frames come, each second shows about four seconds of video
        final long switched = channel.getVideoTimestamp();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return channel.getVideoTimestamp() > switched; } });
        long from = channel.getVideoTimestamp(), start = System.currentTimeMillis();
        watch(5000);
        double rate = (double) (channel.getVideoTimestamp() - from) / (System.currentTimeMillis() - start);
        assertEquals(4.0, rate, 0.8);
    }

    @Test
    public void recordingPlaybackKeepsWhatWasWatched() throws Exception {
        final PlaybackLandscapeActivity a = openPlayback(1);
        chooseTime(a, yesterdayAt(0, 20));
        waitPlayingAt((TimeAxisView) a.findViewById(R.id.time_axis_view), yesterdayAt(0, 20));
        final View record = a.findViewById(R.id.menu_record);
        record.performClick();
        assertTrue(record.isSelected());
        watch(8000);
        record.performClick();
        waitUntil(new Callable<Boolean>() { public Boolean call() { return !record.isSelected(); } });
        assertEquals(a.getString(R.string.video_save_record_success), ShadowToast.getTextOfLatestToast());
        // 8 s of the simulated stream is about 0.6 MB; the whole buffer the app asked for would be over 1 MB
        File[] files = Account.getInstance().getRecordDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 256 * 1024 && files[0].length() < 1024 * 1024);
    }
}
