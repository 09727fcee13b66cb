/*
 * Supplies a ListView with one row per map, showing its "propName" and "propValue" entries side by
 * side. Each row view keeps a Component holder in its tag, so findViewById runs only when a row is
 * first inflated and recycled rows just get new text.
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

public class BenefitPropListAdapter extends BaseAdapter {
    /**
     * The caller's list is stored by reference, not copied, so the count and rows follow whatever
     * that list holds when the ListView asks.
     */
    private List<Map<String, Object>> listForShow;
    private LayoutInflater layoutInflater;

    public BenefitPropListAdapter(Context context, List<Map<String, Object>> list){
        this.listForShow = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return listForShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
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
            convertView = layoutInflater.inflate(R.layout.activity_benefit_prop_list_item, null);
            component = new Component();
            component.benefitPropName = (TextView)convertView.findViewById(R.id.benefit_prop_name);
            component.benefitPropValue = (TextView)convertView.findViewById(R.id.benefit_prop_value);
            convertView.setTag(component);
        }else {
            // A recycled row already carries its holder, and both text views are overwritten below
            // for the new position.
            component = (Component) convertView.getTag();
        }
        //设置属性名
        component.benefitPropName.setText(listForShow.get(position).get("propName").toString());
        //设置属性值
        component.benefitPropValue.setText(listForShow.get(position).get("propValue").toString());
        // Both keys must be present in every map, because toString is called directly on each
        // value.
        return convertView;
    }

    public final class Component{
        public TextView benefitPropName;
        public TextView benefitPropValue;
    }
}
