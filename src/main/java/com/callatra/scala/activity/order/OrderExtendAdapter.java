/*
 * Adapts the ordered-benefit maps of an order to list rows. getView reuses a recycled row's
 * ViewHolder from its tag or inflates a new row. It then shows the benefit icon, name, buy count
 * and a computed line total for that position.
 */
package com.callatra.scala.activity.order;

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

public class OrderExtendAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> data;

    public OrderExtendAdapter(Context context, List<Map<String, Object>> items) {
        this.data = items;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return data.get(i);
    }

    /**
     * The position doubles as the item id.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_order_extend_list_item, null);
            holder = new ViewHolder();
            holder.labelName = (TextView) convertView.findViewById(R.id.label_benefit_name);
            holder.realTotalText = (TextView) convertView.findViewById(R.id.benefit_real_total_value);
            holder.buyCountText = (TextView) convertView.findViewById(R.id.buy_count);

            holder.benefitImage = (ImageView) convertView.findViewById(R.id.benefit_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null icon clears the image so a recycled row does not keep the previous benefit's
        // picture.
        Object benefitIcon = data.get(i).get("benefitIcon");
        if(benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), holder.benefitImage);
        } else {
            holder.benefitImage.setImageDrawable(null);
        }
        holder.labelName.setText(String.valueOf(data.get(i).get("benefitName")));

        // The count is shown and also parsed as a BigDecimal below, so it must be numeric; a
        // missing value becomes the text "null" and the parse throws.
        String buyCount = String.valueOf(data.get(i).get("buyCount"));
        holder.buyCountText.setText(buyCount);

        // Line total is (faceValue - cutDown) * buyCount: face 20, cutDown 5 and count 3 give 45.
        // Each value goes through String.valueOf first, so any boxed number type works, and
        // stripTrailingZeros with toPlainString prints 45.00 as 45.
        BigDecimal unitPrice = new BigDecimal(String.valueOf(data.get(i).get("faceValue")))
                .subtract(new BigDecimal(String.valueOf(data.get(i).get("cutDown"))));
        BigDecimal realTotal = unitPrice.multiply(new BigDecimal(buyCount));
        holder.realTotalText.setText(realTotal.stripTrailingZeros().toPlainString());
        return convertView;
    }

    /**
     * Holds the row's child views so lookups run only when a row is inflated.
     */
    public final class ViewHolder {
        public TextView labelName;
        public TextView realTotalText;
        public TextView buyCountText;

        public ImageView benefitImage;
    }
}
