/*
 * Adapter that shows a benefit's properties as name and value rows, reusing row views through a
 * holder kept in each view's tag.
 */
package com.callatra.scala.activity.biz.hotel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callatra.scala.R;

import java.util.List;
import java.util.Map;

/**
 * 消费券属性列表
 */
public class BenefitPropAdapter extends BaseAdapter {

    /**
     * Read on every getView call, so changes to it appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> propList;

    private LayoutInflater inflater;

    public BenefitPropAdapter(Context context, List<Map<String, Object>> propList) {
        this.propList = propList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return propList.size();
    }

    public final class BenefitPropViewHolder {
        public TextView propName;

        public TextView propValue;
    }

    @Override
    public Object getItem(int i) {
        return propList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BenefitPropViewHolder holder;
        // Inflates only when no recycled row is passed in; otherwise the holder found at inflation
        // is taken back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_benefit_prop_list_item, null);
            holder = new BenefitPropViewHolder();
            holder.propName = (TextView) view.findViewById(R.id.benefit_prop_name);
            holder.propValue = (TextView) view.findViewById(R.id.benefit_prop_value);

            view.setTag(holder);
        } else {
            holder = (BenefitPropViewHolder) view.getTag();
        }

        // 装入属性信息
        holder.propName.setText(this.propList.get(i).get("propName").toString());
        // Both values are converted with toString directly, so every map must hold non-null
        // propName and propValue entries.
        holder.propValue.setText(this.propList.get(i).get("propValue").toString());

        return view;
    }
}
