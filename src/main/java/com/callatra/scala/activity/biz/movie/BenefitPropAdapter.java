/*
 * Shows benefit properties as name/value rows, one row per map in the caller's list. Row views are
 * recycled through a PropViewHolder kept in each row's tag, and each getView call refills both
 * texts from the map at that position.
 */
package com.callatra.scala.activity.biz.movie;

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
 * 商家优惠券属性列表适配器
 */
public class BenefitPropAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> benefitProps;
    public final class PropViewHolder{
        public TextView propName;
        public TextView propValue;
    }
    /**
     * Only the inflater is built from context; the list is kept by reference.
     */
    public BenefitPropAdapter(Context context, List<Map<String, Object>> benefitProps){
        this.benefitProps = benefitProps;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return  benefitProps.size();
    }

    @Override
    public Object getItem(int position) {
        return benefitProps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        PropViewHolder holder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.activity_benefit_prop_list_item, null);
            holder = new PropViewHolder();
            holder.propName = (TextView)convertView.findViewById(R.id.benefit_prop_name);
            holder.propValue = (TextView)convertView.findViewById(R.id.benefit_prop_value);
            convertView.setTag(holder);
        }else{
            holder = (PropViewHolder)convertView.getTag();
        }

        // Every map must hold non-null propName and propValue entries, because toString is called
        // on them directly.
        holder.propName.setText(benefitProps.get(index).get("propName").toString());
        holder.propValue.setText(benefitProps.get(index).get("propValue").toString());
        return convertView;
    }
}
