/*
 * Serves as the host's single entry point for running a local server and showing a chat overlay.
 * getRoomId fills a shuffled queue and starts the server on a new thread. Status strings then come
 * back through the static serverCallBack. Its ServerClass either restarts the server in some way
 * or passes a result to the stored RoomIdCallback. The chat calls forward to one ChatUi at a time,
 * and the message list is carried from one ChatUi to the next across scene and orientation
 * changes. mainActivity must be set before any chat call.
 */
package com.calvolin.pythonbackend;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BackEndPlugin {

    public static BackEndPlugin getInstance(){
        return instance;
    }
    /**
     * Created during class initialization; its constructor assigns serverCallBack, which has no
     * initializer of its own, so that value stays in place.
     */
    private static final BackEndPlugin instance = new BackEndPlugin();
    public static Activity mainActivity;
    private BackEndPlugin(){ serverCallBack = new ServerClass();}
    private final String LOGTAG = "UnityTag";
    private RoomIdCallback roomIdCallback;
    /**
     * Holds the messages between closeOnSceneChange and orientationChanged; the restored ChatUi
     * keeps using this same list object.
     */
    private List<ChatModel> chat_list = new ArrayList<>();
    private ChatUi chatUi;

    //region RoomId Management
    public interface RoomIdCallback{
        void onRoomIdCallback(String RoomIdStr);
    }

    private static String roomId;
    public static Queue<Integer> lineNos = new LinkedList<>();

    /**
     * From Android 10 (Q) up, this reports "VersionError" and starts nothing. Otherwise it queues
     * 0..31 in random order, in place of any left from an earlier call, and starts the server on a
     * background thread.
     */
    public void getRoomId(RoomIdCallback roomIdCallback){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            roomIdCallback.onRoomIdCallback("VersionError");
        }
        else {
            lineNos.clear();
            for (int i = 0; i < 32; i++) {
                lineNos.add(i);
            }
            // The cast works because lineNos is a LinkedList, which also implements List.
            Collections.shuffle((List<?>) lineNos);
            // Kept in a field so that ServerClass can report the outcome later, from whatever
            // thread calls it.
            this.roomIdCallback = roomIdCallback;
            ServerRunnable sr = new ServerRunnable();
            Thread t = new Thread(sr);
            t.start();
        }
    }

    class ServerRunnable implements Runnable {
        StartServer server;
        @Override
        public void run() {
            server = new StartServer();
            server.startServer();
        }
    }

    public interface ServerCallBack{
        void onServerCallBack(String roomId);
    }
//endregion

    // Reacts to the status codes reported by the server; anything else carries the room id
    class ServerClass implements ServerCallBack{

        StartServer server;
        @Override
        public void onServerCallBack(String result) {
            if (result.equals("1")){
                server = new StartServer();
                server.startServer();
            }
            else if (result.equals("0")) {
                roomIdCallback.onRoomIdCallback("HotsPot");
            }
            else if (result.equals("2")) {
                server = new StartServer();
                server.permit();
                server.startServer();
            }
            else if (result.equals("3")) {
                server = new StartServer();
                server.configure();
                server.stopServer();
                server.startServer();
            }
            else if (result.equals("4")) {
                roomIdCallback.onRoomIdCallback("Server Error");
            }
            else {
                // Any other string is taken to carry a six-character prefix, which is dropped; a
                // result shorter than six characters makes substring throw.
                roomIdCallback.onRoomIdCallback(result.substring(6));
            }
        }
    }
    public static ServerCallBack serverCallBack;

    public void showChatView(int btnSize, int leftMargine, int topMargine, ChatCallback chatCallback) {
        chatUi = new ChatUi(btnSize,leftMargine, topMargine, chatCallback);
    }

    public void msgRecv(String name, String msg) {
        // Needs a live ChatUi: after closeOnSceneChange and before orientationChanged, chatUi is
        // null and this throws.
        chatUi.onMsgRecv(name,msg);
    }

    //region Chat Management
    public interface ChatCallback{
        void onChatCallback(String msg);
    }

    public void closeOnSceneChange() {
        // The reference is taken first; ChatUi clears its own field later on the UI thread, but
        // the list object itself is kept here.
        chat_list = chatUi.currentListData();
        chatUi.closeChatView();
        chatUi = null;
    }

    public void orientationChanged(int btnSize, int leftMargine, int topMargine, ChatCallback chatCallback) {
        chatUi = new ChatUi(btnSize,leftMargine, topMargine, chatCallback,chat_list);
    }

    public void closeChatView(){
        chatUi.closeChatView();
    }
    //endregion

    public void closeServer() {
            // Stopping runs on a new thread, so the caller returns before the server has stopped.
            CloseRunnable cr = new CloseRunnable();
            Thread t = new Thread(cr);
            t.start();
    }

    class CloseRunnable implements Runnable{
        @Override
        public void run() {
          new StartServer().stopServer();
        }
    }

    public interface BrowserCallback {
        void onBrowseComplete(int status, String ssid, String password, String token, String name);
    }
}
