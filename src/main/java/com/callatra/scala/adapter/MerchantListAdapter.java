/*
 * Shows merchants in a ListView with the icon, id, name, minimum fee, address and distance from
 * each map. Rows are reused through a Component holder stored as the view's tag. Fields that may
 * be absent are cleared or replaced with a placeholder, so a recycled row never keeps data from an
 * earlier position.
 */
package com.callatra.scala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.util.ImageLoader;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class MerchantListAdapter extends BaseAdapter {
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;

    public MerchantListAdapter(Context context, List<Map<String, Object>> data) {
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
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.activity_merchant_list_item, null);
            component = new Component();
            component.image = (ImageView)convertView.findViewById(R.id.image);
            component.merchantId = (TextView)convertView.findViewById(R.id.merchant_id);
            component.merchantName = (TextView)convertView.findViewById(R.id.merchant_name);
            component.merchantDistance = (TextView)convertView.findViewById(R.id.merchant_distance);
            component.minFee = (TextView)convertView.findViewById(R.id.min_fee);
            component.addressDetail = (TextView)convertView.findViewById(R.id.address_detail);
            convertView.setTag(component);
        }else {
            component = (Component) convertView.getTag();
        }
        //设置头图
        Object icon = data.get(position).get("icon");
        if (icon != null) {
            ImageLoader.display(icon.toString(), component.image);
        }else {
            component.image.setImageResource(R.drawable.icon_product);
        }
        //设置商家id
        String merchantId = String.valueOf(data.get(position).get("id"));
        component.merchantId.setText(merchantId);
        //设置商家名字
        String merchantName = String.valueOf(data.get(position).get("name"));
        component.merchantName.setText(merchantName);
        //设置商家起送价
        Object minFee = data.get(position).get("minfee");
        if (minFee != null) {
            // Trailing zeros are stripped, so 20.00 shows "20" and 0.50 shows "0.5".
            BigDecimal minFeeDecimal = new BigDecimal(minFee.toString());
            component.minFee.setText(minFeeDecimal.stripTrailingZeros().toPlainString());
        }else {
            component.minFee.setText("");
        }
        //设置商家地址
        String addressDetail = String.valueOf(data.get(position).get("addressdetail"));
        component.addressDetail.setText(addressDetail);
        //设置商家与顾客的距离
        Object merchantDistance = data.get(position).get("distance");
        if (merchantDistance != null) {
            // The "0.0" pattern gives exactly one decimal with the default HALF_EVEN rounding, so
            // 1.26 shows "1.3" and 1.25 shows "1.2". DecimalFormat.format needs a Number here and
            // throws IllegalArgumentException for other types, such as a String.
            DecimalFormat distanceDF = new DecimalFormat("0.0");
            component.merchantDistance.setText(distanceDF.format(merchantDistance));
        }else {
            component.merchantDistance.setText("");
        }


        return convertView;
    }

    public final class Component{
        public ImageView image;
        public TextView merchantId;
        public TextView merchantName;
        public TextView minFee;
        public TextView merchantDistance;
        public TextView addressDetail;
    }
}
