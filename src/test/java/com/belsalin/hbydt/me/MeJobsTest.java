/*
 * Drives the me tab's screens end to end. Each test calls meTab, which initialises Account,
 * registers and sets a password through its YdtNetSDK, logs out, logs back in through Account, and
 * shows the main screen on the me tab. Account callbacks report through the shared mDone into
 * mResult, and await polls until a result arrives and then clears it, so each await pairs with one
 * earlier callback-taking call. Helpers open screens from clicks, find popups, wait for screens to
 * finish, collect shown views by id, write small JPEGs and decode QR pixels. The tests then check
 * both what the screens show and what the account records hold.
 */
package com.belsalin.hbydt.me;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.me.ClipImageActivity;
import com.belsalin.hbydt.activity.me.UserInfoActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.widget.ClipImageLayout;
import com.belsalin.hbydt.widget.SharePopMenu;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The me tab's jobs, each driven from the main screen's me tab with an account of the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest extends AppTestBase {
    static final String PHONE = "13800000001";
    static final String PW = "secret1";

    /**
     * Null means no callback yet; it is boxed so await can tell an unset result from an error code
     * of 0.
     */
    Integer mResult;

    final FinishCallback mDone = new FinishCallback() {
        @Override
        public void onFinish(int result, Object userData) {
            // Shared by every Account call in a test, so only one such call may be outstanding at
            // a time.
            mResult = result;
        }
    };

    int await() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResult != null;
            }
        });
        // Unboxing and then resetting to null readies mResult for the next call, so each later
        // await must be preceded by a new callback.
        int r = mResult;
        mResult = null;
        return r;
    }

    static String checkCode(String addr) throws Exception {
        // Reads the check code file that the store writes for a phone or mail address; the address
        // is used in the file name exactly as given.
        return new String(Files.readAllBytes(new File(YdtStore.dir(), "checkcode-" + addr + ".txt").toPath()));
    }

    /** Registers PHONE with password PW in the cloud replacement, logs in and shows the me tab. */
    MainActivity meTab() throws Exception {
        Account account = Account.getInstance();
        account.init(RuntimeEnvironment.getApplication(), mDone, null);
        assertEquals(0, await());
        YdtNetSDK sdk = account.getYdtNetInstance();
        sdk.getMessageCheckCode(PHONE, "zh");
        assertEquals(0, sdk.registerCheckAndLogin(PHONE, checkCode(PHONE), "").nErrorCode);
        assertEquals(0, sdk.setPassword(PW));
        // Logging the SDK out after setting the password lets loginAccount below go through
        // Account's own login path with PW.
        sdk.logoutYdt();
        account.loginAccount(PHONE, PW, AccountInfo.ACCOUNT_TYPE_HB_YDT, "", mDone, null);
        assertEquals(0, await());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        return main;
    }

    /** Clicks a view of the screen and starts the screen that opens. */
    static <T extends Activity> T open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return start(nextStarted(from));
    }

    static PopupWindow popup() {
        // Returns the application's most recently shown popup window, so it must be called after
        // the click that opens the wanted popup.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void waitFinished(final Activity a) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown views with this id, once there are count of them (0: any but none). */
    static List<View> shown(final Activity a, final int id, final int count) throws Exception {
        final List<View> found = new ArrayList<>();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found.clear();
                collect(a.getWindow().getDecorView(), id, found);
                // A count of 0 waits for at least one match, and any other count waits for exactly
                // that many. The list is rebuilt on each poll, so it never keeps stale views.
                return count == 0 ? !found.isEmpty() : found.size() == count;
            }
        });
        return found;
    }

    static void collect(View v, int id, List<View> out) {
        // isShown also requires every ancestor to be visible, so views inside hidden containers
        // are left out while the walk still descends into them.
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** A plain JPEG, as a snapshot of the video screens is. */
    static File jpeg(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 64; i++) {
            // Paints one pixel per column along a diagonal that wraps every 48 rows, so the
            // picture is not blank; for example, column 50 is set at row 2.
            b.setPixel(i, i % 48, 0xFF000000 | (i * 3000));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes a quality 90 JPEG; try-with-resources closes the stream even if compression
            // fails.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void nicknameChangeShowsOnTab() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        info.findViewById(R.id.nickname_layout).performClick();
        // The nickname editor is started for a result, so it is taken from the result queue and
        // later answered with RESULT_OK for the info screen to refresh.
        Intent edit = Shadows.shadowOf(info).getNextStartedActivityForResult().intent;
        Activity modify = start(edit);
        ((EditText) modify.findViewById(R.id.nickname)).setText("Bob");
        modify.findViewById(R.id.save_btn).performClick();
        waitFinished(modify);
        Shadows.shadowOf(info).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Bob", text(info, R.id.nickname));
        // Switching to another tab and back makes the me tab show the new nickname.
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.tab_me).performClick();
        assertEquals("Bob", text(main, R.id.nickname));
        assertEquals("Bob", Account.getInstance().getYdtNetInstance().getAccountInfo(PHONE).nickName);
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        Activity modify = open(info, R.id.modify_pw);
        ((EditText) modify.findViewById(R.id.password)).setText(PW);
        ((EditText) modify.findViewById(R.id.password_new)).setText("newpass2");
        modify.findViewById(R.id.save_btn).performClick();
        waitFinished(modify);
        // The logout row opens the login screen, which then logs in with the changed password.
        Activity login = open(info, R.id.logout);
        ((EditText) login.findViewById(R.id.name)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password)).setText("newpass2");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void mailIsBoundOnlyWhenValid() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        info.findViewById(R.id.mailbox_layout).performClick();
        Intent edit = Shadows.shadowOf(info).getNextStartedActivityForResult().intent;
        Activity modify = start(edit);
        EditText mail = (EditText) modify.findViewById(R.id.account_name);
        mail.setText("bob@mail");
        modify.findViewById(R.id.get_authcode).performClick();
        assertEquals(modify.getString(R.string.login_input_correct_mail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(YdtStore.dir(), "checkcode-bob@mail.txt").exists());

        mail.setText("bob@mail.com");
        modify.findViewById(R.id.get_authcode).performClick();
        final File code = new File(YdtStore.dir(), "checkcode-bob@mail.com.txt");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code.exists();
            }
        });
        ((EditText) modify.findViewById(R.id.text_authcode)).setText(checkCode("bob@mail.com"));
        modify.findViewById(R.id.reset_password).performClick();
        waitFinished(modify);
        Shadows.shadowOf(info).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("bob@mail.com", text(info, R.id.mail_box));
        assertEquals("bob@mail.com", Account.getInstance().getYdtNetInstance().getAccountInfo(PHONE).email);
    }

    @Test
    public void portraitPickedIsStored() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        info.findViewById(R.id.userInfo).performClick();
        popup().getContentView().findViewById(R.id.system_picture).performClick();
        Activity portrait = start(Shadows.shadowOf(info).getNextStartedActivityForResult().intent);
        ((View) shown(portrait, R.id.image, 0).get(0).getParent()).performClick();
        portrait.findViewById(R.id.title_right).performClick();
        waitFinished(portrait);
        String url = Account.getInstance().getCurrentAccount().avatarUrl;
        // The stored avatar URL is expected to point at a local HTTP address, and the account
        // record must hold the same URL.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        assertEquals(url, Account.getInstance().getYdtNetInstance().getAccountInfo(PHONE).avatarUrl);
    }

    @Test
    public void photographIsClippedAndStored() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        info.findViewById(R.id.userInfo).performClick();
        popup().getContentView().findViewById(R.id.photograph).performClick();
        Intent camera = Shadows.shadowOf(info).getNextStartedActivityForResult().intent;
        // The camera intent's output Uri names the file the app expects. A JPEG is written there
        // before the camera result is delivered, so the clip screen has a picture to load.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        Shadows.shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        final ClipImageActivity clip = start(nextStarted(info));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the picture to be loaded into the zoom view before the selected button
                // is pressed.
                return ((ClipImageLayout) clip.findViewById(R.id.clip_layout)).getZoomImageView().getDrawable() != null;
            }
        });
        clip.findViewById(R.id.selected).performClick();
        waitFinished(clip);
        String url = Account.getInstance().getCurrentAccount().avatarUrl;
        assertTrue(url.startsWith("http://127.0.0.1:"));
        assertEquals(url, Account.getInstance().getYdtNetInstance().getAccountInfo(PHONE).avatarUrl);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myQrDecodesToAccount() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        final Activity qr = open(info, R.id.MyQR_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) qr.findViewById(R.id.QRImage)).getDrawable() != null;
            }
        });
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.QRImage)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String id = Account.getInstance().getCurrentAccount().accountId;
        // The shown code must decode to the account id in the qrClass=user;userId=...; form,
        // ending with a semicolon.
        assertEquals("qrClass=user;userId=" + id + ";", decode(b.getWidth(), b.getHeight(), px));
        // saving the card puts it beside the snapshots, and the saved card holds the code
        qr.findViewById(R.id.download).performClick();
        // The card is written as the account id plus .png in Account's picture dir.
        BufferedImage card = ImageIO.read(new File(Account.getInstance().getPictureDir(), id + ".png"));
        px = card.getRGB(0, 0, card.getWidth(), card.getHeight(), null, 0, card.getWidth());
        assertEquals("qrClass=user;userId=" + id + ";", decode(card.getWidth(), card.getHeight(), px));
    }

    static String decode(int w, int h, int[] px) throws Exception {
        // HybridBinarizer turns the pixels' luminance into black and white before QRCodeReader
        // decodes them; a failed read throws rather than returning null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void albumListsTwoPicturesAndDeletesThem() throws Exception {
        MainActivity main = meTab();
        File dir = Account.getInstance().getPictureDir();
        File first = jpeg(new File(dir, "20260101_100000_000.jpg"));
        File second = jpeg(new File(dir, "20260101_100001_000.jpg"));
        Activity album = open(main, R.id.ydt_pic);
        // Waits for both pictures' covers and long-clicks the first to select it, then deletes it
        // and confirms in the popup.
        shown(album, R.id.cover, 2).get(0).performLongClick();
        album.findViewById(R.id.menu_delete).performClick();
        popup().getContentView().findViewById(R.id.menu_delete).performClick();
        // Once one cover is left, clicking it opens the picture screen for a result, which the
        // detail step below takes.
        shown(album, R.id.cover, 1).get(0).performClick();
        // Only one of the two files must be gone; which one depends on the order in which the
        // album lists them.
        assertTrue(first.exists() != second.exists());
        assertEquals(1, Account.getInstance().getAlbumFiles().size());

        // the one left opens, is shared and deleted there
        Activity detail = start(Shadows.shadowOf(album).getNextStartedActivityForResult().intent);
        detail.findViewById(R.id.menu_share).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The share click is checked only by the latest popup being a SharePopMenu.
                return popup() instanceof SharePopMenu;
            }
        });
        detail.findViewById(R.id.menu_delete).performClick();
        popup().getContentView().findViewById(R.id.menu_delete).performClick();
        // Deleting from the detail screen finishes it at once, with no wait, and leaves the album
        // empty both on disk and in Account's list.
        assertTrue(detail.isFinishing());
        assertFalse(first.exists() || second.exists());
        assertTrue(Account.getInstance().getAlbumFiles().isEmpty());
    }

    @Test
    public void settingsChangeAndAreKept() throws Exception {
        MainActivity main = meTab();
        Activity setting = open(main, R.id.title_setting);
        Activity video = open(setting, R.id.video_setting);
        // Auto play starts selected, so one click turns it off.
        assertTrue(video.findViewById(R.id.auto_play_switch).isSelected());
        video.findViewById(R.id.auto_play_switch).performClick();
        setting.findViewById(R.id.alarm_setting).performClick();
        Intent edit = Shadows.shadowOf(setting).getNextStartedActivityForResult().intent;
        Activity alarm = start(edit);
        alarm.findViewById(R.id.alarm_switch).performClick();
        // The alarm screen is answered with RESULT_OK so that the settings screen updates its
        // alarm state text, expected to read off.
        Shadows.shadowOf(setting).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(setting.getString(R.string.me_setting_off), text(setting, R.id.alarm_state));

        // reopened, and read anew as a new start does
        video = open(setting, R.id.video_setting);
        assertFalse(video.findViewById(R.id.auto_play_switch).isSelected());
        // A fresh Config read confirms the alarm setting is kept beyond the screens.
        assertFalse(new com.belsalin.hbydt.manager.config.Config(setting).getEnableAlarm());
    }

    @Test
    public void bluetoothConnectsScannedDevice() throws Exception {
        MainActivity main = meTab();
        // Bluetooth must be on before the bluetooth screen opens, since the screen is expected to
        // start scanning at once, as the scanning text checked below shows.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity setting = open(main, R.id.title_setting);
        Activity blue = open(setting, R.id.secret_setting);
        assertEquals(blue.getString(R.string.me_setting_scaning_bluetooth), text(blue, R.id.btn_scan_bluetooth));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(device).setName("Lock");
        // A low-energy scan result is delivered straight to the registered scan callback, with
        // RSSI -40 and an empty scan record.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        final ListView list = (ListView) blue.findViewById(R.id.listview_scaned_bluetooth);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        list.performItemClick(null, 0, 0);
        shown(blue, R.id.text_connected_id, 1);
        // After connecting, the device leaves the scanned list and appears in the connected name
        // and id fields.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Lock", text(blue, R.id.text_connected_name));
        assertEquals("00:11:22:33:44:55", text(blue, R.id.text_connected_id));
    }

    @Test
    public void aboutHelpAndTheNumberedImage() throws Exception {
        MainActivity main = meTab();
        Activity about = open(main, R.id.ydt_about_us);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The version label only has to contain the package's versionName.
        assertTrue(text(about, R.id.app_version).contains(version));
        open(main, R.id.ydt_help);
        // MainMeFragment names the fallback picture by its number
        assertEquals("default_image", main.getResources().getResourceEntryName(2130837758));
    }
}
