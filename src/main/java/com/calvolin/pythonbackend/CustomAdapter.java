/*
 * Turns the chat message list into ListView rows. Messages marked isSend get the send layout with
 * only their text. Others get the receive layout, which also shows the sender's name. Each
 * position has its own view type, so a view handed back for reuse was built for that same
 * position.
 */
package com.calvolin.pythonbackend;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomAdapter extends BaseAdapter {
    private List<ChatModel> list_chat_models;
    private LayoutInflater layoutInflater;
    private Context context;
    private final String LOGTAG = "UnityTag";

    public CustomAdapter(List<ChatModel> list_chat_models, Context context) {
        this.list_chat_models = list_chat_models;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list_chat_models.size();
    }

    @Override
    public int getViewTypeCount() {
        // One type per position; an empty list falls back to BaseAdapter's count of one, since
        // ListView needs at least one type.
        return getCount()>0?getCount():super.getViewTypeCount();
    }

    @Override
    public Object getItem(int i) {
        return list_chat_models.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own type, so ListView only offers a row back to the position it was
        // built for.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TextView msg_txt, msg_name_txt;
        if (view == null) {
            if (list_chat_models.get(i).isSend) {
                // Sent messages show only the text, since their name is null.
                view = layoutInflater.inflate(R.layout.list_item_message_send, null);
                msg_txt = view.findViewById(R.id.txt_msg);
                msg_txt.setText(list_chat_models.get(i).message);
            }else {
                view = layoutInflater.inflate(R.layout.list_item_message_recv, null);
                msg_txt = view.findViewById(R.id.txt_msg);
                msg_name_txt = view.findViewById(R.id.txt_name);
                Log.i(LOGTAG,"name in adapter-"+ list_chat_models.get(i).name);
                msg_name_txt.setText(list_chat_models.get(i).name);
                msg_txt.setText(list_chat_models.get(i).message);
            }
        }
        // A reused view is returned as it is; it already shows this position's message, because
        // only rows of the same type are passed back.
        return view;
    }
}
