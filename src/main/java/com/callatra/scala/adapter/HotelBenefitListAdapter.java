/*
 * Shows hotel benefits in a ListView, one row per map, with the icon, id, name, face value,
 * cut-down amount and the real price computed as faceValue minus cutDown. Rows are recycled
 * through a Component holder kept in the view's tag. On each bind the row's booking area gets a
 * click listener that opens HotelBenefitDetailActivity with the row's benefitId and merchantId.
 * That activity is started for a result through the activity passed in, using the
 * bizHaveResultCode request code, so the result goes back to that activity.
 */
package com.callatra.scala.adapter;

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
import com.callatra.scala.activity.biz.hotel.HotelBenefitDetailActivity;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.util.ImageLoader;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class HotelBenefitListAdapter extends BaseAdapter {
    private List<Map<String, Object>> benefitListForShow;
    private LayoutInflater layoutInflater;
    /**
     * Used to inflate rows and to build the Intent for the detail screen.
     */
    private Context context;
    /**
     * startActivityForResult is called on this activity, so the result is delivered to it and not
     * to the adapter.
     */
    private AppCompatActivity activity;

    public HotelBenefitListAdapter(Context context, AppCompatActivity activity, List<Map<String, Object>> list){
        this.context = context;
        this.benefitListForShow = list;
        layoutInflater = LayoutInflater.from(context);
        this.activity = activity;
    }

    @Override
    public Object getItem(int position) {
        return benefitListForShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return benefitListForShow.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Component component = null;
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.activity_hotel_benefit_list_item, null);
            component = new Component();
            component.image = (ImageView)convertView.findViewById(R.id.image);
            component.benefitId = (TextView)convertView.findViewById(R.id.benefit_id);
            component.benefitName = (TextView)convertView.findViewById(R.id.benefit_name);
            component.benefitFaceValue = (TextView)convertView.findViewById(R.id.benefit_faceValue);
            component.benefitCunDown = (TextView)convertView.findViewById(R.id.benefit_cunDown);
            component.benefitRealValue = (TextView)convertView.findViewById(R.id.benefit_real_value);
            component.cardView = (CardView)convertView.findViewById(R.id.cardView);
            component.booking = (LinearLayout)convertView.findViewById(R.id.booking);
            convertView.setTag(component);
        }else {
            component = (Component) convertView.getTag();
        }
        //设置头图
        Object benefitIcon = benefitListForShow.get(position).get("benefitIcon");
        // A missing icon falls back to the placeholder, so a recycled row never shows the previous
        // row's image.
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), component.image);
        }else {
            component.image.setImageResource(R.drawable.icon_product);
        }
        //设置利益id
        String benefitId = String.valueOf(benefitListForShow.get(position).get("id"));
        component.benefitId.setText(benefitId);
        //设置利益名
        String benefitName = String.valueOf(benefitListForShow.get(position).get("name"));
        component.benefitName.setText(benefitName);
        //设置面值、砍价和实际售价
        Object faceValue = benefitListForShow.get(position).get("faceValue");
        Object cutDown = benefitListForShow.get(position).get("cutDown");
        // For example, faceValue 299.00 and cutDown 50 show "299", "50" and "249" once trailing
        // zeros are stripped.
        if (faceValue != null && cutDown != null) {
            BigDecimal faceValueBigDecimal = new BigDecimal(faceValue.toString());
            component.benefitFaceValue.setText(faceValueBigDecimal.stripTrailingZeros().toPlainString());
            BigDecimal cutDownBigDecimal = new BigDecimal(cutDown.toString());
            component.benefitCunDown.setText(cutDownBigDecimal.stripTrailingZeros().toPlainString());
            BigDecimal realValueBigDecimal = faceValueBigDecimal.subtract(cutDownBigDecimal);
            component.benefitRealValue.setText(realValueBigDecimal.stripTrailingZeros().toPlainString());
        }else {
            // Cleared when either value is missing, so a recycled row keeps no stale prices.
            component.benefitFaceValue.setText("");
            component.benefitCunDown.setText("");
            component.benefitRealValue.setText("");
        }

        //前往利益详情
        setGotoDetail(component, benefitId, String.valueOf(benefitListForShow.get(position).get("merchantId")));

        return convertView;
    }

    public final class Component{
        public ImageView image;
        public TextView benefitId;
        public TextView benefitName;
        public TextView benefitFaceValue;
        public TextView benefitCunDown;
        public TextView benefitRealValue;
        public CardView cardView;
        public LinearLayout booking;
    }

    /**
     * The ids are captured per call, so each listener holds the values current when that row was
     * bound.
     */
    private void setGotoDetail(Component component, String benefitId, String merchantId) {
        component.booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HotelBenefitDetailActivity.class);
                intent.putExtra("benefitId", benefitId);
                intent.putExtra("merchantId", merchantId);
                // The request code lets the activity's onActivityResult tell this result apart
                // from others.
                activity.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }
}
