/*
 * Feeds suggestion rows to an AdapterView and shows each row's text with the first occurrence of
 * the typed keyword marked red through HTML markup. Row views are recycled through a
 * SuggestViewHolder kept in the view's tag, and getView rebuilds the markup on every bind.
 */
package com.callatra.scala.activity.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callatra.scala.R;

import java.util.List;
import java.util.Map;

public class KeywordAdapter extends BaseAdapter{
    private List<Map<String, Object>> data;
    private LayoutInflater inflater;
    private String keyword;

    public KeywordAdapter(Context context, List<Map<String, Object>> data, String keyword) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        return this.data.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestViewHolder holder = null;

        // A new row inflates the layout and caches its TextView in the tag; a recycled row reuses
        // that holder, so findViewById runs once per view rather than once per bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_keyword_list_item, null);
            holder = new SuggestViewHolder();
            holder.suggestText = (TextView) convertView.findViewById(R.id.suggest_item);

            convertView.setTag(holder);
        } else {
            holder = (SuggestViewHolder)convertView.getTag();
        }

        // Highlight the keyword inside the suggestion in red
        StringBuffer suggestHtml = new StringBuffer();
        // The row text is String.valueOf of the row's map. For "coffee shop" with keyword "shop",
        // pos is 7, the prefix is "coffee ", "shop" is wrapped in the red markup and the tail from
        // index 11 is empty.
        String suggest = String.valueOf(data.get(position));
        int pos = suggest.indexOf(keyword);
        // A suggestion without the typed text (e.g. the keyword ends in a space) is shown plain.
        if (pos < 0) {
            holder.suggestText.setText(suggest);
            return convertView;
        }
        if (pos != 0) {
            suggestHtml.append(suggest.substring(0, suggest.indexOf(keyword)));
        }

        // Only the first match is marked; any later occurrence stays in the plain tail.
        suggestHtml.append("<span><font color=\"#ff0000\">")
                .append(keyword).append("</span>")
                .append(suggest.substring(pos+keyword.length()));

        holder.suggestText.setText(Html.fromHtml(suggestHtml.toString(), 0));

        return convertView;
    }

    public final class SuggestViewHolder {
        public TextView suggestText;

    }
}
