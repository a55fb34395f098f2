package com.belsalin.hbydt;

import android.content.Intent;

import com.belsalin.hbydt.activity.login.LoadingActivity;
import com.belsalin.hbydt.activity.login.IntroductionActivity;
import com.belsalin.hbydt.activity.login.LoginYdtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void firstStartShowsIntroductionThenLogin() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = nextStarted(loading);
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    }
}
