package com.belsalin.hbydt.friends;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.friends.ChatActivity;
import com.belsalin.hbydt.widget.ShareDeviceView;
import com.belsalin.ydtsdk.YdtDeviceParam;
import com.belsalin.ydtsdk.YdtNetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest extends FriendsTestBase {
    static void waitShown(final View view) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    YdtNetSDK mAlice, mBob;

    /** Alice and Bob are friends and Alice has a 4-channel DVR: Alice's share screen, opened from her chat with Bob. */
    Activity openShareScreen() throws Exception {
        mAlice = register("13800000001", "Alice");
        mBob = register("13800000002", "Bob");
        befriend(mAlice, "13800000001", mBob, "13800000002");
        mAlice.addDeviceByDomain("HB0000000001", "Office DVR", "admin", "123456", "127.0.0.1", 8101, 4);
        return shareScreenFromChatWithBob();
    }

    /** Alice's share screen, opened from her chat with Bob. */
    static Activity shareScreenFromChatWithBob() throws Exception {
        ChatActivity chat = ChatTest.openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        chat.findViewById(R.id.show_share_layout).performClick();
        waitShown(chat.findViewById(R.id.share_btn));
        chat.findViewById(R.id.share_btn).performClick();
        return start(nextStarted(chat));
    }

    /** Select-all on the row of the device with this serial number. */
    static void toggleDevice(Activity share, String sn) {
        ListView devices = (ListView) share.findViewById(R.id.share_device_list);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            ShareDeviceView row = (ShareDeviceView) devices.getAdapter().getView(i, null, devices);
            if (row.getDevice().getDeviceSn().equals(sn)) {
                row.isSelectedImg.performClick();
            }
        }
    }

    /** The share screen's confirm button, then the wait for the screen to close. */
    void confirm(final Activity share) throws Exception {
        share.findViewById(R.id.title_right).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.isFinishing();
            }
        });
    }

    @Test
    public void deviceSharedInAChatIsSeenByTheFriend() throws Exception {
        // Alice: the chat has nothing shared yet; she shares her DVR from there.
        Activity share = openShareScreen();
        ListView devices = (ListView) share.findViewById(R.id.share_device_list);
        ((ShareDeviceView) devices.getAdapter().getView(0, null, devices)).isSelectedImg.performClick();
        confirm(share);

        // Bob: the chat with Alice now opens her DVR's video.
        ChatActivity bobChat = ChatTest.openChatWithFriend(openFriendsTab("13800000002"), "Alice");
        bobChat.findViewById(R.id.show_share_layout).performClick();
        waitShown(bobChat.findViewById(R.id.layout_device_videos));
    }

    /** Alice stops sharing her DVR and shares her garage camera instead, in one confirm. */
    @Test
    public void unsharingOneDeviceWhileSharingAnotherKeepsOnlyTheNewOne() throws Exception {
        Activity share = openShareScreen();
        toggleDevice(share, "HB0000000001");
        confirm(share);
        mAlice.addDeviceByDomain("HB0000000002", "Garage camera", "admin", "admin", "127.0.0.1", 8102, 1);
        share = shareScreenFromChatWithBob();

        toggleDevice(share, "HB0000000001");
        toggleDevice(share, "HB0000000002");
        confirm(share);
        List<YdtDeviceParam> shared = mBob.getDevices("fromfriend", idOf(mAlice, "13800000001"), "").deviceList;
        assertEquals(1, shared.size());
        assertEquals("HB0000000002", shared.get(0).devSN);
    }

    @Test
    public void secondChannelPickedOnTheShareScreenIsShared() throws Exception {
        Activity share = openShareScreen();
        final ListView devices = (ListView) share.findViewById(R.id.share_device_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return devices.getChildCount() > 0;
            }
        });
        // Channel 2 of the DVR, as the device row's channel grid shows it.
        GridView channels = ((ShareDeviceView) devices.getChildAt(0)).channelView;
        channels.getChildAt(1).performClick();
        confirm(share);

        assertEquals(Arrays.asList(1),
                mBob.getDevices("fromfriend", idOf(mAlice, "13800000001"), "").deviceList.get(0).sharedChannels);
    }
}
