/*
 * Drives the three-step screens for registering by phone and for finding a lost password, filling
 * each screen's fields and checking which activity its next button starts. Each test initialises
 * YdtStore first, and checkCode reads back the check code the store writes to a file for a phone.
 * Success is checked at the end by a fresh YdtNetSDK logging in with the new password and getting
 * error code 0.
 */
package com.belsalin.hbydt.login;

import android.content.Intent;
import android.widget.EditText;

import com.belsalin.hbydt.AppTestBase;
import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.FindPasswordStep1Activity;
import com.belsalin.hbydt.activity.PhoneRegisterStep1Activity;
import com.belsalin.hbydt.activity.PhoneRegisterStep2Activity;
import com.belsalin.hbydt.activity.PhoneRegisterStep3Activity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.belsalin.ydtsdk.YdtUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older registration and find-password screens (phone or name, check code, password). */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterStepsTest extends AppTestBase {
    @Test
    public void registerByPhoneThenLogInWithThePassword() throws Exception {
        // YdtStore is set up on the test application before any screen or SDK call touches it.
        YdtStore.init(RuntimeEnvironment.getApplication());
        String phone = "13800000001";
        PhoneRegisterStep1Activity step1 = Robolectric.buildActivity(PhoneRegisterStep1Activity.class).setup().get();
        ((EditText) step1.findViewById(R.id.phone_num)).setText(phone);
        step1.findViewById(R.id.next).performClick();
        Intent next = nextStarted(step1);
        assertEquals(PhoneRegisterStep2Activity.class.getName(), next.getComponent().getClassName());

        PhoneRegisterStep2Activity step2 = start(next);
        ((EditText) step2.findViewById(R.id.input_authcode)).setText(checkCode(phone));
        step2.findViewById(R.id.next2).performClick();
        next = nextStarted(step2);
        assertEquals(PhoneRegisterStep3Activity.class.getName(), next.getComponent().getClassName());

        PhoneRegisterStep3Activity step3 = start(next);
        ((EditText) step3.findViewById(R.id.input_password)).setText("secret12");
        ((EditText) step3.findViewById(R.id.reinput_password)).setText("secret12");
        // editing the first field again keeps the button on while both fields hold text
        ((EditText) step3.findViewById(R.id.input_password)).setText("secret12");
        assertTrue(step3.findViewById(R.id.set_password).isEnabled());
        step3.findViewById(R.id.set_password).performClick();
        next = nextStarted(step3);
        assertEquals(LoginYdtActivity.class.getName(), next.getComponent().getClassName());
        // Error code 0 from a new SDK instance shows that the password set on step 3 was stored
        // against the phone.
        assertEquals(0, new YdtNetSDK().loginByYdtAccount(phone, "secret12", "").nErrorCode);
    }

    @Test
    public void findPasswordByUserNameSetsANewPassword() throws Exception {
        YdtStore.init(RuntimeEnvironment.getApplication());
        String phone = "13800000002";
        YdtNetSDK cloud = new YdtNetSDK();
        cloud.getMessageCheckCode(phone, "en");
        // The account exists before the find-password flow and already has an old password, so the
        // flow must replace it.
        YdtUserInfo user = cloud.registerCheckAndLogin(phone, checkCode(phone), "");
        cloud.setPassword("oldpass1");

        FindPasswordStep1Activity step1 = Robolectric.buildActivity(FindPasswordStep1Activity.class).setup().get();
        ((EditText) step1.findViewById(R.id.phone_num)).setText(user.userName);
        step1.findViewById(R.id.next).performClick();
        PhoneRegisterStep2Activity step2 = start(nextStarted(step1));
        ((EditText) step2.findViewById(R.id.input_authcode)).setText(checkCode(phone));
        step2.findViewById(R.id.next2).performClick();
        PhoneRegisterStep3Activity step3 = start(nextStarted(step2));
        ((EditText) step3.findViewById(R.id.input_password)).setText("newpass1");
        ((EditText) step3.findViewById(R.id.reinput_password)).setText("newpass1");
        step3.findViewById(R.id.set_password).performClick();
        assertEquals(LoginYdtActivity.class.getName(), nextStarted(step3).getComponent().getClassName());
        assertEquals(0, new YdtNetSDK().loginByYdtAccount(user.userName, "newpass1", "").nErrorCode);
    }

    private static String checkCode(String phone) {
        // Reads the whole check code file in the platform default charset; unlike the friends
        // helper, no trim is applied, so the file must hold the code alone.
        return new String(YdtStore.readFile(new File(YdtStore.dir(), "checkcode-" + phone + ".txt")));
    }
}
