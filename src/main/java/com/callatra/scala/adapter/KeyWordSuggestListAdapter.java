/*
 * Shows keyword suggestions in a ListView, one text row per list entry. A Component holder kept in
 * each row's tag avoids repeated view lookups when rows are reused.
 */
package com.callatra.scala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callatra.scala.R;

import java.util.List;
import java.util.Map;

public class KeyWordSuggestListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * The caller's list is stored by reference, so it must be changed and the adapter notified
     * together.
     */
    private List<Map<String, Object>> listForShow;
    public KeyWordSuggestListAdapter(Context context, List<Map<String, Object>> listForShow){
        this.listForShow = listForShow;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return listForShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return listForShow.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = null;
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.activity_keyword_list_item, null);
            component = new Component();
            component.suggestItem = (TextView)convertView.findViewById(R.id.suggest_item);
            convertView.setTag(component);
        }else {
            component = (Component) convertView.getTag();
        }
        // The whole map is turned into text with String.valueOf, so the row shows the map's
        // toString form, such as {word=pizza}, rather than a single field.
        String suggest = String.valueOf(listForShow.get(position));
        component.suggestItem.setText(suggest);
        return convertView;
    }

    public final class Component{
        public TextView suggestItem;
    }
}
