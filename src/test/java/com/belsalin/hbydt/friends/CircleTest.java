/*
 * Drives making a circle of Alice, Bob and Carol through the app's screens, then renaming it and
 * removing Carol, checking each outcome through Alice's YdtNetSDK rather than through the screens.
 * Each step starts the activity launched by the previous click, and the test waits for the rename
 * and removal screens to finish before reading the SDK, since those saves complete asynchronously.
 */
package com.belsalin.hbydt.friends;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.CirclesListActivity;
import com.belsalin.hbydt.activity.friends.FriendsListActivity;
import com.belsalin.ydtsdk.YdtFriendsCircleParam;
import com.belsalin.ydtsdk.YdtNetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleTest extends FriendsTestBase {
    @Test
    public void circleIsCreatedRenamedAndLosesAMember() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        // Alice ends up with two friends, Bob and Carol, who are both selected for the circle
        // below.
        befriend(alice, "13800000001", register("13800000002", "Bob"), "13800000002");
        befriend(alice, "13800000001", register("13800000003", "Carol"), "13800000003");

        MainActivity main = openFriendsTab("13800000001");
        main.findViewById(R.id.title_friends).performClick();
        final FriendsListActivity list = start(nextStarted(main));
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.firiends_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Friend groups load asynchronously; clicking a row before they appear would find
                // nothing.
                return rows.getExpandableListAdapter().getGroupCount() > 1;
            }
        });
        // The circles entry is found by its localised label, so this depends on the string
        // resource rather than a fixed text.
        clickRow(rows, list.getString(R.string.friend_group_list));
        CirclesListActivity circles = start(nextStarted(list));
        ((com.belsalin.hbydt.widget.NoContentView) circles.findViewById(R.id.no_circle)).mNoContentAction.performClick();
        Activity initiate = start(nextStarted(circles));
        ExpandableListView friends = (ExpandableListView) initiate.findViewById(R.id.firiends_list);
        clickRow(friends, "Bob");
        clickRow(friends, "Carol");
        // Confirming the selection creates the circle and opens its chat.
        initiate.findViewById(R.id.title_right).performClick();
        Activity chat = start(nextStarted(initiate));
        // Three members: Alice plus the two friends she selected; the circle is the only one, so
        // index 0 is it.
        assertEquals(3, alice.getAllJoinedCircles("").circleList.get(0).memberCount);

        // The chat's title button opens the circle's detail screen, where the name and members are
        // edited.
        chat.findViewById(R.id.title_right0).performClick();
        Activity detail = start(nextStarted(chat));
        detail.findViewById(R.id.group_name_layout).performClick();
        final Activity rename = start(nextStarted(detail));
        ((EditText) rename.findViewById(R.id.name_edit)).setText("Team");
        rename.findViewById(R.id.save_btn).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The rename screen closes once the save is done, so the new name can be relied on
                // after this.
                return rename.isFinishing();
            }
        });

        GridView members = (GridView) detail.findViewById(R.id.circle_member);
        // The last cell of the member grid is clicked to open the member-removal screen.
        members.getAdapter().getView(members.getAdapter().getCount() - 1, null, members).performClick();
        final Activity remove = start(nextStarted(detail));
        clickRow((ExpandableListView) remove.findViewById(R.id.member_list), "Carol");
        remove.findViewById(R.id.title_right).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return remove.isFinishing();
            }
        });
        // Reads the circle again after both edits: the name is now Team and the count has dropped
        // from 3 to 2.
        YdtFriendsCircleParam circle = alice.getAllJoinedCircles("").circleList.get(0);
        assertEquals("Team", circle.circleName);
        assertEquals(2, circle.memberCount);
    }
}
