/*
 * Turns a list of benefit maps into ListView rows, one row per map, reading it by position on
 * every call. getView inflates the item layout only when no recycled view is passed, and keeps the
 * found child views in a BenefitViewHolder stored as the row's tag. Each call then refills the
 * icon, id, name and the three price fields, and rebinds the booking area. A tap on the booking
 * area opens MovieBenefitDetailActivity through the given activity, so the result comes back to
 * that activity. The list is the caller's own object, kept by reference.
 */
package com.callatra.scala.activity.biz.movie;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.util.ImageLoader;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 商家优惠券列表适配器
 */
public class BenefitListAdapter extends BaseAdapter {
    /**
     * Used only to build the detail Intent; the launch itself goes through activity so that its
     * onActivityResult receives the outcome.
     */
    private Context context;
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private List<Map<String, Object>> benefits;
    /**
     * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
     */
    public final class BenefitViewHolder{
        public ImageView icon;
        public TextView benefitId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;
        public LinearLayout booking;
        public CardView cardView;
    }
    public BenefitListAdapter(Context context, AppCompatActivity activity, List<Map<String, Object>> benefits){
        this.context = context;
        this.benefits = benefits;
        inflater = LayoutInflater.from(context);
        this.activity = activity;
    }

    // 绑定预定按钮点击事件
    private void bindBookingClick(BenefitViewHolder holder, final String benefitId, final String merchantId) {
        // setOnClickListener replaces the listener left by the row's earlier binding, so a
        // recycled row always opens the benefit it now shows. The ids are captured as final values
        // at bind time.
        holder.booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MovieBenefitDetailActivity.class);
                intent.putExtra("benefitId", benefitId);
                intent.putExtra("merchantId", merchantId);
                // The result is delivered to activity tagged with the request code from
                // OperationType.bizHaveResultCode.
                activity.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    @Override
    public int getCount() {
        return  benefits.size();
    }

    @Override
    public Object getItem(int position) {
        return benefits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        BenefitViewHolder holder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.activity_movie_benefit_list_item, null);
            holder = new BenefitViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.image);
            holder.benefitId = (TextView)convertView.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView)convertView.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView)convertView.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView)convertView.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView)convertView.findViewById(R.id.benefit_real_value);
            holder.cardView = (CardView)convertView.findViewById(R.id.cardView);
            holder.booking = (LinearLayout)convertView.findViewById(R.id.booking);
            convertView.setTag(holder);
        }else{
            // A recycled row already carries its holder in the tag set when it was inflated.
            holder = (BenefitViewHolder)convertView.getTag();
        }

        // 加载优惠券图标
        Object benefitIcon = benefits.get(index).get("benefitIcon");
        // The placeholder branch also overwrites an image left on a recycled row by an earlier
        // item.
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.icon_product);
        }

        // 填充优惠券ID
        String id = String.valueOf(benefits.get(index).get("id"));
        holder.benefitId.setText(id);

        // 填充优惠券名称
        String name = String.valueOf(benefits.get(index).get("name"));
        holder.benefitName.setText(name);

        // 填充优惠券面值价格
        Object faceValueObj = benefits.get(index).get("faceValue");
        Object cutDownObj = benefits.get(index).get("cutDown");
        // Both amounts are needed. If either is absent, the three price fields are emptied.
        // Values are parsed from their text as exact decimals, and a non-numeric value throws
        // NumberFormatException.
        if (faceValueObj != null && cutDownObj != null) {
            // Example: faceValue "50.00" shows as "50" and cutDown "20" shows as "20".
            // toPlainString keeps "100" from showing as "1E+2" after stripTrailingZeros.
            BigDecimal faceValue = new BigDecimal(faceValueObj.toString());
            holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());

            // 填充优惠券可抵扣金额
            BigDecimal cutDown = new BigDecimal(cutDownObj.toString());
            holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());

            // 优惠券实际价格(面值-抵扣)
            BigDecimal realValue = faceValue.subtract(cutDown);
            holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
        } else {
            holder.faceValue.setText("");
            holder.cutDown.setText("");
            holder.realValue.setText("");
        }

        // 绑定预定按钮点击事件
        bindBookingClick(holder, id, String.valueOf(benefits.get(index).get("merchantId")));
        return convertView;
    }
}
