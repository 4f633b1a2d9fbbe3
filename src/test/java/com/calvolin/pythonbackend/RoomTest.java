/*
 * Robolectric tests of getRoomId on an emulated Android 9 device. These tests act as both the
 * game, listening on GAME_PORT, and a remote player connecting to the returned "host:port". They
 * check that bytes pass both ways and that the address refuses connections after closeServer. Held
 * tokens are imitated with ".session" files in the state folder that carry this JVM's pid, and
 * releaseTokens deletes them after each test. The remaining tests cover an agent file without the
 * execute bit and the version check.
 */
package com.calvolin.pythonbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The game port the room is expected to relay to. The test listens there on loopback with a
     * backlog of one.
     */
    private static final int GAME_PORT = 7777;
    /**
     * Read from the environment when the class loads. If the variable is unset, new File(null)
     * throws NullPointerException and no test runs.
     */
    private static final File STATE = new File(System.getenv("NGROK_STATE_DIR"));

    private final BackEndPlugin plugin = BackEndPlugin.getInstance();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        BackEndPlugin.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the folder so that the session files below can be written and listed.
        STATE.mkdirs();
    }

    @After
    public void releaseTokens() {
        // Deletes every session file, including the ones holdTokensExcept wrote. The token test
        // also calls it between its steps.
        for (File session : STATE.listFiles((dir, name) -> name.endsWith(".session")))
            session.delete();
    }

    private String roomId() throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        plugin.getRoomId(new BackEndPlugin.RoomIdCallback() {
            @Override
            public void onRoomIdCallback(String RoomIdStr) {
                result.add(RoomIdStr);
            }
        });
        // Fails the test with a message if no id arrives within 60 seconds.
        String roomId = result.poll(60, TimeUnit.SECONDS);
        assertNotNull("no room id came back", roomId);
        return roomId;
    }

    private Socket connect(String roomId) throws IOException {
        // A room id such as "localhost:4040" splits into host "localhost" and port 4040.
        String[] hostPort = roomId.split(":");
        return new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
    }

    private void closeAndWaitForRefusal(String roomId) throws Exception {
        plugin.closeServer();
        // Tries up to 100 times, 100 ms apart, for about ten seconds in all. An accepted
        // connection is closed at once by try-with-resources, and a ConnectException means the
        // room has stopped listening.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = connect(roomId)) {
                Thread.sleep(100);
            } catch (ConnectException refused) {
                return;
            }
        }
        fail("the room address still accepts connections after closeServer");
    }

    /** Another live agent (this JVM) holds every token but the given lines. */
    private void holdTokensExcept(int... freeLines) throws IOException {
        String pid = String.valueOf(ProcessHandle.current().pid());
        StartServer server = new StartServer();
        for (int line = 0; line < 32; line++) {
            final int current = line;
            if (Arrays.stream(freeLines).noneMatch(free -> free == current))
                Files.writeString(new File(STATE, server.readToken(line) + ".session").toPath(), pid);
        }
    }

    @Test
    public void roomIdRelaysToGamePortUntilClosed() throws Exception {
        // The game socket is opened before the room so the relay has a listener to connect to.
        try (ServerSocket game = new ServerSocket(GAME_PORT, 1, InetAddress.getLoopbackAddress())) {
            String roomId = roomId();
            assertTrue(roomId, roomId.matches("localhost:\\d+"));
            try (Socket player = connect(roomId)) {
                // readNBytes(4) blocks until all four bytes have crossed the relay, first from
                // player to game and then back.
                player.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                try (Socket host = game.accept()) {
                    assertEquals("ping", new String(host.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
                    host.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
                    assertEquals("pong", new String(player.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
                }
            }
            closeAndWaitForRefusal(roomId);
        }
    }

    @Test
    public void tokenHeldByAnotherAgentIsSkippedUntilNoneIsLeft() throws Exception {
        // The room first comes up on line 0, so that its token is the one in use below.
        holdTokensExcept(0);
        closeAndWaitForRefusal(roomId());
        releaseTokens();

        holdTokensExcept(1);
        String roomId = roomId();
        assertTrue(roomId, roomId.matches("localhost:\\d+"));
        closeAndWaitForRefusal(roomId);
        releaseTokens();

        // With no free lines, all 32 tokens are held, and the room id is expected to be "Server
        // Error".
        holdTokensExcept();
        assertEquals("Server Error", roomId());
    }

    @Test
    public void agentThatIsNotExecutableIsPermitted() throws Exception {
        // An empty agent file without the execute bit. The test expects getRoomId to make it
        // executable and still open a room.
        File agent = new File(STATE, "ngrok");
        agent.createNewFile();
        Files.setPosixFilePermissions(agent.toPath(), PosixFilePermissions.fromString("rw-r--r--"));

        String roomId = roomId();
        assertTrue(roomId, roomId.matches("localhost:\\d+"));
        assertTrue(agent.canExecute());
        closeAndWaitForRefusal(roomId);
    }

    @Test
    public void androidTenAndUpReportsVersionErrorAndStartsNothing() throws Exception {
        // Q is API level 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        // The size of lineNos is compared before and after, so the version error is expected to
        // take no line from it.
        int queued = BackEndPlugin.lineNos.size();
        assertEquals("VersionError", roomId());
        assertEquals(queued, BackEndPlugin.lineNos.size());
    }
}
