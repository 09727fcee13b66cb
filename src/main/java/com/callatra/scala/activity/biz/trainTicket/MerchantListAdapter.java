/*
 * Binds a list of merchant maps to recycled rows showing icon, id, name, minimum fee, address and
 * distance. getView inflates a row only when none is offered, keeps its views in a
 * MerchantViewHolder tag, then overwrites every field, so nothing from the row's earlier merchant
 * remains. The distance is shown in metres or kilometres depending on its size.
 */
package com.callatra.scala.activity.biz.trainTicket;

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

    private List<Map<String, Object>> merchants;

    private LayoutInflater inflater;

    public MerchantListAdapter(Context context, List<Map<String, Object>> merchants) {
        this.merchants = merchants;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return merchants.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        MerchantViewHolder holder;
        // Lookups happen once per inflated row; later binds read the holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_merchant_list_item, null);
            holder = new MerchantViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.merchantId = (TextView) convertView.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView) convertView.findViewById(R.id.merchant_name);
            holder.distance = (TextView) convertView.findViewById(R.id.merchant_distance);
            holder.distanceUnit = (TextView) convertView.findViewById(R.id.merchant_distance_symbol);
            holder.minFee = (TextView) convertView.findViewById(R.id.min_fee);
            holder.addressDetail = (TextView) convertView.findViewById(R.id.address_detail);
            convertView.setTag(holder);
        } else {
            holder = (MerchantViewHolder) convertView.getTag();
        }
        Object iconObj = merchants.get(position).get("icon");
        // Without an icon the image view shows the default picture.
        if (iconObj != null) {
            ImageLoader.display(iconObj.toString(), holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.icon_product);
        }
        // String.valueOf shows a missing id, name or address as the text "null" rather than
        // failing.
        holder.merchantId.setText(String.valueOf(merchants.get(position).get("id")));
        holder.merchantName.setText(String.valueOf(merchants.get(position).get("name")));
        Object minFeeObj = merchants.get(position).get("minFee");
        // Without minFee the view is emptied.
        if (minFeeObj != null) {
            // minFee is parsed from its string form; "12.50" shows as 12.5 and "30.00" as 30,
            // while non-numeric text throws NumberFormatException.
            BigDecimal minFee = new BigDecimal(minFeeObj.toString());
            holder.minFee.setText(minFee.stripTrailingZeros().toPlainString());
        } else {
            holder.minFee.setText("");
        }
        holder.addressDetail.setText(String.valueOf(merchants.get(position).get("addressDetail")));
        // Distance is in metres; shown in kilometres from 1000 upwards
        double distance = Double.parseDouble(merchants.get(position).get("distance").toString());
        // distance must be present and numeric, or the line above throws NullPointerException or
        // NumberFormatException. Example: 850 shows "850" with the metre unit; 1234 shows "1.2"
        // with the kilometre unit, rounded to one decimal.
        if (distance < 1000) {
            holder.distance.setText(String.format("%.0f", distance));
            holder.distanceUnit.setText("米");
        } else {
            holder.distance.setText(String.format("%.1f", distance / 1000));
            holder.distanceUnit.setText("公里");
        }
        return convertView;
    }

    /**
     * Holds one row's child views, stored as the row tag so recycled rows skip findViewById.
     */
    public final class MerchantViewHolder {

        public ImageView icon;

        public TextView merchantId;

        public TextView merchantName;

        public TextView distance;

        public TextView distanceUnit;

        public TextView minFee;

        public TextView addressDetail;
    }
}
