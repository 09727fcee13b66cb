/*
 * Shows merchants as list rows built from maps, each with a picture, id, name, minimum fee,
 * address and distance. getView inflates a row only when no recycled view is given; otherwise it
 * reuses the MerchantViewHolder kept in the view's tag. It then rewrites every field for the
 * current position. Distance is shown with the 米 (metre) label below 1000 and with the 公里
 * (kilometre) label from 1000 on.
 */
package com.callatra.scala.activity.biz.food;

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

public class MerchantListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String,Object>> items;

    /**
     * 定义控件集合类
     */
    public final class MerchantViewHolder{
        public ImageView icon;
        public TextView merchantId;
        public TextView merchantName;
        public TextView distance;
        public TextView distanceSymbol;
        public TextView minFee;
        public TextView addressDetail;
    }

    public MerchantListAdapter(Context context, List<Map<String, Object>> items) {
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
        MerchantViewHolder merchantViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_merchant_list_item, null);
            merchantViewHolder = new MerchantViewHolder();
            merchantViewHolder.icon = (ImageView)convertView.findViewById(R.id.image);
            merchantViewHolder.merchantId = (TextView)convertView.findViewById(R.id.merchant_id);
            merchantViewHolder.merchantName = (TextView)convertView.findViewById(R.id.merchant_name);
            merchantViewHolder.distance = (TextView)convertView.findViewById(R.id.merchant_distance);
            merchantViewHolder.distanceSymbol = (TextView)convertView.findViewById(R.id.merchant_distance_symbol);
            merchantViewHolder.minFee = (TextView)convertView.findViewById(R.id.min_fee);
            merchantViewHolder.addressDetail = (TextView)convertView.findViewById(R.id.address_detail);

            convertView.setTag(merchantViewHolder);
        } else {
            merchantViewHolder = (MerchantViewHolder)convertView.getTag();
        }

        // Without an icon, nothing is loaded and the image view shows the default picture.
        Object icon = items.get(i).get("icon");
        if (icon != null) {
            ImageLoader.display(icon.toString(), merchantViewHolder.icon);
        } else {
            merchantViewHolder.icon.setImageResource(R.drawable.icon_product);
        }

        // A missing id or name shows as the text "null" because of String.valueOf. The address on
        // the later line behaves the same way.
        merchantViewHolder.merchantId.setText(String.valueOf(items.get(i).get("id")));
        merchantViewHolder.merchantName.setText(String.valueOf(items.get(i).get("name")));

        Object minFee = items.get(i).get("minFee");
        // A fee such as 15.00 shows as 15, and 2.50 shows as 2.5. With no fee the field is
        // emptied, so a recycled row does not show the previous merchant's fee.
        if (minFee != null) {
            BigDecimal minFeeDecimal = new BigDecimal(minFee.toString());
            merchantViewHolder.minFee.setText(minFeeDecimal.stripTrailingZeros().toPlainString());
        } else {
            merchantViewHolder.minFee.setText("");
        }

        merchantViewHolder.addressDetail.setText(String.valueOf(items.get(i).get("addressDetail")));

        // The distance entry is required: a missing key throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        double distance = Double.parseDouble(items.get(i).get("distance").toString());
        // Below 1000 the value is rounded to a whole number with the 米 label, so 850.4 shows as
        // 850. Otherwise it is divided by 1000 and shown with one decimal and the 公里 label, so
        // 2360 shows as 2.4.
        if (distance < 1000) {
            merchantViewHolder.distance.setText(String.format("%.0f", distance));
            merchantViewHolder.distanceSymbol.setText("米");
        } else {
            merchantViewHolder.distance.setText(String.format("%.1f", distance / 1000));
            merchantViewHolder.distanceSymbol.setText("公里");
        }

        return convertView;
    }
}
