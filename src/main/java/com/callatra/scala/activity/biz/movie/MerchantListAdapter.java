/*
 * Shows merchants as list rows, one row per map in the caller's list, with row views recycled
 * through a MerchantViewHolder kept in each row's tag. Each getView call fills the icon, id, name,
 * minimum fee and address from the map at that position. It then formats the distance either in
 * metres or in kilometres with a matching unit label.
 */
package com.callatra.scala.activity.biz.movie;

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
import java.util.List;
import java.util.Map;

/**
 * 商家信息列表适配器
 */
public class MerchantListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> merchants;
    public final class MerchantViewHolder{
        public ImageView image;
        public TextView merchantId;
        public TextView merchantName;
        public TextView distance;
        public TextView distanceUnit;
        public TextView minFee;
        public TextView addressDetail;
    }
    public MerchantListAdapter(Context context, List<Map<String, Object>> merchants){
        this.merchants = merchants;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return  merchants.size();
    }

    @Override
    public Object getItem(int position) {
        return merchants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        MerchantViewHolder holder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.activity_merchant_list_item, null);
            holder = new MerchantViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.image);
            holder.merchantId = (TextView)convertView.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView)convertView.findViewById(R.id.merchant_name);
            holder.distance = (TextView)convertView.findViewById(R.id.merchant_distance);
            holder.distanceUnit = (TextView)convertView.findViewById(R.id.merchant_distance_symbol);
            holder.minFee = (TextView)convertView.findViewById(R.id.min_fee);
            holder.addressDetail = (TextView)convertView.findViewById(R.id.address_detail);
            convertView.setTag(holder);
        }else{
            holder = (MerchantViewHolder)convertView.getTag();
        }

        // The placeholder in the else branch replaces an icon left on a recycled row by an earlier
        // merchant.
        Object iconObj = merchants.get(index).get("icon");
        if (iconObj != null) {
            ImageLoader.display(iconObj.toString(), holder.image);
        } else {
            holder.image.setImageResource(R.drawable.icon_product);
        }
        holder.merchantId.setText(String.valueOf(merchants.get(index).get("id")));
        holder.merchantName.setText(String.valueOf(merchants.get(index).get("name")));
        Object minFeeObj = merchants.get(index).get("minFee");
        // Example: minFee "15.00" shows as "15". A missing fee clears the field so a recycled row
        // does not keep the old value.
        if (minFeeObj != null) {
            BigDecimal minFee = new BigDecimal(minFeeObj.toString());
            holder.minFee.setText(minFee.stripTrailingZeros().toPlainString());
        } else {
            holder.minFee.setText("");
        }
        holder.addressDetail.setText(String.valueOf(merchants.get(index).get("addressDetail")));
        // A distance entry is required; a missing one fails at toString, and text that is not a
        // number makes parseDouble throw.
        double distance = Double.parseDouble(merchants.get(index).get("distance").toString());
        // Example: 850 shows "850" 米 and 1234.5 shows "1.2" 公里. %.0f rounds, so 999.6 shows "1000"
        // 米. String.format uses the default locale, so the decimal separator can be a comma.
        if (distance < 1000) {
            holder.distance.setText(String.format("%.0f", distance));
            holder.distanceUnit.setText("米");
        } else {
            holder.distance.setText(String.format("%.1f", distance/1000));
            holder.distanceUnit.setText("公里");
        }
        return convertView;
    }
}
