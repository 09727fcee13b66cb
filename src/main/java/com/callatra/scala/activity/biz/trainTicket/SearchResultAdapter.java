/*
 * Renders a flat search result list mixing two row kinds, chosen per item by its groupKey flag:
 * merchant header rows with name, business, icon and distance, and benefit rows with icon, name,
 * merchant and amounts. getView inflates a fresh layout of the matching kind on every call and
 * ignores convertView, so each row starts from its layout's defaults and any field left unset
 * keeps them. One SearchResultViewHolder type serves both kinds, with only the fields of that kind
 * filled.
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

public class SearchResultAdapter extends BaseAdapter {

    private List<Map<String, Object>> items;

    private LayoutInflater inflater;

    public SearchResultAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map map = items.get(position);
        SearchResultViewHolder holder;
        // Group rows are merchant headers; the others are benefits of that merchant
        boolean group = (boolean) map.get("groupKey");
        // The cast above needs a Boolean under groupKey; a missing value throws
        // NullPointerException during unboxing, and another type throws ClassCastException.
        if (group) {
            convertView = inflater.inflate(R.layout.activity_search_merchant_item_tag, null);
            // Only header views are disabled; benefit rows keep their default enabled state.
            convertView.setEnabled(false);
            holder = new SearchResultViewHolder();

            holder.merchantId = (TextView) convertView.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView) convertView.findViewById(R.id.merchant_name);
            holder.merchantIcon = (ImageView) convertView.findViewById(R.id.merchant_icon);
            holder.distance = (TextView) convertView.findViewById(R.id.merchant_distance);
            holder.distanceUnit = (TextView) convertView.findViewById(R.id.merchant_distance_symbol);
            holder.merchantBiz = (TextView) convertView.findViewById(R.id.biz);
            convertView.setTag(holder);

            holder.merchantId.setText(String.valueOf(map.get("merchantId")));
            holder.merchantName.setText(String.valueOf(map.get("merchantName")));
            // distance is required and numeric: 850 shows "850" in metres and 2500 shows "2.5" in
            // kilometres, while a missing value throws NullPointerException.
            double distance = Double.parseDouble(map.get("distance").toString());
            if (distance < 1000) {
                holder.distance.setText(String.format("%.0f", distance));
                holder.distanceUnit.setText("米");
            } else {
                holder.distance.setText(String.format("%.1f", distance / 1000));
                holder.distanceUnit.setText("公里");
            }
            holder.merchantBiz.setText(String.valueOf(map.get("merchantBiz")));
            Object merchantIcon = map.get("merchantIcon");
            // No default picture is set when merchantIcon is absent; the freshly inflated layout's
            // own image stays.
            if (merchantIcon != null) {
                ImageLoader.display(merchantIcon.toString(), holder.merchantIcon);
            }
        } else {
            convertView = inflater.inflate(R.layout.activity_search_benefit_list_item, null);
            holder = new SearchResultViewHolder();
            holder.benefitIcon = (ImageView) convertView.findViewById(R.id.benefit_icon);
            holder.benefitId = (TextView) convertView.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView) convertView.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView) convertView.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView) convertView.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView) convertView.findViewById(R.id.benefit_real_value);
            holder.merchantId = (TextView) convertView.findViewById(R.id.merchant_id);
            holder.merchantBiz = (TextView) convertView.findViewById(R.id.biz);
            convertView.setTag(holder);
            Object benefitIcon = map.get("benefitIcon");
            if (benefitIcon != null) {
                ImageLoader.display(benefitIcon.toString(), holder.benefitIcon);
            }
            // Benefit rows read benefitId and benefitName, not the id and name keys, and missing
            // values show as "null".
            String id = String.valueOf(map.get("benefitId"));
            holder.benefitId.setText(id);
            holder.benefitName.setText(String.valueOf(map.get("benefitName")));
            holder.merchantId.setText(String.valueOf(map.get("merchantId")));
            holder.merchantBiz.setText(String.valueOf(map.get("merchantBiz")));
            Object faceValueObj = map.get("faceValue");
            Object cutDownObj = map.get("cutDown");
            // When either amount is missing, the three amount views keep the layout's text, which
            // works here because the row was just inflated. Example: 50 and 8.00 show 50, 8 and
            // 42.
            if (faceValueObj != null && cutDownObj != null) {
                BigDecimal faceValue = new BigDecimal(faceValueObj.toString());
                holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());
                BigDecimal cutDown = new BigDecimal(cutDownObj.toString());
                holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());
                BigDecimal realValue = faceValue.subtract(cutDown);
                holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
            }
        }
        return convertView;
    }

    /**
     * Shared by both row kinds: a header row fills merchantId, merchantName, merchantIcon,
     * distance, distanceUnit and merchantBiz, while a benefit row fills the benefit fields plus
     * merchantId and merchantBiz.
     */
    public final class SearchResultViewHolder {

        public ImageView benefitIcon;

        public TextView benefitId;

        public TextView benefitName;

        public TextView faceValue;

        public TextView cutDown;

        public TextView realValue;

        public TextView merchantId;

        public TextView merchantName;

        public TextView distance;

        public TextView distanceUnit;

        public ImageView merchantIcon;

        public TextView merchantBiz;
    }
}
