/*
 * Renders one flat list that mixes two row kinds, chosen per item by the Boolean groupKey entry.
 * True gives a merchant header row and false gives a benefit row, each with its own layout and map
 * keys. convertView is ignored, so every call inflates a fresh view, and a row of one kind is
 * never reused for the other. Both kinds include a merchant_id TextView, which
 * MovieSearchResultActivity reads when a row is clicked.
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
 * 搜索结果查询适配器
 */
public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> results;
    /**
     * One holder type serves both row kinds; each kind sets only its own fields and leaves the
     * rest null.
     */
    public final class SearchItemViewHolder{
        // 优惠券信息
        public ImageView benefitIcon;
        public TextView benefitId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;
        public TextView merchantId;

        // 商家信息
        public TextView merchantName;
        public TextView distance;
        public TextView distanceUnit;
        public ImageView merchantIcon;

        // 通用信息
        public TextView merchantBiz;
    }
    public SearchResultAdapter(Context context, List<Map<String, Object>> results){
        this.results = results;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return  results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = null;
        Map result = results.get(index);
        // Each map must hold a non-null Boolean groupKey, because unboxing a missing value throws.
        if ((Boolean)result.get("groupKey")) {
            // 填充商家信息
            view = inflater.inflate(R.layout.activity_search_merchant_item_tag, null);

            // 设置为不可点击
            view.setEnabled(false);

            SearchItemViewHolder holder = new SearchItemViewHolder();
            holder.merchantId = (TextView)view.findViewById(R.id.merchant_id);
            holder.merchantName = (TextView)view.findViewById(R.id.merchant_name);
            holder.merchantIcon = (ImageView)view.findViewById(R.id.merchant_icon);
            holder.distance = (TextView)view.findViewById(R.id.merchant_distance);
            holder.distanceUnit = (TextView)view.findViewById(R.id.merchant_distance_symbol);
            holder.merchantBiz = (TextView)view.findViewById(R.id.biz);

            view.setTag(holder);

            // Header rows read merchantId, merchantName and merchantIcon, while benefit rows use
            // benefitId, benefitName and benefitIcon.
            holder.merchantId.setText(String.valueOf(result.get("merchantId")));
            holder.merchantName.setText(String.valueOf(result.get("merchantName")));
            holder.distance.setText(String.valueOf(result.get("distance")));
            // The raw distance text set just above is replaced here. Example: 2500 gives "2.5" 公里
            // and 300 gives "300" 米.
            double distance = Double.parseDouble(result.get("distance").toString());
            if (distance < 1000) {
                holder.distance.setText(String.format("%.0f", distance));
                holder.distanceUnit.setText("米");
            } else {
                holder.distance.setText(String.format("%.1f", distance/1000));
                holder.distanceUnit.setText("公里");
            }
            holder.merchantBiz.setText(String.valueOf(result.get("merchantBiz")));
            Object iconObj = result.get("merchantIcon");
            // With no icon, the fresh view keeps whatever image the layout defines.
            if (iconObj != null) {
                ImageLoader.display(iconObj.toString(), holder.merchantIcon);
            }
        } else {
            // 填充优惠券信息
            view = inflater.inflate(R.layout.activity_search_benefit_list_item, null);
            SearchItemViewHolder holder = new SearchItemViewHolder();
            holder.benefitIcon = (ImageView)view.findViewById(R.id.benefit_icon);
            holder.benefitId = (TextView)view.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView)view.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView)view.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView)view.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView)view.findViewById(R.id.benefit_real_value);
            // The benefit row also carries its merchant's id, so clicking a benefit opens that
            // merchant.
            holder.merchantId = (TextView)view.findViewById(R.id.merchant_id);
            holder.merchantBiz = (TextView)view.findViewById(R.id.biz);
            view.setTag(holder);

            // 加载优惠券图标
            Object iconObj = result.get("benefitIcon");
            if (iconObj != null) {
                ImageLoader.display(iconObj.toString(), holder.benefitIcon);
            }

            // 填充优惠券ID
            String id = String.valueOf(result.get("benefitId"));
            holder.benefitId.setText(id);

            // 填充优惠券名称
            String name = String.valueOf(result.get("benefitName"));
            holder.benefitName.setText(name);
            holder.merchantId.setText(String.valueOf(result.get("merchantId")));

            // 商家业务
            holder.merchantBiz.setText(String.valueOf(result.get("merchantBiz")));

            // 填充优惠券面值价格
            Object faceValueObj = result.get("faceValue");
            Object cutDownObj = result.get("cutDown");
            // Example: faceValue 30.50 and cutDown 10.5 show "30.5", "10.5" and real value "20".
            // With either amount missing, the fresh view keeps its layout text, because there is
            // no else branch.
            if (faceValueObj != null && cutDownObj != null) {
                BigDecimal faceValue = new BigDecimal(faceValueObj.toString());
                holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());

                // 填充优惠券可抵扣金额
                BigDecimal cutDown = new BigDecimal(cutDownObj.toString());
                holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());

                // 优惠券实际价格(面值-抵扣)
                BigDecimal realValue = faceValue.subtract(cutDown);
                holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
            }
        }
        return view;
    }
}
