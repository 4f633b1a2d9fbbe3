/*
 * Robolectric tests of the chat overlay that BackEndPlugin adds to a new Activity's content view.
 * setUp gives each test a fresh activity and hands it to the plugin through the static
 * mainActivity field. Each test then calls showChatView and clicks through the UI the way a player
 * would. The chat button is the overlay's first child, and the send button sits beside the message
 * field. What the plugin passes on is checked through the callback's list, and what the panel
 * shows is read back through the list's adapter.
 */
package com.calvolin.pythonbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final BackEndPlugin plugin = BackEndPlugin.getInstance();
    private final List<String> sent = new ArrayList<>();
    /**
     * Records every text the plugin passes on to the game, in order, so a test can compare it with
     * one list.
     */
    private final BackEndPlugin.ChatCallback chatCallback = new BackEndPlugin.ChatCallback() {
        @Override
        public void onChatCallback(String msg) {
            sent.add(msg);
        }
    };
    private ViewGroup content;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the content frame exists
        // before any overlay is added.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plugin call in each test, because the tests read views back through this
        // same field.
        BackEndPlugin.mainActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    private LinearLayout overlay() {
        // The overlay is taken as the last child of the content frame. After closeOnSceneChange
        // the tests expect that frame to hold no children.
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private Button chatButton() {
        // The chat button is the overlay's first child. The tests expect the overlay to hold one
        // child while the panel is closed and two while it is open.
        return (Button) overlay().getChildAt(0);
    }

    private static ListView listView(Activity activity) {
        // The list is found as the first child of the send button's parent rather than by an id.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.btnSend).getParent()).getChildAt(0);
    }

    /** Each row the list shows, as "name: message" for a received row and the message alone for a sent one. */
    static List<String> rows(Activity activity) {
        ListView listView = listView(activity);
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row for each index. A row with no
            // txt_name view is counted as a sent row.
            View row = adapter.getView(i, null, listView);
            TextView name = row.findViewById(R.id.txt_name);
            String msg = ((TextView) row.findViewById(R.id.txt_msg)).getText().toString();
            // For example, msgRecv("Ann", "hi there") reads back as "Ann: hi there", and
            // send("hello") reads back as "hello".
            rows.add(name == null ? msg : name.getText() + ": " + msg);
        }
        return rows;
    }

    /**
     * Types into the message field and then clicks send, the same path a player takes.
     */
    private void send(String text) {
        ((EditText) BackEndPlugin.mainActivity.findViewById(R.id.editText)).setText(text);
        BackEndPlugin.mainActivity.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void tapOpensPanelAndSendPassesTextOn() {
        plugin.showChatView(120, 10, 10, chatCallback);
        assertEquals(1, overlay().getChildCount());

        chatButton().performClick();
        assertEquals(2, overlay().getChildCount());
        send("hello");
        // An empty message is expected to reach neither the callback nor the list, and the field
        // is expected to be empty after each send.
        send("");
        assertEquals(List.of("hello"), sent);
        assertEquals(List.of("hello"), rows(BackEndPlugin.mainActivity));
        assertEquals("", ((EditText) BackEndPlugin.mainActivity.findViewById(R.id.editText)).getText().toString());

        // A second click on the same button is expected to close the panel again.
        chatButton().performClick();
        assertEquals(1, overlay().getChildCount());
    }

    @Test
    public void receivedMessageShowsNameAndMarksButtonUntilOpened() {
        plugin.showChatView(120, 10, 10, chatCallback);
        plugin.msgRecv("Ann", "hi there");
        // Index 1 of getCompoundDrawables is the top drawable. It marks an unread message and is
        // expected to be cleared once the panel opens.
        assertNotNull(chatButton().getCompoundDrawables()[1]);

        chatButton().performClick();
        assertNull(chatButton().getCompoundDrawables()[1]);
        assertEquals(List.of("Ann: hi there"), rows(BackEndPlugin.mainActivity));
    }

    @Test
    public void messageFromGameThreadWaitsForUiThread() throws InterruptedException {
        plugin.showChatView(120, 10, 10, chatCallback);
        chatButton().performClick();
        send("first");
        // msgRecv is called off the main thread. join makes sure the call has returned before the
        // list is laid out and the looper is drained.
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                plugin.msgRecv("Ann", "hi");
            }
        });
        game.start();
        game.join();
        // The UI thread lays the list out before the posted update runs.
        listView(BackEndPlugin.mainActivity).layout(0, 0, 480, 800);

        // Runs every task posted to the main looper. Only after this is the received row expected
        // to appear after "first".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first", "Ann: hi"), rows(BackEndPlugin.mainActivity));
    }

    @Test
    public void sceneAndOrientationChangeKeepRows() {
        plugin.showChatView(120, 10, 10, chatCallback);
        chatButton().performClick();
        send("first");
        plugin.msgRecv("Bob", "second");

        // Closing on a scene change is expected to remove the overlay but keep the rows.
        // orientationChanged then adds the overlay back with the rotated button background.
        plugin.closeOnSceneChange();
        assertEquals(0, content.getChildCount());
        plugin.orientationChanged(120, 10, 10, chatCallback);
        assertEquals(1, content.getChildCount());
        // getCreatedFromResId comes from Robolectric's drawable shadow and names the resource the
        // background was loaded from.
        assertEquals(R.drawable.chat_icon_button_rotated, shadowOf(chatButton().getBackground()).getCreatedFromResId());

        chatButton().performClick();
        assertEquals(List.of("first", "Bob: second"), rows(BackEndPlugin.mainActivity));
    }

    @Test
    public void closeChatViewRemovesOverlay() {
        plugin.showChatView(120, 10, 10, chatCallback);
        plugin.closeChatView();
        assertEquals(0, content.getChildCount());
    }
}
