/*
 * Shows a list of name/value rows, one for each map in the supplied list. getView inflates the row
 * layout only when no recycled view is passed in. It caches the two text views in a PropViewHolder
 * stored as the view's tag, then fills them from the map's propName and propValue entries.
 */
package com.callatra.scala.activity.biz.food;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callatra.scala.R;

import java.util.List;
import java.util.Map;

public class BenefitPropAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The list is stored by reference and read on every call, so changes made to it show once the
     * list widget is told the data changed.
     */
    private List<Map<String,Object>> items;

    /**
     * 定义控件集合类
     */
    public final class PropViewHolder{
        public TextView propName;
        public TextView propValue;
    }

    public BenefitPropAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        PropViewHolder propViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_benefit_prop_list_item, null);
            propViewHolder = new PropViewHolder();
            propViewHolder.propName = (TextView) convertView.findViewById(R.id.benefit_prop_name);
            propViewHolder.propValue = (TextView) convertView.findViewById(R.id.benefit_prop_value);

            convertView.setTag(propViewHolder);
        } else {
            propViewHolder = (PropViewHolder) convertView.getTag();
        }
        // Both keys must be present with non-null values in every map, because calling toString on
        // a missing entry throws NullPointerException.
        propViewHolder.propName.setText(items.get(i).get("propName").toString());
        propViewHolder.propValue.setText(items.get(i).get("propValue").toString());

        return convertView;
    }
}
