/*
 * Walks one friend request end to end on a single app instance: Alice searches Bob's number, opens
 * his details and sends a request with a message, then Bob's session is opened and he accepts it
 * from the new-friends screen. Each screen is the activity launched by the previous click and is
 * started before it is used. Results are read from the Communication held by
 * Account.getInstance(), which after Bob's tab is opened gives his friends: the test waits for one
 * entry under flag 2 before opening his request list, and for one under flag 0 after he accepts.
 */
package com.belsalin.hbydt.friends;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.FriendsListActivity;
import com.belsalin.hbydt.activity.friends.NewFriendsActivity;
import com.belsalin.hbydt.manager.account.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest extends FriendsTestBase {
    @Test
    public void requestSentOnOneSideIsAcceptedOnTheOther() throws Exception {
        register("13800000001", "Alice");
        register("13800000002", "Bob");

        // Alice: friends list -> add friend -> search Bob's number -> his details -> request with a message.
        MainActivity main = openFriendsTab("13800000001");
        main.findViewById(R.id.title_friends).performClick();
        FriendsListActivity list = start(nextStarted(main));
        list.findViewById(R.id.title_right).performClick();
        android.app.Activity add = start(nextStarted(list));
        add.findViewById(R.id.search_layout).performClick();
        android.app.Activity search = start(nextStarted(add));
        ((EditText) search.findViewById(R.id.search_new_friends)).setText("13800000002");
        // Searching the number opens the found user's details screen, from which the request is
        // started.
        search.findViewById(R.id.search_btn).performClick();
        android.app.Activity detail = start(nextStarted(search));
        detail.findViewById(R.id.add_friend).performClick();
        final android.app.Activity validation = start(nextStarted(detail));
        ((EditText) validation.findViewById(R.id.message_edit)).setText("hello from Alice");
        validation.findViewById(R.id.send).performClick();
        // The validation screen closes once the request has been sent, so Bob's side is opened
        // only after that.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return validation.isFinishing();
            }
        });

        // Bob: the request waits under new friends; he accepts it and Alice is his friend.
        MainActivity bobMain = openFriendsTab("13800000002");
        bobMain.findViewById(R.id.title_friends).performClick();
        final FriendsListActivity bobList = start(nextStarted(bobMain));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Bob's friend data loads asynchronously; the request list is opened only once
                // exactly one entry has this flag.
                return Account.getInstance().getCommunication().getFriendsByFlag(2).size() == 1;
            }
        });
        clickRow((ExpandableListView) bobList.findViewById(R.id.firiends_list), bobList.getString(R.string.friend_new_friends));
        final NewFriendsActivity requests = start(nextStarted(bobList));
        ListView rows = (ListView) requests.findViewById(R.id.apply_friends_list);
        // Robolectric does not lay out list children on its own; populating them makes getChildAt
        // and the text search below see real rows.
        Shadows.shadowOf(rows).populateItems();
        assertNotNull(withText(rows, "hello from Alice"));
        // The first row after the header views is Alice's request, the only one; its
        // add_new_friend button accepts it.
        rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.add_new_friend).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Account.getInstance().getCommunication().getFriendsByFlag(0).size() == 1;
            }
        });
        // After accepting, Bob's single friend under flag 0 has Alice's nickname.
        assertEquals("Alice", Account.getInstance().getCommunication().getFriendsByFlag(0).get(0).getFriendParam().friendNickname);
    }
}
