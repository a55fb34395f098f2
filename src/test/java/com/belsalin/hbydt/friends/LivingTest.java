/*
 * Two tests of live streaming from the phone. The first befriends two accounts and opens the first
 * one's chat with the second. It taps the live button and waits until the live screen's title
 * shows the living text, then checks through the second account's API that exactly one device is
 * shared from the friend. The second feeds three tilt angles to ScreenOrientation with
 * auto-rotation switched on and checks which orientation callbacks fire.
 */
package com.belsalin.hbydt.friends;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.friends.ChatActivity;
import com.belsalin.hbydt.util.ScreenOrientation;
import com.belsalin.ydtsdk.YdtNetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LivingTest extends FriendsTestBase {
    @Test
    public void phoneCameraGoesLiveAndIsSharedToTheFriend() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        final YdtNetSDK bob = register("13800000002", "Bob");
        befriend(alice, "13800000001", bob, "13800000002");
        final String aliceId = idOf(alice, "13800000001");

        ChatActivity chat = ChatTest.openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        chat.findViewById(R.id.to_living).performClick();
        final Activity living = start(nextStarted(chat));
        final TextView state = (TextView) living.findViewById(R.id.title_left_text);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return living.getString(R.string.living_text).contentEquals(state.getText());
            }
        });
        // Bob finds the phone camera among the devices Alice shares with him.
        assertEquals(1, bob.getDevices("fromfriend", aliceId, "").deviceList.size());
    }

    /** The live preview turns with the phone: a tilt to 90 degrees is reverse landscape, 270 landscape. */
    @Test
    public void tiltAnglesMapToTheirLandscapeSides() {
        // Turns on the system auto-rotate setting before any angle is fed in, so the angles are
        // checked with rotation allowed.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        final List<Integer> turns = new ArrayList<>();
        ScreenOrientation orientation = new ScreenOrientation(RuntimeEnvironment.getApplication());
        orientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                turns.add(screenOrientation);
            }
        });
        // Angle 0 adds nothing to turns: the expected list holds only two entries, one for 90 and
        // then one for 270, in that order.
        orientation.onOrientationChanged(0);
        orientation.onOrientationChanged(90);
        orientation.onOrientationChanged(270);
        assertEquals(Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), turns);
    }
}
