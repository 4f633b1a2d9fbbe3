/*
 * Builds a chat overlay over the activity's content: a square button that, when tapped, opens a
 * panel with a message list, a text field and a send button. All view work in the constructors and
 * public methods is posted to the UI thread with runOnUiThread. The message list is shared with
 * BackEndPlugin, and each added message is followed by a fresh CustomAdapter on the ListView. The
 * second constructor rebuilds the same views around a list passed in, so a chat survives being
 * closed and reopened.
 */
package com.calvolin.pythonbackend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ChatUi {
    /**
     * Root overlay; holds the button and, while the panel is open, listLayout below it.
     */
    private LinearLayout fabLayout;
    private LinearLayout.LayoutParams btnParams;
    private RelativeLayout.LayoutParams listLP;
    private RelativeLayout.LayoutParams listViewLP;
    private RelativeLayout.LayoutParams editTextLP;
    private RelativeLayout.LayoutParams sendBtnLP;
    /**
     * The larger side of the display, so it is the same in portrait and landscape; it only sizes
     * the input row.
     */
    private int screenHeight;
    private int leftMargine;
    private int topMargine;
    /**
     * Button margins used while the panel is open; only the first constructor assigns them.
     */
    private int openLeftMargine;
    private int openTopMargine;
    private int btnSize;
    /**
     * Shared with BackEndPlugin through currentListData; each add is followed by a new adapter.
     */
    private List<ChatModel> list_chat = new ArrayList<>();
    private Button button;
    private Button sendBtn;
    private RelativeLayout listLayout;
    private EditText edtTxt;
    private ListView listView;
    private LinearLayout.LayoutParams mainlayoutParams ;
    private boolean isOpen = false;
    private Drawable icon;
    /**
     * True while the unread icon is shown on the closed button.
     */
    private boolean msgRecved = false;
    /**
     * Set only by the restoring constructor; selects the rotated button background.
     */
    private boolean inGame = false;
    private Display display;

    public ChatUi(int passedBtnSize, int passedLeftMargine, int passedTopMargine, BackEndPlugin.ChatCallback chatCallback) {
        // The constructor returns before any of this runs, so fields stay unset until the UI
        // thread gets to it.
        BackEndPlugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ADJUST_RESIZE lets the window shrink when the keyboard opens, so the input row
                // at the bottom of the panel stays visible.
                BackEndPlugin.mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                WindowManager wm = (WindowManager) BackEndPlugin.mainActivity.getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Example: a 1080 by 2340 display gives 2340 in either orientation.
                if(size.y > size.x) {
                    screenHeight = size.y;
                } else {
                    screenHeight = size.x;
                }

                topMargine = passedTopMargine;
                openTopMargine = passedTopMargine;
                openLeftMargine = passedLeftMargine;
                leftMargine = passedLeftMargine;
                btnSize = passedBtnSize;

                // Order matters: the params must exist before the views use them, setButton
                // empties fabLayout before adding the button, and setListView empties listLayout,
                // so it must run before the send button and text field are added.
                setLayoutParams();
                setMainLayout();
                setButton();
                setListLayout();
                setListView();
                setSendButton();
                setEditText();

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isOpen){
                            isOpen = false;
                            fabLayout.removeView(listLayout);
                            // Closing removes the panel and shrinks the root back to the button's
                            // size.
                            btnParams.gravity = Gravity.LEFT | Gravity.TOP;
                            btnParams.setMargins(leftMargine, topMargine,0, 0);
                            fabLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            fabLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }else {
                            isOpen = true;
                            // Opening clears the unread icon that onMsgRecv set.
                            if(msgRecved){
                                msgRecved = false;
                                button.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
                            }
                            fabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            fabLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                            btnParams.gravity = Gravity.LEFT | Gravity.TOP;
                            btnParams.setMargins(leftMargine, topMargine,0, 0);
                            fabLayout.addView(listLayout);
                        }
                    }
                });

                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an exactly empty field is skipped; text of only spaces is still
                        // sent.
                        if(!edtTxt.getText().toString().isEmpty()){
                            // A sent message has no name and isSend true, which CustomAdapter uses
                            // to pick the send layout.
                            ChatModel chatModel = new ChatModel(null,edtTxt.getText().toString(),true);
                            list_chat.add(chatModel);
                            chatCallback.onChatCallback(edtTxt.getText().toString());
                            // A new adapter is set rather than the old one being refreshed,
                            // because CustomAdapter's view type count equals its list size, and
                            // ListView reads that count when an adapter is set.
                            CustomAdapter adapter = new CustomAdapter(list_chat, BackEndPlugin.mainActivity);
                            listView.setAdapter(adapter);
                            edtTxt.setText("");
                        }
                    }
                });
            }
        });
    }

    /**
     * Restores a chat: passedChat becomes this object's list, so messages added here also land in
     * the caller's list, and inGame selects the rotated button.
     */
    public ChatUi(int passedBtnSize, int passedLeftMargine, int passedTopMargine, BackEndPlugin.ChatCallback chatCallback, List<ChatModel> passedChat) {
        BackEndPlugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackEndPlugin.mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                WindowManager wm = (WindowManager) BackEndPlugin.mainActivity.getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                if(size.y > size.x) {
                    screenHeight = size.y;
                } else {
                    screenHeight = size.x;
                }

                topMargine = passedTopMargine;
                leftMargine = passedLeftMargine;
                btnSize = passedBtnSize;
                list_chat = passedChat;

                inGame = true;

                setLayoutParams();
                setMainLayout();
                setButton();
                setListLayout();
                setListView();
                setSendButton();
                setEditText();

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isOpen){
                            isOpen = false;
                            fabLayout.removeView(listLayout);
                            btnParams.gravity = Gravity.LEFT | Gravity.TOP;
                            btnParams.setMargins(leftMargine, topMargine,0, 0);
                            fabLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                            fabLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }else {
                            isOpen = true;
                            if(msgRecved){
                                msgRecved = false;
                                button.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null);
                            }
                            fabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            fabLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                            btnParams.gravity = Gravity.LEFT | Gravity.TOP;
                            // The open margins are only assigned by the first constructor; here
                            // they keep their default of zero, so the open button sits at the
                            // top-left corner.
                            btnParams.setMargins(openLeftMargine, openTopMargine,0, 0);
                            fabLayout.addView(listLayout);
                        }
                    }
                });

                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!edtTxt.getText().toString().isEmpty()){
                            ChatModel chatModel = new ChatModel(null,edtTxt.getText().toString(),true);
                            list_chat.add(chatModel);
                            chatCallback.onChatCallback(edtTxt.getText().toString());
                            CustomAdapter adapter = new CustomAdapter(list_chat, BackEndPlugin.mainActivity);
                            listView.setAdapter(adapter);
                            edtTxt.setText("");
                        }
                    }
                });
            }
        });
    }

    private void setLayoutParams() {
        mainlayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // A btnSize square placed by the given margins from the top-left corner.
        btnParams = new LinearLayout.LayoutParams(btnSize,btnSize);
        btnParams.setMargins(leftMargine, topMargine,0, 0);
        btnParams.gravity= Gravity.LEFT | Gravity.TOP;

        listLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        listLP.setMargins(0,10,0, 0);

        listViewLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list starts 200 px below the top of the panel and ends above the text field.
        listViewLP.setMargins(0,200,0, 0);
        // This rule finds its anchor only once setEditText gives the field this id.
        listViewLP.addRule(RelativeLayout.ABOVE,R.id.editText);

        // The send button is a square of the input row's height.
        int inputRowHeight = (int) (screenHeight * 0.075F);
        // Example: with screenHeight 2340 the row is (int) 175.5, or 175 px tall.
        editTextLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,inputRowHeight);
        // alignWithParent makes these rules fall back to the parent's edges when an anchor view is
        // gone.
        editTextLP.alignWithParent = true;
        editTextLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        editTextLP.addRule(RelativeLayout.ALIGN_PARENT_START);
        // With the send button pinned to the end, the field fills the row to the left of the
        // button.
        editTextLP.addRule( RelativeLayout.LEFT_OF, R.id.btnSend);

        sendBtnLP = new RelativeLayout.LayoutParams(inputRowHeight,inputRowHeight);
        sendBtnLP.alignWithParent = true;
        sendBtnLP.setMargins(0,0,0, 0);
        sendBtnLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sendBtnLP.addRule(RelativeLayout.ALIGN_PARENT_END);
    }

    private void setMainLayout(){
        if (fabLayout == null)
            fabLayout = new LinearLayout(BackEndPlugin.mainActivity);
        fabLayout.setOrientation(LinearLayout.VERTICAL);

        // addContentView places the overlay over the content the activity already shows instead of
        // replacing it.
        BackEndPlugin.mainActivity.addContentView(fabLayout, mainlayoutParams);
    }

    private void setButton(){
        if (button == null)
            button = new Button(BackEndPlugin.mainActivity);
        button.setLayoutParams(btnParams);
        // The unread icon is loaded once and reused by onMsgRecv.
        if(icon == null)
            icon = button.getContext().getResources().getDrawable(R.drawable.ic_grade_black_15dp);
        if (inGame)
            button.setBackgroundResource(R.drawable.chat_icon_button_rotated);
        else
            button.setBackgroundResource(R.drawable.chat_icon_button);
        button.setVisibility(View.VISIBLE);

        // The button is fabLayout's first child, so listLayout, added on open, appears below it in
        // the vertical layout.
        fabLayout.removeAllViews();
        fabLayout.addView(button);
    }

    private void setListLayout () {
        if (listLayout == null)
            listLayout = new RelativeLayout(BackEndPlugin.mainActivity);
        listLayout.setLayoutParams(listLP);
        listLayout.setBackgroundResource(R.drawable.chat_background);
    }

    private void setListView() {
        if (listView == null)
            listView = new ListView(BackEndPlugin.mainActivity);
        listView.setLayoutParams(listViewLP);
        // Stacking from the bottom and always-scroll mode keep the newest message in view as
        // adapters are replaced.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setDividerHeight(0);
        CustomAdapter adapter = new CustomAdapter(list_chat, BackEndPlugin.mainActivity);
        listView.setAdapter(adapter);

        // This clearing is why setListView runs before the text field and send button are added.
        listLayout.removeAllViews();
        listLayout.addView(listView);
    }

    private void setEditText(){
        if (edtTxt == null)
            edtTxt = new EditText(BackEndPlugin.mainActivity);
        edtTxt.setLayoutParams(editTextLP);
        edtTxt.setTextSize(15);
        edtTxt.setPadding(20,5, 5, 5);
        edtTxt.setTextColor(Color.WHITE);
        edtTxt.setBackgroundResource(R.drawable.edit_txt_boader);
        // The ids let the RelativeLayout rules in setLayoutParams find these views.
        edtTxt.setId(R.id.editText);
        listLayout.addView(edtTxt);
    }

    private void setSendButton(){
        if (sendBtn == null)
            sendBtn = new Button(BackEndPlugin.mainActivity);
        sendBtn.setBackgroundResource(R.drawable.send_icon);
        sendBtn.setLayoutParams(sendBtnLP);
        sendBtn.setId(R.id.btnSend);
        listLayout.addView(sendBtn);
    }

    /**
     * The list is changed and the adapter is swapped on the UI thread. When the panel is closed, an
     * icon above the button marks unread messages.
     */
    public void onMsgRecv(String name, String msg){
        // The model is built on the calling thread; only the list change and view updates run on
        // the UI thread.
        ChatModel chatModel = new ChatModel(name,msg,false);
        BackEndPlugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list_chat.add(chatModel);
                CustomAdapter adapter = new CustomAdapter(list_chat, BackEndPlugin.mainActivity);
                listView.setAdapter(adapter);
                // While the panel is open no marker is shown; when closed, the icon goes above the
                // button until it is next opened.
                if(!isOpen){
                    button.setCompoundDrawablesWithIntrinsicBounds(null,icon, null, null);
                    msgRecved = true;
                }
            }
        });
    }

    public List<ChatModel> currentListData() {
        // Returns the live list, not a copy; closeChatView later drops this field but not the list
        // itself.
        return list_chat;
    }

    public void closeChatView(){
        BackEndPlugin.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the first run fabLayout is null, so later calls do nothing.
                if(fabLayout != null) {
                    fabLayout.removeAllViews();
                    fabLayout.setVisibility(View.GONE);
                    ((ViewGroup) fabLayout.getParent()).removeView(fabLayout);
                    fabLayout = null;
                    list_chat = null;
                    listLayout = null;
                    listView = null;
                    edtTxt = null;
                    button = null;
                    sendBtn = null;
                    isOpen = false;
                    mainlayoutParams = null;
                    btnParams = null;
                    listLP = null;
                    listViewLP = null;
                    editTextLP = null;
                    sendBtnLP = null;
                }
            }
        });
    }
}
