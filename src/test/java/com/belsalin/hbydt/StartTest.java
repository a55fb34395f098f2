/*
 * Checks which screen the launcher opens next in three start situations, reading the class name
 * from the intent LoadingActivity starts instead of building that screen. Each test begins with an
 * empty cloud store and a new Account from AppTestBase, so a test's first start finds nothing
 * saved.
 */
package com.belsalin.hbydt;

import android.content.Intent;

import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.activity.login.IntroductionActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void firstStartShowsIntroductionThenLogin() throws Exception {
        // Only the intent is checked; the introduction screen itself is not started.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = nextStarted(loading);
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The screen a start of the launcher leads to. */
    private static String startApp() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        return nextStarted(loading).getComponent().getClassName();
    }

    @Test
    public void secondStartWithoutSavedAccountShowsLogin() throws Exception {
        // The first start uses up the introduction, so this second one shows where a start without
        // a saved account leads.
        startApp();
        assertEquals(LoginYdtActivity.class.getName(), startApp());
    }

    @Test
    public void secondStartWithLastAccountShowsMain() throws Exception {
        startApp();
        YdtNetSDK sdk = Account.getInstance().getYdtNetInstance();
        // The code is not returned by the call; the cloud store writes it to a file, which is read
        // back here.
        sdk.getMessageCheckCode("13800000001", "en_US");
        String code = new String(YdtStore.readFile(new File(YdtStore.dir(), "checkcode-13800000001.txt")));
        assertEquals(0, sdk.registerCheckAndLogin("13800000001", code, "").nErrorCode);
        assertEquals(0, sdk.setPassword("secret1"));
        // 1 means not finished yet, because 0 is the success code the callback reports.
        final int[] result = {1};
        // Logging in through Account, not only through the SDK, is what saves the account for the
        // next start.
        Account.getInstance().loginAccount("13800000001", "secret1", AccountInfo.ACCOUNT_TYPE_HB_YDT, "", new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                result[0] = error;
            }
        }, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != 1;
            }
        });
        assertEquals(0, result[0]);
        // a new process: the account manager starts afresh from what was saved, the earlier chat session is gone
        Field f = Account.class.getDeclaredField("smInstance");
        f.setAccessible(true);
        f.set(null, null);
        YdtIMSdk.getInstance().logout();
        assertEquals(MainActivity.class.getName(), startApp());
        // the start logs in with the saved login name: still one saved account
        assertEquals(1, Account.getInstance().getSavedAccountInfos().size());
    }
}
