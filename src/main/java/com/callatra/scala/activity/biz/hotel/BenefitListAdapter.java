/*
 * Adapter that turns a list of benefit maps into ListView rows, each showing an icon, id, name and
 * three prices, with a booking button. getView reuses row views through a holder kept in the view
 * tag and reads each field from the row's map by key. It derives the real price as face value
 * minus cut-down. The booking button opens HotelBenefitDetailActivity for a result through the
 * activity passed in, carrying the row's benefit id and merchant id.
 */
package com.callatra.scala.activity.biz.hotel;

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
 * 消费券列表
 */
public class BenefitListAdapter extends BaseAdapter {

    /**
     * Rows are read straight from this list on every getView call, so changes made by the owner
     * appear only after notifyDataSetChanged.
     */
    private List<Map<String, Object>> data;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Used instead of context to start the detail page, because a result only returns to the
     * activity that called startActivityForResult.
     */
    private AppCompatActivity activity;

    public BenefitListAdapter(Context context, AppCompatActivity activity, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        // 保存当前Activity以便启动页面
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public final class BenefitViewHolder {
        public ImageView icon;

        public TextView benefitId;

        public TextView benefitName;

        public TextView faceValue;

        public TextView cutDown;

        public TextView realValue;

        public LinearLayout bookingButton;

        public CardView cardView;
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BenefitViewHolder holder;
        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are looked up once; a recycled row gets its holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_hotel_benefit_list_item, null);
            holder = new BenefitViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.image);
            holder.benefitId = (TextView) view.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView) view.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView) view.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView) view.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView) view.findViewById(R.id.benefit_real_value);
            holder.cardView = (CardView) view.findViewById(R.id.cardView);
            holder.bookingButton = (LinearLayout) view.findViewById(R.id.booking);

            view.setTag(holder);
        } else {
            holder = (BenefitViewHolder) view.getTag();
        }

        // 装入图标
        Object benefitIcon = this.data.get(i).get("benefitIcon");
        // Without an icon, a reused row shows the default picture.
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.icon_product);
        }

        // String.valueOf turns a missing id into the text "null" rather than throwing; the same
        // holds for name and merchantId below.
        String benefitId = String.valueOf(this.data.get(i).get("id"));
        holder.benefitId.setText(benefitId);

        String benefitNameText = String.valueOf(this.data.get(i).get("name"));
        holder.benefitName.setText(benefitNameText);

        Object faceValueObject = this.data.get(i).get("faceValue");
        Object cutDownObject = this.data.get(i).get("cutDown");

        // Prices are set only when both values are present, and emptied otherwise.
        if (faceValueObject != null && cutDownObject != null) {
            // 面值，去掉末尾的0
            BigDecimal faceValue = new BigDecimal(faceValueObject.toString());
            // stripTrailingZeros alone turns "100" into 1E+2, so toPlainString is needed to print
            // "100"; "150.50" prints as "150.5". Each value's string must parse as a decimal, or
            // the BigDecimal constructor throws NumberFormatException.
            holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());

            BigDecimal cutDown = new BigDecimal(cutDownObject.toString());
            holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());

            // 计算出真实售价
            BigDecimal realValue = faceValue.subtract(cutDown);
            // Example: face value "200.00" and cut-down "50" give 150.00, shown as "150".
            holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
        } else {
            // Clearing matters because a recycled row may still hold another benefit's prices.
            holder.faceValue.setText("");
            holder.cutDown.setText("");
            holder.realValue.setText("");
        }

        String merchantId = String.valueOf(this.data.get(i).get("merchantId"));
        bindBenefitClick(holder, benefitId, merchantId);

        return view;
    }

    /**
     * 为预定按钮绑定点击事件
     */
    private void bindBenefitClick(BenefitViewHolder holder, final String benefitId, final String merchantId) {
        // Each bind replaces the old listener, so a recycled row never opens the benefit it showed
        // before.
        holder.bookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到消费券详情页面
                Intent intent = new Intent(context, HotelBenefitDetailActivity.class);
                intent.putExtra("benefitId", benefitId);
                intent.putExtra("merchantId", merchantId);
                activity.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }
}
