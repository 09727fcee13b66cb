/*
 * Adapts a list of message maps to list rows, one row per map, in list order. getView inflates a
 * row only when no recycled view is offered and otherwise reuses the ViewHolder stored in the
 * view's tag. It then fills id, merchant, title, content, a reformatted creation time and an
 * unread dot from that position's map. The list is held by reference, so changes to it appear once
 * the owner calls notifyDataSetChanged.
 */
package com.callatra.scala.activity.msg;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatra.scala.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MsgListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> data;

    public MsgListAdapter(Context context,List<Map<String, Object>> items) {
        this.data = items;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The position doubles as the row id, so ids do not stay with a message if the list is
     * reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child view lookups run once per inflated view; recycled views carry their holder in the
        // tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_msg_list_item, null);
            holder = new ViewHolder();
            holder.idText = (TextView) convertView.findViewById(R.id.msg_id);
            holder.merchantNameText = (TextView) convertView.findViewById(R.id.msg_merchantName);
            holder.titleText = (TextView)convertView.findViewById(R.id.msg_title);
            holder.contentText = (TextView)convertView.findViewById(R.id.msg_content);
            holder.timeText = (TextView)convertView.findViewById(R.id.time);
            holder.redDot = (ImageView)convertView.findViewById(R.id.red_pot);
            holder.cardView = (CardView)convertView.findViewById(R.id.cardView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing key appears as the text "null" in its view, since String.valueOf is applied to
        // each value.
        String msgIdStr = String.valueOf(data.get(position).get("id"));
        holder.idText.setText(msgIdStr);
        holder.merchantNameText.setText(String.valueOf(data.get(position).get("merchantName")));

        holder.titleText.setText(String.valueOf(data.get(position).get("msgTitle")));
        holder.contentText.setText(String.valueOf(data.get(position).get("msgContent")));

        // Reparses the server time from the T-separated form with milliseconds into a
        // space-separated form without them; a missing or differently shaped value makes parse
        // throw and leaves the time blank.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Date time = simpleDateFormat.parse(String.valueOf(data.get(position).get("createTime")));
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.timeText.setText(simpleDateFormat.format(time));
        } catch (Exception e) {
            holder.timeText.setText("");
        }

        // unread messages show the red dot
        int status = (Integer) data.get(position).get("status");
        // The cast requires status to be stored as an Integer, and a missing value throws on
        // unboxing. Every status other than 0 hides the dot, so a recycled row never keeps a dot
        // from an earlier message.
        if(status == 0){
            holder.redDot.setVisibility(View.VISIBLE);
        } else {
            holder.redDot.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    public final class ViewHolder {
        public TextView idText;
        public TextView merchantNameText;
        public TextView titleText;
        public TextView contentText;
        public TextView timeText;

        public ImageView redDot;

        public CardView cardView;
    }
}
