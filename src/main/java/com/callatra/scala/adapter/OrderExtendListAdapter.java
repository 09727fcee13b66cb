/*
 * Lists the lines of an order in a ListView, showing each line's icon, benefit name, quantity and
 * total real price. The total is (faceValue - cutDown) * buyCount. Rows are reused through a
 * Component holder kept in the view's tag.
 */
package com.callatra.scala.adapter;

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

public class OrderExtendListAdapter extends BaseAdapter {
    private List<Map<String, Object>> listForShow;
    private LayoutInflater layoutInflater;

    public OrderExtendListAdapter(Context context, List<Map<String, Object>> list){
        this.listForShow = list;
        layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public Object getItem(int position) {
        return listForShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return listForShow.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = null;
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.activity_order_extend_list_item, null);
            component = new Component();
            component.benefitName = (TextView)convertView.findViewById(R.id.label_benefit_name);
            component.benefitRealTotalValue = (TextView)convertView.findViewById(R.id.benefit_real_total_value);
            component.buyCount = (TextView)convertView.findViewById(R.id.buy_count);
            component.image = (ImageView)convertView.findViewById(R.id.benefit_image);
            convertView.setTag(component);
        }else {
            component = (Component) convertView.getTag();
        }
        //设置利益头图
        Object benefitIcon =  listForShow.get(position).get("benefitIcon");
        if (benefitIcon != null) {
            ImageLoader.display(String.valueOf(benefitIcon), component.image);
        } else {
            // Clears the image with no placeholder, so a recycled row does not show the previous
            // line's picture.
            component.image.setImageDrawable(null);
        }
        //设置利益名称
        String benefitName = String.valueOf(listForShow.get(position).get("benefitName"));
        component.benefitName.setText(benefitName);
        //设置购买数量
        String benefitBuyCount = String.valueOf(listForShow.get(position).get("buyCount"));
        component.buyCount.setText(benefitBuyCount);
        //设置利益总价（实际)
        //实际售价 = （面值 - 砍价） * 购买数量
        BigDecimal benefitRealTotalValue = new BigDecimal(String.valueOf(listForShow.get(position).get("faceValue"))).subtract(new BigDecimal(String.valueOf(listForShow.get(position).get("cutDown")))).multiply(new BigDecimal(benefitBuyCount));
        // For example, faceValue 30.00, cutDown 5.50 and buyCount 2 give 24.50 * 2 = 49.00, shown
        // as "49". The values are not null-checked, so all three must be numeric, because a
        // missing key becomes "null" and new BigDecimal throws NumberFormatException.
        component.benefitRealTotalValue.setText(benefitRealTotalValue.stripTrailingZeros().toPlainString());


        return convertView;
    }

    public final class Component{
        public TextView benefitName;
        public TextView benefitRealTotalValue;
        public TextView buyCount;
        public ImageView image;
    }

}
