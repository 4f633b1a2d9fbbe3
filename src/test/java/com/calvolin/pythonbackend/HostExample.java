/*
 * Runs one session on an emulated Android 9 device and prints what it sees instead of asserting.
 * It asks for a room id, opens the chat and sends a line, then receives one. It then closes the
 * overlay for a scene change, brings it back through orientationChanged, prints the rows that
 * survived, and finally closes the chat and the room.
 */
package com.calvolin.pythonbackend;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Unity game's part on an Android 9 phone: hosts a room, chats, survives a scene change,
 * then closes the chat and the room. Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void play() throws Exception {
        // SDK_INT is forced to 28 by reflection. RoomTest expects Q and above to yield
        // "VersionError" instead of a room.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackEndPlugin.mainActivity = activity;
        BackEndPlugin plugin = BackEndPlugin.getInstance();

        // The queue carries the room id from the callback to the test thread. poll gives null
        // after 60 seconds with no id, which prints as "Room id: null".
        BlockingQueue<String> roomId = new LinkedBlockingQueue<>();
        plugin.getRoomId(new BackEndPlugin.RoomIdCallback() {
            @Override
            public void onRoomIdCallback(String RoomIdStr) {
                roomId.add(RoomIdStr);
            }
        });
        System.out.println("Room id: " + roomId.poll(60, TimeUnit.SECONDS));

        BackEndPlugin.ChatCallback chatCallback = new BackEndPlugin.ChatCallback() {
            @Override
            public void onChatCallback(String msg) {
                System.out.println("Game sends: " + msg);
            }
        };
        // Before any click, the overlay is the content frame's only child, so getChildAt(0) on the
        // next line reaches the chat button.
        plugin.showChatView(120, 10, 10, chatCallback);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).performClick();
        ((EditText) activity.findViewById(R.id.editText)).setText("Anyone up for a match?");
        activity.findViewById(R.id.btnSend).performClick();
        plugin.msgRecv("Player2", "Joining now");

        plugin.closeOnSceneChange();
        // Adds the overlay back after the scene change, so the click that follows opens the panel
        // again.
        plugin.orientationChanged(120, 10, 10, chatCallback);
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).performClick();
        // Reuses the row reader from ChatTest, so a received row prints as "Player2: Joining now".
        for (String row : ChatTest.rows(activity))
            System.out.println("Chat row: " + row);

        plugin.closeChatView();
        plugin.closeServer();
    }
}
