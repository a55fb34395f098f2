package com.belsalin.hbydt.friends;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.ChatActivity;
import com.belsalin.hbydt.activity.friends.FriendsListActivity;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends FriendsTestBase {
    public static List<String> messages(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.msg_reply_content)).getText().toString());
        }
        return texts;
    }

    /** Alice opens the chat with her only friend from the friends list. */
    public static ChatActivity openChatWithFriend(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.title_friends).performClick();
        final FriendsListActivity list = start(nextStarted(main));
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.firiends_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getExpandableListAdapter().getGroupCount() > 1;
            }
        });
        clickRow(rows, name);
        android.app.Activity detail = start(nextStarted(list));
        detail.findViewById(R.id.add_friend).performClick();
        return start(nextStarted(detail));
    }

    @Test
    public void chatGoesBothWaysAndItsHistoryShowsAfterReopening() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        YdtNetSDK bob = register("13800000002", "Bob");
        befriend(alice, "13800000001", bob, "13800000002");
        final String aliceId = idOf(alice, "13800000001");
        String bobId = idOf(alice, "13800000002");

        final ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        ((EditText) chat.findViewById(R.id.message_edit)).setText("hi Bob");
        chat.findViewById(R.id.btn_send).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(chat).contains("hi Bob");
            }
        });
        // Bob sees it in his history and answers.
        YdtIMSdk.getInstance().init(null, bobId);
        assertEquals("hi Bob", YdtIMSdk.getInstance().getMessageHistory(false, aliceId, Long.MAX_VALUE, 10).get(0).body);
        YdtIMSdk.getInstance().init(null, aliceId);
        YdtIMSdk.sendAs(bobId, 0, aliceId, "hello Alice", 0, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(chat).contains("hello Alice");
            }
        });
        chat.finish();

        // A new session: the conversation is on the tab and opens with its history.
        MainActivity main = openFriendsTab("13800000001");
        final ListView conversations = (ListView) main.findViewById(R.id.message_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return conversations.getAdapter() != null && conversations.getAdapter().getCount() > 1;
            }
        });
        int row = conversations.getHeaderViewsCount();
        conversations.getAdapter().getView(row, null, conversations).performClick();
        ChatActivity reopened = start(nextStarted(main));
        assertEquals(Arrays.asList("hi Bob", "hello Alice"), messages(reopened));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        YdtNetSDK bob = register("13800000002", "Bob");
        befriend(alice, "13800000001", bob, "13800000002");

        ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        chat.findViewById(R.id.btn_send).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertTrue(YdtIMSdk.getInstance().getAllSUCOpenChater().isEmpty());
        assertTrue(messages(chat).isEmpty());
    }
}
