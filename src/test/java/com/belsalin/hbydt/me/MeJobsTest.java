package com.belsalin.hbydt.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.activity.me.ModifyMailActivity;
import com.belsalin.hbydt.activity.me.MyQRActivity;
import com.belsalin.hbydt.activity.me.SettingActivity;
import com.belsalin.hbydt.activity.me.UserInfoActivity;
import com.belsalin.hbydt.activity.me.VideoSettingActivity;
import com.belsalin.hbydt.activity.me.album.AlbumBrowserActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.callback.FinishCallback;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The me tab's jobs, each driven from the main screen's me tab. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest extends AppTestBase {
    static final String PHONE = "13800000001";
    static final String PW = "secret1";

    Integer mResult;

    final FinishCallback mDone = new FinishCallback() {
        @Override
        public void onFinish(int result, Object userData) {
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
        int r = mResult;
        mResult = null;
        return r;
    }

    static String checkCode(String addr) throws Exception {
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
        sdk.logoutYdt();
        account.loginAccount(PHONE, PW, 2, "", mDone, null);
        assertEquals(0, await());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        return main;
    }

    /** Clicks a view of the screen and starts the screen it opens. */
    static <T extends Activity> T open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return start(nextStarted(from));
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

    @Test
    public void nicknameChangeShowsOnTab() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        Activity modify = open(info, R.id.nickname_layout);
        ((EditText) modify.findViewById(R.id.nickname)).setText("Bob");
        modify.findViewById(R.id.save_btn).performClick();
        waitFinished(modify);
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.tab_me).performClick();
        assertEquals("Bob", text(main, R.id.nickname));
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
        LoginYdtActivity login = open(info, R.id.logout);
        ((EditText) login.findViewById(R.id.name)).setText(PHONE);
        ((EditText) login.findViewById(R.id.password)).setText("newpass2");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void badMailIsRefused() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        ModifyMailActivity modify = open(info, R.id.mailbox_layout);
        ((EditText) modify.findViewById(R.id.account_name)).setText("bob@mail");
        modify.findViewById(R.id.get_authcode).performClick();
        assertEquals(modify.getString(R.string.login_input_correct_mail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(YdtStore.dir(), "checkcode-bob@mail.txt").exists());
    }

    @Test
    public void albumListsTwoPicturesAndDeletesOne() throws Exception {
        MainActivity main = meTab();
        File dir = Account.getInstance().getPictureDir();
        File first = jpeg(new File(dir, "20260101_100000_000.jpg"));
        File second = jpeg(new File(dir, "20260101_100001_000.jpg"));
        final AlbumBrowserActivity album = open(main, R.id.ydt_pic);
        final List<View> covers = new ArrayList<>();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                covers.clear();
                collect(album.getWindow().getDecorView(), R.id.cover, covers);
                return covers.size() == 2;
            }
        });
        covers.get(0).performLongClick();
        album.findViewById(R.id.menu_delete).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_delete).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                covers.clear();
                collect(album.getWindow().getDecorView(), R.id.cover, covers);
                return covers.size() == 1;
            }
        });
        assertTrue(first.exists() != second.exists());
        assertEquals(1, Account.getInstance().getAlbumFiles().size());
    }

    static File jpeg(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 64; i++) {
            b.setPixel(i, i % 48, 0xFF000000 | (i * 3000));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static void collect(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    @Test
    public void settingsChangeAndAreKept() throws Exception {
        MainActivity main = meTab();
        SettingActivity setting = open(main, R.id.title_setting);
        VideoSettingActivity video = open(setting, R.id.video_setting);
        assertTrue(video.findViewById(R.id.auto_play_switch).isSelected());
        video.findViewById(R.id.auto_play_switch).performClick();
        video = open(setting, R.id.video_setting);
        assertFalse(video.findViewById(R.id.auto_play_switch).isSelected());
    }

    @Test
    public void myQrDecodesToAccount() throws Exception {
        MainActivity main = meTab();
        UserInfoActivity info = open(main, R.id.user_basic_info);
        final MyQRActivity qr = open(info, R.id.MyQR_layout);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) qr.findViewById(R.id.QRImage)).getDrawable() != null;
            }
        });
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.QRImage)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String s = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("qrClass=user;userId=" + Account.getInstance().getCurrentAccount().accountId + ";", s);
    }
}
