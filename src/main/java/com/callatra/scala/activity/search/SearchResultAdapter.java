/*
 * Renders search result maps into list rows of two kinds, chosen by the Boolean under "groupKey":
 * a disabled merchant row and a benefit row. Each row kind puts merchant_id and biz text into its
 * layout. SearchResultActivity reads those back on click to open a detail screen. Values are shown
 * with String.valueOf, so a missing key shows as "null". Benefit rows show the face value, the
 * cut-down amount and their difference.
 */
package com.callatra.scala.activity.search;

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
     * The same list the activity passes to BenefitSearchLoader. Count and rows are read straight
     * from it, so changes appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;

    public SearchResultAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so rows have no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String, Object> map = data.get(position);
        // convertView is dropped, so each call inflates a fresh layout of the kind the row needs.
        convertView = null;

        // Every map must hold a Boolean under groupKey; true selects the merchant layout, false
        // the benefit layout.
        boolean isSplitter = (Boolean) map.get("groupKey");

        if (isSplitter) {
            convertView = layoutInflater.inflate(R.layout.activity_search_merchant_item_tag, null);
            convertView.setEnabled(false);

            ViewHolder holder = new ViewHolder();
            holder.merchantId = (TextView) convertView.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView) convertView.findViewById(R.id.merchant_name);
            holder.merchantIcon = (ImageView) convertView.findViewById(R.id.merchant_icon);
            holder.distance = (TextView) convertView.findViewById(R.id.merchant_distance);
            holder.merchantBiz = (TextView) convertView.findViewById(R.id.biz);
            convertView.setTag(holder);

            holder.merchantId.setText(String.valueOf(map.get("merchantId")));
            holder.merchantName.setText(String.valueOf(map.get("merchantName")));
            holder.distance.setText(String.valueOf(map.get("distance")));
            holder.merchantBiz.setText(String.valueOf(map.get("merchantBiz")));

            Object merchantIcon = map.get("merchantIcon");

            // The icon loads only when the map has a value; otherwise the layout's own image
            // stays.
            if (null != merchantIcon)
                ImageLoader.display(merchantIcon.toString(), holder.merchantIcon);

        } else {
            convertView = layoutInflater.inflate(R.layout.activity_search_benefit_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.benefitIcon = (ImageView) convertView.findViewById(R.id.benefit_icon);
            holder.benefitId = (TextView) convertView.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView) convertView.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView) convertView.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView) convertView.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView) convertView.findViewById(R.id.benefit_real_value);

            holder.merchantId = (TextView) convertView.findViewById(R.id.merchant_id);
            holder.merchantBiz = (TextView) convertView.findViewById(R.id.biz);

            convertView.setTag(holder);

            // 根据图标地址 装载 对应的图标
            Object benefitIcon = map.get("benefitIcon");

            if (null != benefitIcon)
                ImageLoader.display(benefitIcon.toString(), holder.benefitIcon);

            String benefitId = String.valueOf(map.get("benefitId"));
            holder.benefitId.setText(benefitId);
            holder.benefitName.setText(String.valueOf(map.get("benefitName")));
            holder.merchantId.setText(String.valueOf(map.get("merchantId")));
            holder.merchantBiz.setText(String.valueOf(map.get("merchantBiz")));

            Object faceValueObject = map.get("faceValue");
            Object cutDownObject = map.get("cutDown");

            // Prices fill in only when both values exist, and both must parse as decimals. For
            // faceValue 10.50 and cutDown 2.50 the views show 10.5 and 2.5, and the difference
            // 8.00 shows as 8. toPlainString keeps 100 from printing as 1E+2 after
            // stripTrailingZeros.
            if (faceValueObject != null && cutDownObject != null) {

                BigDecimal faceValue = new BigDecimal(faceValueObject.toString());
                holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());

                BigDecimal cutDown = new BigDecimal(cutDownObject.toString());
                holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());

                BigDecimal realValue = faceValue.subtract(cutDown);
                holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
            }

        }

        return convertView;
    }

    /**
     * Holds view references for either row kind; only the fields found in the inflated layout are
     * filled.
     */
    public final class ViewHolder {

        public ImageView merchantIcon;
        public TextView merchantName;
        public TextView merchantId;
        public TextView distance;
        public TextView merchantBiz;

        public ImageView benefitIcon;
        public TextView benefitId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;

    }

}
