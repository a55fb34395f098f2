/*
 * Exercises the chat screen under Robolectric by driving the app's activities through view clicks
 * and touches, then checking the rendered message list or what the YdtIMSdk singleton holds.
 * messages reads the text shown in each message row, and openChatWithFriend walks from the main
 * screen through the friends list and a friend's detail screen into a started ChatActivity; the
 * tests build on both. YdtIMSdk is shared state: re-initialising it with another user's id changes
 * whose side is read, so the two-way test switches back to Alice before going on. Results that
 * arrive asynchronously are awaited with waitUntil conditions rather than asserted at once.
 */
package com.belsalin.hbydt.friends;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.hbydt.R;
import com.belsalin.hbydt.activity.MainActivity;
import com.belsalin.hbydt.activity.friends.ChatActivity;
import com.belsalin.hbydt.activity.friends.FriendsListActivity;
import com.belsalin.hbydt.manager.communication.Communication;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.talnorix.ydtimsdk.YdtIMSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends FriendsTestBase {
    /**
     * Builds each row view straight from the adapter with no recycled view, so the result follows
     * adapter order and does not depend on which rows are laid out on screen; a row without a
     * msg_reply_content TextView makes this throw.
     */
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
        // The friends list is the activity the click launched; its groups load asynchronously, so
        // the test waits for more than one group before looking for the friend's row.
        final FriendsListActivity list = start(nextStarted(main));
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.firiends_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getExpandableListAdapter().getGroupCount() > 1;
            }
        });
        clickRow(rows, name);
        // Clicking the friend's row opens a detail screen, and on it the add_friend button
        // launches the chat, which is started and returned as a ChatActivity.
        android.app.Activity detail = start(nextStarted(list));
        detail.findViewById(R.id.add_friend).performClick();
        return start(nextStarted(detail));
    }

    /** A touch on the chat screen at these window coordinates. */
    static void touch(ChatActivity chat, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now and meta state is 0; dispatching through the activity
        // lets the window's views hit-test the coordinates, as a real finger would.
        chat.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void chatGoesBothWaysAndItsHistoryShowsAfterReopening() throws Exception {
        YdtNetSDK alice = aliceBefriendsBob();
        final String aliceId = idOf(alice, "13800000001");
        String bobId = idOf(alice, "13800000002");

        final ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        ((EditText) chat.findViewById(R.id.message_edit)).setText("hi Bob");
        // The send button posts the typed text; the wait below passes only once that text is
        // rendered as a message row.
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
        // Switch back to Alice before Bob's reply is injected with sendAs, so the still-open chat
        // receives it as her incoming message.
        YdtIMSdk.getInstance().init(null, aliceId);
        YdtIMSdk.sendAs(bobId, 0, aliceId, "hello Alice", 0, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(chat).contains("hello Alice");
            }
        });
        // Finishing the chat makes the later reopening build a fresh ChatActivity that must load
        // the history itself.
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
        // The adapter counts header views too, so the first conversation row sits at the index
        // equal to the header count.
        int row = conversations.getHeaderViewsCount();
        conversations.getAdapter().getView(row, null, conversations).performClick();
        ChatActivity reopened = start(nextStarted(main));
        // History is shown oldest first: Alice's message, then Bob's reply.
        assertEquals(Arrays.asList("hi Bob", "hello Alice"), messages(reopened));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        aliceBefriendsBob();

        ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        // The message field is left empty, so pressing send should be rejected; the toast is taken
        // as the sign that the click has been handled.
        chat.findViewById(R.id.btn_send).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // Nothing reached the SDK: no open chat was recorded and no row was added.
        assertTrue(YdtIMSdk.getInstance().getAllSUCOpenChater().isEmpty());
        assertTrue(messages(chat).isEmpty());
    }

    @Test
    public void voiceButtonStillRecordsAfterAPressCancelledBySlidingUp() throws Exception {
        aliceBefriendsBob();

        ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        // Switches the input to voice mode; idling the main looper runs the posted layout work so
        // the voice button gets a real position.
        chat.findViewById(R.id.edit_type).performClick();
        Shadows.shadowOf(chat.getMainLooper()).idle();
        View button = chat.findViewById(R.id.voice_input);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // A zero top would mean the button was never laid out, and the touches below would miss
        // it.
        assertTrue(at[1] > 0);
        // Touches aim at the button's centre in window coordinates, as dispatchTouchEvent expects.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        View popup = chat.findViewById(R.id.rcChat_popup);
        // Alice presses the voice button, slides her finger above it and lets go: the recording is dropped
        touch(chat, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The finger moves 50 pixels above the button's top edge and is lifted there, which
        // cancels the recording and must hide the popup.
        touch(chat, MotionEvent.ACTION_MOVE, x, at[1] - 50);
        touch(chat, MotionEvent.ACTION_UP, x, at[1] - 50);
        assertEquals(View.GONE, popup.getVisibility());
        // she presses it again to record
        touch(chat, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    @Test
    public void scrollingToTheTopShowsOlderHistory() throws Exception {
        YdtNetSDK alice = aliceBefriendsBob();
        String aliceId = idOf(alice, "13800000001");
        String bobId = idOf(alice, "13800000002");
        // Bob sends m1 to m30 before Alice opens the chat, so the chat starts with history already
        // waiting.
        for (int i = 1; i <= 30; i++) {
            YdtIMSdk.sendAs(bobId, 0, aliceId, "m" + i, 0, 0);
        }

        ChatActivity chat = openChatWithFriend(openFriendsTab("13800000001"), "Bob");
        // Alice scrolls up to the top of the chat, which loads the older messages ten at a time
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        // Each jump to row 0 asks for an older page, and idling the looper lets that load finish
        // before the next jump; with 30 messages loaded ten at a time, three rounds reach the
        // oldest.
        for (int i = 0; i < 3; i++) {
            list.setSelection(0);
            Shadows.shadowOf(chat.getMainLooper()).idle();
        }
        List<String> shown = messages(chat);
        // The oldest message is first and every one of the 30 is present, so no page was skipped
        // or repeated.
        assertEquals("m1", shown.get(0));
        assertEquals(30, shown.size());
    }

    // Bob, not among Alice's friends in the app, tells her his shared devices changed while her app is open
    @Test
    public void deviceChangeNoticeFromUnknownFriendIsStillDelivered() throws Exception {
        YdtNetSDK alice = register("13800000001", "Alice");
        String aliceId = idOf(alice, "13800000001");
        String bobId = idOf(register("13800000002", "Bob"), "13800000002");
        // Collects every local broadcast of either action so the test can see both the login
        // signal and the later chat message.
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Communication.ACTION_CIRCLE_CHANGED);
        filter.addAction(Communication.ACTION_CHAT_MESSAGE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        openFriendsTab("13800000001");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !got.isEmpty(); // the chat client is logged in
            }
        });
        // Bob, who is not Alice's friend, sends a message with a non-zero fourth argument, unlike
        // the plain chat messages in the other tests.
        YdtIMSdk.sendAs(bobId, 0, aliceId, "0x102", 11, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the newest broadcast is a chat message, since circle-change
                // broadcasts may come first.
                return Communication.ACTION_CHAT_MESSAGE.equals(got.get(got.size() - 1).getAction());
            }
        });
        // The delivered broadcast names Bob as the sender even though he is not in Alice's friends
        // list.
        assertEquals(bobId, got.get(got.size() - 1).getStringExtra(Communication.MESSAGE_FROM_ID));
    }
}
