/*
 * Drives the account screens through clicks the way a user would: register with a check code, log
 * in, reset a password, log out, pick and delete saved accounts, third-party login and a login
 * from elsewhere. Work that a screen starts finishes later, so each step waits through
 * AppTestBase.waitUntil, which keeps the main looper running, for a started intent, a toast text
 * or a file. Check codes are read from files the cloud store writes, and registerInCloud creates
 * accounts directly through the SDK so that a test can begin from an existing account.
 */
package com.belsalin.hbydt.account;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.login.FindPasswordActivity;
import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.hbydt.activity.login.RegisterYdtActivity;
import com.belsalin.hbydt.activity.me.UserInfoActivity;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.hbydt.manager.account.AccountInfo;
import com.belsalin.hbydt.manager.callback.FinishCallback;
import com.belsalin.hbydt.manager.error.ManagerError;
import com.belsalin.hbydt.widget.ConfirmDialog;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtSdkErrorCode;
import com.belsalin.ydtsdk.YdtStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    /**
     * Reused by every test; each test starts with an empty cloud store, so registering it again
     * does not clash.
     */
    static final String PHONE = "13800000001";

    /** First start: launcher, introduction, its start button, the login screen. */
    private static LoginYdtActivity loginScreen() throws Exception {
        // Relies on the store being empty, as it is at the start of each test, because a later
        // start goes to the login screen without the introduction.
        Activity intro = start(nextStarted(Robolectric.buildActivity(LoadingActivity.class).setup().get()));
        intro.findViewById(R.id.start_btn).performClick();
        return start(nextStarted(intro));
    }

    /**
     * setText fires the field's text watchers, so buttons that depend on the input update as they
     * would after typing.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The check code the cloud replacement wrote for the address. */
    private static String checkCode(String addr) throws Exception {
        final File f = new File(YdtStore.dir(), "checkcode-" + addr + ".txt");
        // The code request may still be running when this is called, so the file is awaited; after
        // 20 s waitUntil fails the test.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return f.exists();
            }
        });
        return new String(YdtStore.readFile(f));
    }

    /** Asks for a check code on the register screen, types it with a password and presses register. */
    private static void registerOnScreen(RegisterYdtActivity register, String phone) throws Exception {
        type(register, R.id.register_address, phone);
        // The code must be requested before it can be read, so this click comes before checkCode.
        register.findViewById(R.id.get_authcode).performClick();
        type(register, R.id.register_authcode, checkCode(phone));
        type(register, R.id.register_password, "secret1");
        register.findViewById(R.id.register).performClick();
    }

    private static void registerInCloud(String addr, String password) throws Exception {
        YdtNetSDK sdk = Account.getInstance().getYdtNetInstance();
        sdk.getMessageCheckCode(addr, "en_US");
        // Registration logs the SDK in before the password is set; logoutYdt at the end leaves it
        // logged out, so the screens start from a stored account that nobody is using.
        assertEquals(0, sdk.registerCheckAndLogin(addr, checkCode(addr), "").nErrorCode);
        assertEquals(0, sdk.setPassword(password));
        sdk.logoutYdt();
    }

    /**
     * Toasts appear after work finishes elsewhere, so the latest toast text is polled until it
     * matches.
     */
    private static void waitToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static String error(Activity a, int code) {
        // Compares against the same text the screens show for an SDK error code, so the tests do
        // not depend on the wording.
        return ManagerError.getErrorMessage(a, code);
    }

    private static void assertStarted(Class<?> cls, Activity from) throws Exception {
        assertEquals(cls.getName(), nextStarted(from).getComponent().getClassName());
    }

    @Test
    public void registerWithCheckCodeLandsOnMainScreen() throws Exception {
        LoginYdtActivity login = loginScreen();
        // title_right is the login screen's way to the register screen.
        login.findViewById(R.id.title_right).performClick();
        RegisterYdtActivity register = start(nextStarted(login));
        registerOnScreen(register, PHONE);
        assertStarted(MainActivity.class, register);
        AccountInfo me = Account.getInstance().getCurrentAccount();
        assertTrue(me.isLogined());
        assertEquals(PHONE, me.loginName);
        // a new account gets one of the built-in "drawable://" pictures as its avatar
        assertFalse(me.avatarUrl.isEmpty());
    }

    @Test
    public void mobileNumberStarting16RegistersAndLogsIn() throws Exception {
        String phone = "16600000001";
        LoginYdtActivity login = loginScreen();
        // The register screen is started from an intent here, skipping the button that the
        // previous test covers.
        RegisterYdtActivity register = start(new Intent(login, RegisterYdtActivity.class));
        registerOnScreen(register, phone);
        assertStarted(MainActivity.class, register);
        // The second part logs in, through a fresh login screen, with a number registered straight
        // in the cloud store.
        registerInCloud("19900000002", "secret2");
        LoginYdtActivity again = start(new Intent(login, LoginYdtActivity.class));
        type(again, R.id.name, "19900000002");
        type(again, R.id.password, "secret2");
        again.findViewById(R.id.login).performClick();
        assertStarted(MainActivity.class, again);
    }

    @Test
    public void checkCodeErrorsShowTheirMessage() throws Exception {
        LoginYdtActivity login = loginScreen();
        RegisterYdtActivity register = start(new Intent(login, RegisterYdtActivity.class));
        // Registering first makes the later code request meet an existing account.
        registerInCloud(PHONE, "secret1");
        // neither a phone number nor a mail address
        type(register, R.id.register_address, "12345");
        register.findViewById(R.id.get_authcode).performClick();
        // Read without waiting: the malformed address is refused on the screen before any cloud
        // call.
        assertEquals(register.getString(R.string.login_input_correct_address), ShadowToast.getTextOfLatestToast());
        // an address that already has an account gets no code
        type(register, R.id.register_address, PHONE);
        register.findViewById(R.id.get_authcode).performClick();
        waitToast(error(register, YdtSdkErrorCode.ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED));
        // a wrong check code is refused and the screen stays
        type(register, R.id.register_address, "me@example.com");
        register.findViewById(R.id.get_authcode).performClick();
        // Waiting for the file makes sure the code request is done before the wrong code is typed.
        checkCode("me@example.com");
        type(register, R.id.register_authcode, "000000x");
        type(register, R.id.register_password, "secret1");
        register.findViewById(R.id.register).performClick();
        // Refused with the code-mismatch message; the screen stays open for another try.
        waitToast(error(register, YdtSdkErrorCode.ERR_AUTHCODE_DISMATCH));
        assertFalse(register.isFinishing());
        // The refused registration must not have created the account in the cloud.
        assertEquals(YdtSdkErrorCode.ERR_ACCOUNT_NOT_EXIST, Account.getInstance().getYdtNetInstance().getAccountInfo("me@example.com").nErrorCode);
        // no code to find the password of an account that does not exist
        FindPasswordActivity find = start(new Intent(login, FindPasswordActivity.class));
        type(find, R.id.account_name, "13900000002");
        find.findViewById(R.id.get_authcode).performClick();
        // The find-password screen sends no code for a number that has no account.
        waitToast(error(find, YdtSdkErrorCode.ERR_ACCOUNT_NOT_EXIST));
    }

    @Test
    public void loginRefusesWrongPasswordThenAcceptsRightOne() throws Exception {
        LoginYdtActivity login = loginScreen();
        registerInCloud(PHONE, "secret1");
        type(login, R.id.name, PHONE);
        type(login, R.id.password, "wrong12");
        login.findViewById(R.id.login).performClick();
        // The wrong password is refused with the name-password mismatch message.
        waitToast(error(login, YdtSdkErrorCode.ERR_ACCOUNT_NAME_DISMATCH_PASSWORD));
        assertFalse(login.isFinishing());
        // The refused attempt must leave no session behind.
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        assertStarted(MainActivity.class, login);
        // The login screen closes itself after a successful login.
        assertTrue(login.isFinishing());
    }

    @Test
    public void findPasswordWithCodeLogsInWithNewPassword() throws Exception {
        LoginYdtActivity login = loginScreen();
        registerInCloud(PHONE, "secret1");
        // find_password on the login screen opens the reset screen.
        login.findViewById(R.id.find_password).performClick();
        FindPasswordActivity find = start(nextStarted(login));
        type(find, R.id.account_name, PHONE);
        find.findViewById(R.id.get_authcode).performClick();
        type(find, R.id.text_authcode, checkCode(PHONE));
        type(find, R.id.account_password, "newpass1");
        find.findViewById(R.id.reset_password).performClick();
        assertStarted(MainActivity.class, find);
        // The account manager keeps the new password as the current login password.
        assertEquals("newpass1", Account.getInstance().getCurrentAccount().loginPassword);
        // A separate SDK instance checks the cloud directly, apart from the app's own session: the
        // old password is now refused and the new one accepted.
        YdtNetSDK sdk = new YdtNetSDK();
        assertEquals(YdtSdkErrorCode.ERR_ACCOUNT_NAME_DISMATCH_PASSWORD, sdk.loginByYdtAccount(PHONE, "secret1", "").nErrorCode);
        assertEquals(0, sdk.loginByYdtAccount(PHONE, "newpass1", "").nErrorCode);
    }

    @Test
    public void logoutReturnsToLoginOfferingSavedAccount() throws Exception {
        LoginYdtActivity login = loginScreen();
        registerInCloud(PHONE, "secret1");
        type(login, R.id.name, PHONE);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        MainActivity main = start(nextStarted(login));
        // The user info screen with the logout button is reached through the Me tab.
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.user_basic_info).performClick();
        UserInfoActivity info = start(nextStarted(main));
        info.findViewById(R.id.logout).performClick();
        LoginYdtActivity again = start(nextStarted(info));
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
        // The login screen comes back filled with the saved name and password, so one click logs
        // in again.
        assertEquals(PHONE, ((EditText) again.findViewById(R.id.name)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(again.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void thirdPartyLoginGoesOnToTheCloud() throws Exception {
        // The third-party login takes its user from these properties; finally clears them so no
        // other test sees them, even when an assertion fails.
        System.setProperty("ydt.thirdparty.uid", "qq-openid-1");
        System.setProperty("ydt.thirdparty.name", "Qq User");
        try {
            LoginYdtActivity login = loginScreen();
            login.findViewById(R.id.btn_qq).performClick();
            // Clicking the third-party button reaches the main screen with no name or password
            // typed.
            assertStarted(MainActivity.class, login);
        } finally {
            System.clearProperty("ydt.thirdparty.uid");
            System.clearProperty("ydt.thirdparty.name");
        }
        AccountInfo me = Account.getInstance().getCurrentAccount();
        assertEquals(3, me.accountType);
        assertEquals("Qq User", me.loginName);
        // The account id must be known to the cloud store, not only to the app.
        assertEquals(0, Account.getInstance().getYdtNetInstance().getAccountInfo(me.accountId).nErrorCode);
    }

    @Test
    public void emptyOrShortFieldsAreRefused() throws Exception {
        LoginYdtActivity login = loginScreen();
        type(login, R.id.name, PHONE);
        // With a name but no password the login button stays disabled.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        RegisterYdtActivity register = start(new Intent(login, RegisterYdtActivity.class));
        type(register, R.id.register_address, PHONE);
        type(register, R.id.register_password, "secret1");
        // Without a check code the register button stays disabled, even with a valid address and
        // password.
        assertFalse(register.findViewById(R.id.register).isEnabled());
        type(register, R.id.register_authcode, "123456");
        type(register, R.id.register_password, "12345");
        // A short password does not disable the button; it is refused on click, with a toast that
        // is there at once.
        register.findViewById(R.id.register).performClick();
        assertEquals(register.getString(R.string.login_register_password_too_short), ShadowToast.getTextOfLatestToast());
    }

    /** The page a web screen loaded, which must be one of the app's assets. */
    private static String loadedAsset(Activity web) throws Exception {
        // The last URL the web view loaded, from Robolectric's shadow; opening it as an asset
        // throws IOException and fails the test when no such asset exists.
        String url = Shadows.shadowOf((WebView) web.findViewById(R.id.service_view)).getLastLoadedUrl();
        web.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url;
    }

    @Test
    public void helpAndAgreementPagesLoadTheirAssets() throws Exception {
        LoginYdtActivity login = loginScreen();
        login.findViewById(R.id.login_help).performClick();
        assertEquals("file:///android_asset/ydtapp/guide_me_login.html", loadedAsset(start(nextStarted(login))));
        RegisterYdtActivity register = start(new Intent(login, RegisterYdtActivity.class));
        register.findViewById(R.id.text_register_service).performClick();
        assertEquals("file:///android_asset/ydtapp/agreement.html", loadedAsset(start(nextStarted(register))));
    }

    /** Logs in and out through the account manager, which saves the account. */
    private static void loginAndLogout(String name, String password) throws Exception {
        // One callback serves both steps: done is reset to 0 between them, and each wait ends once
        // the callback has run one time.
        final int[] done = {0};
        FinishCallback count = new FinishCallback() {
            @Override
            public void onFinish(int error, Object tag) {
                assertEquals(0, error);
                done[0]++;
            }
        };
        Callable<Boolean> finished = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] == 1;
            }
        };
        Account.getInstance().loginAccount(name, password, AccountInfo.ACCOUNT_TYPE_HB_YDT, "", count, null);
        waitUntil(finished);
        done[0] = 0;
        Account.getInstance().logoutAccount(count, null);
        waitUntil(finished);
    }

    @Test
    public void savedAccountsAreListedPickedAndDeleted() throws Exception {
        LoginYdtActivity first = loginScreen();
        registerInCloud(PHONE, "secret1");
        registerInCloud("me@example.com", "secret2");
        loginAndLogout(PHONE, "secret1");
        loginAndLogout("me@example.com", "secret2");
        // A new login screen reads the saved accounts; the account logged out last is offered in
        // the name field.
        LoginYdtActivity login = start(new Intent(first, LoginYdtActivity.class));
        EditText name = (EditText) login.findViewById(R.id.name);
        EditText password = (EditText) login.findViewById(R.id.password);
        assertEquals("me@example.com", name.getText().toString());
        login.findViewById(R.id.history_switch).performClick();
        // The saved names open in a popup window, found through the application's shadow.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.name_list);
        // populateItems builds the list's rows from its adapter so they can be counted and
        // clicked.
        Shadows.shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // Row 1 holds the account saved first; picking it fills name and password and closes the
        // popup.
        list.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        assertEquals(PHONE, name.getText().toString());
        assertEquals("secret1", password.getText().toString());
        login.findViewById(R.id.history_switch).performClick();
        popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list = (ListView) popup.getContentView().findViewById(R.id.name_list);
        Shadows.shadowOf(list).populateItems();
        // Deleting row 0, the most recent account, leaves only the first one saved.
        list.getChildAt(0).findViewById(R.id.delete_account_name).performClick();
        assertEquals(1, Account.getInstance().getSavedAccountInfos().size());
        assertEquals(PHONE, Account.getInstance().getSavedAccountInfos().get(0).loginName);
    }

    @Test
    public void loginElsewhereSendsTheScreenBackToLogin() throws Exception {
        LoginYdtActivity login = loginScreen();
        registerInCloud(PHONE, "secret1");
        type(login, R.id.name, PHONE);
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        MainActivity main = start(nextStarted(login));
        // the same account logs in on another phone
        assertEquals(0, new YdtNetSDK().loginByYdtAccount(PHONE, "secret1", "").nErrorCode);
        // The main screen learns of the other login later and then shows a ConfirmDialog, so the
        // test waits for it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ConfirmDialog;
            }
        });
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).mButton2.performClick();
        // Pressing the dialog's second button leads back to the login screen, with the account
        // logged out.
        assertStarted(LoginYdtActivity.class, main);
        assertFalse(Account.getInstance().getCurrentAccount().isLogined());
    }

    @Test
    public void screenWithoutAccountManagerGoesToLauncher() throws Exception {
        // MainActivity is started straight away, with no login done in this test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(LoadingActivity.class, main);
        // It sends the user to the launcher and closes itself.
        assertTrue(main.isFinishing());
    }
}
