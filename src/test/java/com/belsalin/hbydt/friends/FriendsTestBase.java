package com.belsalin.hbydt.friends;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** Accounts registered in the cloud replacement, an app session for one of them, and view lookups. */
abstract class FriendsTestBase extends AppTestBase {
    static final String PASSWORD = "secret1";

    /** Registers an account through the cloud replacement's API and returns that API, logged in as it. */
    static YdtNetSDK register(String phone, String nickname) throws Exception {
        YdtNetSDK sdk = new YdtNetSDK();
        sdk.init(RuntimeEnvironment.getApplication(), "", "", "");
        sdk.getMessageCheckCode(phone, "en");
        String code = new String(Files.readAllBytes(new File(YdtStore.dir(), "checkcode-" + phone + ".txt").toPath())).trim();
        sdk.registerCheckAndLogin(phone, code, "");
        sdk.setPassword(PASSWORD);
        sdk.setNickname(nickname);
        return sdk;
    }

    /** Makes two registered accounts friends through the cloud replacement. */
    static void befriend(YdtNetSDK a, String aPhone, YdtNetSDK b, String bPhone) {
        a.applyForFriends(bPhone, "", "");
        b.agreeWithFriendsApplication(aPhone, "");
    }

    /** Registers Alice and Bob and makes them friends; returns Alice's API. */
    static YdtNetSDK aliceBefriendsBob() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        befriend(alice, "13800000001", register("13800000002", "Bob"), "13800000002");
        return alice;
    }

    /** Clicks the row of an expandable list that shows this text, through the row its adapter makes. */
    static void clickRow(ExpandableListView list, String text) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (withText(row, text) != null) {
                    row.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String idOf(YdtNetSDK sdk, String phone) {
        return sdk.getAccountInfo(phone).userId;
    }

    /**
     * Logs the app in as this account and opens the main screen on the friends tab. Each session is
     * a fresh app process: a new Account, and a chat client without the listeners of earlier ones.
     */
    static MainActivity openFriendsTab(String phone) throws Exception {
        Field f = Account.class.getDeclaredField("smInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = YdtIMSdk.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        ((List<?>) f.get(YdtIMSdk.getInstance())).clear();
        final int[] result = {1, 1};
        Account.getInstance().init(RuntimeEnvironment.getApplication(), new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                result[0] = error;
            }
        }, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] == 0;
            }
        });
        Account.getInstance().loginAccount(phone, PASSWORD, AccountInfo.ACCOUNT_TYPE_HB_YDT, "", new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                result[1] = error;
            }
        }, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[1] == 0;
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.belsalin.hbydt.R.id.tab_friends).performClick();
        return main;
    }

    /** The first view under root that shows this text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static View shown(Activity a, String text) {
        return withText(a.getWindow().getDecorView(), text);
    }
}
