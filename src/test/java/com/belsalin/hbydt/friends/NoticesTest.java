/*
 * Two tests of how the server's friend and circle notices reach a logged-in account's
 * Communication state. The first sets up a friendship and a circle and logs the app in as the
 * second account, waiting for the friend and the circle to load. It delivers a private message and
 * a circle message so that two conversations exist. The first account then removes him from the
 * circle and the friendship, and the test waits until conversations, circles and the friend are
 * gone and the empty view shows. The second checks that after being added to and removed from an
 * earlier circle while away, an invitation leaves him with only the new circle.
 */
package com.belsalin.hbydt.friends;

import android.view.View;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.hbydt.manager.account.Account;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtStore;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What another account does to friends and circles reaches a logged-in account as the server's notices. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends FriendsTestBase {
    @Test
    public void removedFriendAndKickedMemberLoseFriendCircleAndConversations() throws Exception {
        YdtNetSDK alice = aliceBefriendsBob();
        final String aliceId = idOf(alice, "13800000001");
        String bobId = idOf(alice, "13800000002");
        final String circleId = alice.registerNewCircleOfFriends("Team", Arrays.asList(bobId)).circleList.get(0).circleId;

        MainActivity main = openFriendsTab("13800000002");
        final Communication bobSide = Account.getInstance().getCommunication();
        final View noConversation = main.findViewById(R.id.no_friend);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobSide.getCircleById(circleId) != null && bobSide.getFriendById(aliceId) != null;
            }
        });
        // sendAs delivers these as if sent by the first account; the one to bobId and the one to
        // circleId each open their own conversation, giving the count of 2 awaited below.
        YdtIMSdk.sendAs(aliceId, 0, bobId, "hi", 0, 0);
        YdtIMSdk.sendAs(aliceId, 1, circleId, "hi all", 0, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobSide.getAllConversations().size() == 2;
            }
        });

        alice.removeMemberFromCircleofFriends(circleId, bobId);
        alice.removeFriend(bobId);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobSide.getAllConversations().isEmpty() && bobSide.getCircles().isEmpty()
                        && noConversation.getVisibility() == View.VISIBLE;
            }
        });
        assertNull(bobSide.getFriendById(aliceId));
    }

    @Test
    public void invitationsReachAMemberOnlyWhileTheCircleHoldsHim() throws Exception {
        YdtNetSDK alice = aliceBefriendsBob();
        String bobId = idOf(alice, "13800000002");
        // while Bob is away, Alice puts him into a circle and takes him out again
        String left = alice.registerNewCircleOfFriends("Old", Arrays.asList(bobId)).circleList.get(0).circleId;
        alice.removeMemberFromCircleofFriends(left, bobId);
        final String circleId = alice.registerNewCircleOfFriends("Team", null).circleList.get(0).circleId;

        openFriendsTab("13800000002");
        final Communication bobSide = Account.getInstance().getCommunication();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until the stored im data lists no pending entries for this account, so the
                // earlier join and removal are consumed before the new invitation is sent.
                return YdtStore.load("im").getJSONObject("accounts").getJSONObject(bobId).getJSONArray("pending").length() == 0;
            }
        });
        alice.inviteFriendsToCircle(circleId, Arrays.asList(bobId));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bobSide.getCircleById(circleId) != null;
            }
        });
        assertEquals(1, bobSide.getCircles().size());
    }
}
