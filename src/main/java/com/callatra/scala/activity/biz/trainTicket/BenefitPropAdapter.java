/*
 * Shows name/value pairs as two-text rows, reading the propName and propValue keys of each map in
 * the list; rows are recycled, with their two text views cached in a PropViewHolder tag.
 */
package com.callatra.scala.activity.biz.trainTicket;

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

    private List<Map<String, Object>> props;

    private LayoutInflater inflater;

    public BenefitPropAdapter(Context context, List<Map<String, Object>> props) {
        this.props = props;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return props.size();
    }

    @Override
    public Object getItem(int position) {
        return props.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PropViewHolder holder;
        // Only a fresh row is inflated and searched; a recycled one brings its cached views from
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_benefit_prop_list_item, null);
            holder = new PropViewHolder();
            holder.propName = (TextView) convertView.findViewById(R.id.benefit_prop_name);
            holder.propValue = (TextView) convertView.findViewById(R.id.benefit_prop_value);
            convertView.setTag(holder);
        } else {
            holder = (PropViewHolder) convertView.getTag();
        }
        // Both keys must be present and non-null, since toString on a missing value throws
        // NullPointerException; values of any other type show as their toString text.
        holder.propName.setText(props.get(position).get("propName").toString());
        holder.propValue.setText(props.get(position).get("propValue").toString());
        return convertView;
    }

    public final class PropViewHolder {

        public TextView propName;

        public TextView propValue;
    }
}
