/*
 * Shows messages in a ListView, writing each map's "id", "merchantName" and "msgContent" into a
 * row. Rows are recycled through a Component holder kept in the view's tag.
 */
package com.callatra.scala.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callatra.scala.R;

import java.util.List;
import java.util.Map;

public class MsgListAdapter extends BaseAdapter {
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;

    public MsgListAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = null;
        // findViewById runs only for newly inflated rows, and recycled rows take their holder from
        // the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_msg_list_item, null);
            component = new Component();
            component.msgId = (TextView) convertView.findViewById(R.id.msg_id);
            component.msgMerchantName = (TextView) convertView.findViewById(R.id.msg_merchantName);
            component.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
            component.cardView = (CardView) convertView.findViewById(R.id.cardView);
            convertView.setTag(component);
        } else {
            component = (Component) convertView.getTag();
        }
        // String.valueOf shows a missing key as the text "null" rather than failing.
        String msgId = String.valueOf(data.get(position).get("id"));
        component.msgId.setText(msgId);

        String msgMerchantName = String.valueOf(data.get(position).get("merchantName"));
        component.msgMerchantName.setText(msgMerchantName);

        String msgContent = String.valueOf(data.get(position).get("msgContent"));
        component.msgContent.setText(msgContent);


        return convertView;
    }

    public final class Component {
        public TextView msgId;
        public TextView msgMerchantName;
        public TextView msgContent;
        public TextView msgTitle;
        public CardView cardView;
    }
}
