/*
 * Lays out search results as one flat list that mixes merchant header rows and benefit rows. Each
 * entry is a map whose boolean groupKey picks the row kind. Header rows show the merchant id,
 * name, icon, business text and formatted distance, and the header view is disabled. Benefit rows
 * show the benefit icon, id, name, merchant id, business text and prices. getView inflates a new
 * view and a new SearchViewHolder on every call and never uses convertView, so each row starts
 * from its layout's defaults.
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

public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String,Object>> items;

    /**
     * 定义控件集合类
     */
    public final class SearchViewHolder{
        /**
         * One holder type serves both row kinds. Only the fields looked up for the current kind
         * are set, and the rest stay null.
         */
        public ImageView benefitIcon;
        public TextView benefitId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;
        public TextView merchantId;
        public TextView merchantName;
        public TextView distance;
        public TextView distanceSymbol;
        public ImageView merchantIcon;
        public TextView biz;
    }

    public SearchResultAdapter(Context context, List<Map<String, Object>> items) {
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
        View view;

        Map<String, Object> map = items.get(i);
        SearchViewHolder searchViewHolder;
        // 分组
        if ((boolean)map.get("groupKey")) {
            view = inflater.inflate(R.layout.activity_search_merchant_item_tag, null);
            view.setEnabled(false);
            searchViewHolder = new SearchViewHolder();
            searchViewHolder.merchantId = (TextView)view.findViewById(R.id.merchant_id);
            searchViewHolder.merchantName = (TextView)view.findViewById(R.id.merchant_name);
            searchViewHolder.merchantIcon = (ImageView) view.findViewById(R.id.merchant_icon);
            searchViewHolder.distance = (TextView)view.findViewById(R.id.merchant_distance);
            searchViewHolder.distanceSymbol = (TextView)view.findViewById(R.id.merchant_distance_symbol);
            searchViewHolder.biz = (TextView)view.findViewById(R.id.biz);

            view.setTag(searchViewHolder);

            searchViewHolder.merchantId.setText(String.valueOf(map.get("merchantId")));
            searchViewHolder.merchantName.setText(String.valueOf(map.get("merchantName")));

            // Under 1000 the value is rounded to a whole number with 米, so 640 shows as 640. From
            // 1000 up it is divided by 1000 and shown with one decimal and 公里, so 12480 shows as
            // 12.5. A missing distance throws NullPointerException.
            double distance = Double.parseDouble(map.get("distance").toString());
            if (distance < 1000) {
                searchViewHolder.distance.setText(String.format("%.0f", distance));
                searchViewHolder.distanceSymbol.setText("米");
            } else {
                searchViewHolder.distance.setText(String.format("%.1f", distance / 1000));
                searchViewHolder.distanceSymbol.setText("公里");
            }

            searchViewHolder.biz.setText(String.valueOf(map.get("merchantBiz")));

            Object icon = map.get("merchantIcon");
            // Without merchantIcon nothing is set, and the newly inflated view keeps the image its
            // layout defines.
            if (icon != null) {
                ImageLoader.display(icon.toString(), searchViewHolder.merchantIcon);
            }
        } else {
            view = inflater.inflate(R.layout.activity_search_benefit_list_item, null);
            searchViewHolder = new SearchViewHolder();
            searchViewHolder.benefitIcon = (ImageView)view.findViewById(R.id.benefit_icon);
            searchViewHolder.benefitId = (TextView)view.findViewById(R.id.benefit_id);
            searchViewHolder.benefitName = (TextView)view.findViewById(R.id.benefit_name);
            searchViewHolder.faceValue = (TextView)view.findViewById(R.id.benefit_faceValue);
            searchViewHolder.cutDown = (TextView)view.findViewById(R.id.benefit_cunDown);
            searchViewHolder.realValue = (TextView)view.findViewById(R.id.benefit_real_value);
            searchViewHolder.merchantId = (TextView)view.findViewById(R.id.merchant_id);
            searchViewHolder.biz = (TextView)view.findViewById(R.id.biz);

            view.setTag(searchViewHolder);

            Object benefitIcon = map.get("benefitIcon");
            // A benefit without an icon likewise keeps the layout's own image.
            if (benefitIcon != null) {
                ImageLoader.display(benefitIcon.toString(), searchViewHolder.benefitIcon);
            }

            // Benefit rows read the benefitId, benefitName and merchantId keys, while header rows
            // read merchantId, merchantName and merchantIcon. Missing values appear as the text
            // "null".
            String benefitId = String.valueOf(map.get("benefitId"));
            searchViewHolder.benefitId.setText(benefitId);

            searchViewHolder.benefitName.setText(String.valueOf(map.get("benefitName")));

            searchViewHolder.merchantId.setText(String.valueOf(map.get("merchantId")));

            searchViewHolder.biz.setText(String.valueOf(map.get("merchantBiz")));

            Object faceValue = map.get("faceValue");
            Object cutDown = map.get("cutDown");
            // Prices use BigDecimal so the real value is exact: faceValue 20 and cutDown 4.80 show
            // as 20, 4.8 and 15.2 after trailing zeros are stripped. If either value is missing,
            // no price text is set and the new layout's text stays in place.
            if (faceValue != null && cutDown != null) {
                BigDecimal faceValueDecimal = new BigDecimal(faceValue.toString());
                searchViewHolder.faceValue.setText(faceValueDecimal.stripTrailingZeros().toPlainString());

                BigDecimal cutDownDecimal = new BigDecimal(cutDown.toString());
                searchViewHolder.cutDown.setText(cutDownDecimal.stripTrailingZeros().toPlainString());

                BigDecimal realValueDecimal = faceValueDecimal.subtract(cutDownDecimal);
                searchViewHolder.realValue.setText(realValueDecimal.stripTrailingZeros().toPlainString());
            }
        }

        return view;
    }
}
