/*
 * Binds a list of merchant maps to rows of a ListView. getView inflates the row layout only when
 * no recycled view is passed in, keeps its child views in a ViewHolder stored as the view's tag,
 * and then fills the icon, id, name, minimum fee, address and distance from that row's map. The
 * adapter keeps the caller's list by reference, and getCount and getItem read it directly, so rows
 * added elsewhere appear once the adapter is notified. Row ids are just positions.
 */
package com.callatra.scala.activity.biz.hotel;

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
    /**
     * This is the caller's list object, not a copy. Each map is one merchant, read through the
     * keys icon, id, name, minFee, addressDetail and distance.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public final class ViewHolder {
        public TextView distance;
        public TextView distanceSymbol;

        public TextView merchantId;
        public TextView merchantName;
        public TextView minFee;
        public TextView addressDetail;
        public ImageView icon;
    }

    public MerchantListAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused when one is passed in, so findViewById runs only when a row is
        // first inflated. After that the holder comes back through the view's tag.
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.activity_merchant_list_item, null);
            holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.image);
            holder.merchantId = (TextView) view.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView) view.findViewById(R.id.merchant_name);
            holder.distance = (TextView) view.findViewById(R.id.merchant_distance);
            holder.distanceSymbol = (TextView) view.findViewById(R.id.merchant_distance_symbol);

            holder.minFee = (TextView) view.findViewById(R.id.min_fee);
            holder.addressDetail = (TextView) view.findViewById(R.id.address_detail);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        // A missing icon URL falls back to a bundled drawable. Setting that drawable explicitly
        // also replaces any image left over from the row this view showed before.
        Object iconUrl = items.get(i).get("icon");
        if(iconUrl != null) {
            ImageLoader.display(iconUrl.toString(), holder.icon);
        }
        else {
            holder.icon.setImageResource(R.drawable.icon_product);
        }

        // String.valueOf turns an absent key into the text "null" instead of throwing.
        holder.merchantId.setText(String.valueOf(items.get(i).get("id")));
        holder.merchantName.setText(String.valueOf(items.get(i).get("name")));

        Object minFee = items.get(i).get("minFee");
        if(minFee != null) {
            // Going through BigDecimal drops trailing zeros without switching to scientific
            // notation. For example, a minFee of 12.50 shows as 12.5, and 30.00 shows as 30.
            BigDecimal minFeeDecimal = new BigDecimal(minFee.toString());
            holder.minFee.setText(minFeeDecimal.stripTrailingZeros().toPlainString());
        }
        else {
            holder.minFee.setText("");
        }

        holder.addressDetail.setText(String.valueOf(items.get(i).get("addressDetail")));

        // The distance entry must be present because it is parsed from its toString. Below 1000 it
        // is shown whole with 米, so 856.4 shows as 856. Otherwise it is divided by 1000 and shown
        // with one decimal and 公里, so 1500 shows as 1.5.
        double distance = Double.parseDouble(items.get(i).get("distance").toString());
        if(distance < 1000) {
            holder.distance.setText(String.format("%.0f", distance));
            holder.distanceSymbol.setText("米");
        }
        else {
            holder.distance.setText(String.format("%.1f", distance/1000));
            holder.distanceSymbol.setText("公里");
        }
        return view;
    }
}
