/*
 * Registers one account and five friends whose nicknames mix Chinese characters, a Latin name and
 * one starting with a digit, then logs the app in and opens the friend list screen from the
 * friends tab. It waits until the list's adapter holds more than the fixed group. It then walks
 * every letter group from index 1, recording each header's text followed by its children's names.
 * That flat list is compared with the expected order.
 */
package com.belsalin.hbydt.friends;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.FriendsListActivity;
import com.belsalin.ydtsdk.YdtNetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FriendsOrderTest extends FriendsTestBase {
    @Test
    public void friendsAreListedInPinyinOrderUnderTheirLetters() throws Exception {
        YdtNetSDK me = register("13800000001", "Me");
        String[] names = {"\u5f20\u4e09", "bob", "\u674e\u56db", "\u5218\u5907", "7up"};
        // Each friend's number is the shared prefix plus the loop index, so indexes 0 to 4 give
        // five distinct accounts, each befriended by the first one.
        for (int i = 0; i < names.length; i++) {
            befriend(me, "13800000001", register("1380000001" + i, names[i]), "1380000001" + i);
        }

        MainActivity main = openFriendsTab("13800000001");
        main.findViewById(R.id.title_friends).performClick();
        final FriendsListActivity list = start(nextStarted(main));
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.firiends_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Group 0 is the fixed group, so a count above 1 means at least one letter group
                // has been filled in.
                return rows.getExpandableListAdapter().getGroupCount() > 1;
            }
        });
        // Group 0 holds the fixed entries (search, new friends, circles); then a group per letter.
        ExpandableListAdapter adapter = rows.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 1; g < adapter.getGroupCount(); g++) {
            shown.add(((TextView) adapter.getGroupView(g, true, null, rows).findViewById(R.id.name)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.add(((TextView) adapter.getChildView(g, c, false, null, rows).findViewById(R.id.name)).getText().toString());
            }
        }
        // zhang san under Z, li si before liu bei under L, a name without a letter last under #.
        assertEquals(Arrays.asList("B", "bob", "L", "\u674e\u56db", "\u5218\u5907", "Z", "\u5f20\u4e09", "#", "7up"), shown);
    }
}
