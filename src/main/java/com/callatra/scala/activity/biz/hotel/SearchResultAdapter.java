/*
 * Renders a flat search-result list in which each map is either a merchant header row or a benefit
 * row, chosen by its Boolean groupKey entry. Every getView call inflates a fresh layout for the
 * row's kind and ignores the recycled view. Header rows are disabled and show the merchant's id,
 * name, icon, business text and distance. Benefit rows show the benefit's icon, id and name, the
 * merchant id and business text, and the face value, the reduction and their difference. The
 * caller's list is held by reference.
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

public class SearchResultAdapter extends BaseAdapter {
    /**
     * Every map must carry a Boolean groupKey because getView unboxes it directly. Merchant rows
     * use the merchant* keys and distance; benefit rows use the benefit* keys, faceValue and
     * cutDown.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    /**
     * One holder type serves both row kinds. Only the fields that belong to the inflated layout
     * are assigned, and the rest stay null.
     */
    public final class ViewHolder {
        // 商家
        public TextView merchantId;
        public TextView merchantName;
        public TextView distance;
        public TextView distanceSymbol;
        public TextView biz;
        public ImageView merchantIcon;

        // 权益
        public TextView benefitId;
        public TextView benefitName;
        public ImageView benefitIcon;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;
    }

    public SearchResultAdapter(Context context, List<Map<String, Object>> items) {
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
        // merchant group row
        Map<String, Object> item = items.get(i);
        // When groupKey is true the row is a merchant header; when it is false the row is a
        // benefit.
        if((Boolean) item.get("groupKey")) {
            // A new view is inflated on every call, so header fields are never bound onto a
            // recycled benefit layout, or the reverse.
            view = inflater.inflate(R.layout.activity_search_merchant_item_tag, null);
            view.setEnabled(false);

            ViewHolder holder = new ViewHolder();
            holder.merchantId = (TextView) view.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView) view.findViewById(R.id.merchant_name);
            holder.merchantIcon = (ImageView) view.findViewById(R.id.merchant_icon);
            holder.distance = (TextView) view.findViewById(R.id.merchant_distance);
            holder.distanceSymbol = (TextView) view.findViewById(R.id.merchant_distance_symbol);
            holder.biz = (TextView) view.findViewById(R.id.biz);
            view.setTag(holder);

            holder.merchantId.setText(String.valueOf(item.get("merchantId")));
            holder.merchantName.setText(String.valueOf(item.get("merchantName")));

            // This uses the same metre and kilometre split as the merchant list: 999 shows as 999
            // 米, and 1500 shows as 1.5 公里.
            double distance = Double.parseDouble(item.get("distance").toString());
            if(distance < 1000) {
                holder.distance.setText(String.format("%.0f", distance));
                holder.distanceSymbol.setText("米");
            }
            else {
                holder.distance.setText(String.format("%.1f", distance/1000));
                holder.distanceSymbol.setText("公里");
            }
            holder.biz.setText(String.valueOf(item.get("merchantBiz")));

            // With no merchantIcon the ImageView keeps whatever the freshly inflated layout
            // defines.
            Object iconUrl = item.get("merchantIcon");
            if(iconUrl != null) {
                ImageLoader.display(iconUrl.toString(), holder.merchantIcon);
            }
        }
        else { // benefit
            view = inflater.inflate(R.layout.activity_search_benefit_list_item, null);

            // The benefit row also holds its own merchant_id and biz text views, so both ids can
            // be read back from the row view.
            ViewHolder holder = new ViewHolder();
            holder.benefitIcon = (ImageView) view.findViewById(R.id.benefit_icon);
            holder.benefitId = (TextView) view.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView) view.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView) view.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView) view.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView) view.findViewById(R.id.benefit_real_value);
            holder.merchantId = (TextView) view.findViewById(R.id.merchant_id);
            holder.biz = (TextView) view.findViewById(R.id.biz);
            view.setTag(holder);

            Object benefitIconUrl = item.get("benefitIcon");
            if(benefitIconUrl != null) {
                ImageLoader.display(benefitIconUrl.toString(), holder.benefitIcon);
            }

            String benefitId = String.valueOf(item.get("benefitId"));
            holder.benefitId.setText(benefitId);
            holder.benefitName.setText(String.valueOf(item.get("benefitName")));
            holder.merchantId.setText(String.valueOf(item.get("merchantId")));

            holder.biz.setText(String.valueOf(item.get("merchantBiz")));

            Object faceValueObj = item.get("faceValue");
            Object cutDownObj = item.get("cutDown");

            // The three price fields are set only when both faceValue and cutDown are present;
            // otherwise they keep their layout defaults. For example, faceValue 100.00 and cutDown
            // 20.5 display as 100 and 20.5, and the real value is 79.50, shown as 79.5.
            if(faceValueObj != null && cutDownObj != null) {
                BigDecimal faceValue = new BigDecimal(faceValueObj.toString());
                holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());

                BigDecimal cutDown = new BigDecimal(cutDownObj.toString());
                holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());

                BigDecimal realValue = faceValue.subtract(cutDown);
                holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
            }
        }
        return view;
    }
}
