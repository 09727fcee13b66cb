/*
 * Renders benefit cards from a list of maps and opens a detail screen when a card's booking area
 * is tapped. getView reuses a recycled row through the BenefitViewHolder kept in its tag. It fills
 * the icon, id, name and three price figures, then rebinds the booking click with this row's
 * benefit and merchant ids. The click starts FoodBenefitDetailActivity from the supplied activity
 * for a result, so that activity is the one that receives the outcome.
 */
package com.callatra.scala.activity.biz.food;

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

public class FoodBenefitAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Used in this class only to start the detail screen for a result, while context builds the
     * Intent and the inflater.
     */
    private AppCompatActivity activity;
    private List<Map<String,Object>> items;
    private Context context;

    /**
     * 定义控件集合类
     */
    public final class BenefitViewHolder{
        public ImageView icon;
        public LinearLayout booking;
        public TextView benefitId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;
        public CardView cardView;
    }

    public FoodBenefitAdapter(Context context, AppCompatActivity activity, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;
    }

    /**
     * Sets a new listener on every bind, replacing the one left by a recycled row, so a tap always
     * sends the ids of the row now shown. The anonymous listener captures the ids as final locals.
     */
    private void bindBookingClick(BenefitViewHolder holder, final String benefitId, final String merchantId) {
        holder.booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FoodBenefitDetailActivity.class);
                intent.putExtra("benefitId", benefitId);
                intent.putExtra("merchantId", merchantId);
                // The request code comes from OperationType.bizHaveResultCode, which the starting
                // activity can match when its result arrives.
                activity.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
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
        BenefitViewHolder benefitViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_food_benefit_list_item, null);
            benefitViewHolder = new BenefitViewHolder();
            benefitViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
            benefitViewHolder.benefitId = (TextView) convertView.findViewById(R.id.benefit_id);
            benefitViewHolder.benefitName = (TextView) convertView.findViewById(R.id.benefit_name);
            benefitViewHolder.faceValue = (TextView) convertView.findViewById(R.id.benefit_faceValue);
            benefitViewHolder.cutDown = (TextView) convertView.findViewById(R.id.benefit_cunDown);
            benefitViewHolder.realValue = (TextView) convertView.findViewById(R.id.benefit_real_value);
            benefitViewHolder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            benefitViewHolder.booking = (LinearLayout)convertView.findViewById(R.id.booking);

            convertView.setTag(benefitViewHolder);
        } else {
            benefitViewHolder = (BenefitViewHolder) convertView.getTag();
        }

        // A row without benefitIcon gets the built-in product picture. Setting it explicitly also
        // replaces any image left on a recycled view.
        Object benefitIcon = items.get(i).get("benefitIcon");
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), benefitViewHolder.icon);
        } else {
            benefitViewHolder.icon.setImageResource(R.drawable.icon_product);
        }

        // String.valueOf turns a missing id into the text "null". That text is shown and is also
        // passed to the detail screen.
        String benefitId = String.valueOf(items.get(i).get("id"));
        benefitViewHolder.benefitId.setText(benefitId);

        String benefitName = String.valueOf(items.get(i).get("name"));
        benefitViewHolder.benefitName.setText(benefitName);

        Object faceValue = items.get(i).get("faceValue");
        Object cutDown = items.get(i).get("cutDown");
        // Prices are shown only when both the face value and the reduction exist. For example,
        // faceValue 30.00 and cutDown 5.50 give 30, 5.5 and a real value of 24.5.
        // stripTrailingZeros drops the zeros and toPlainString keeps the result out of exponent
        // form such as 3E+1. A value that is not a decimal number makes the BigDecimal constructor
        // throw NumberFormatException.
        if (faceValue != null && cutDown != null) {
            BigDecimal faceValueDecimal = new BigDecimal(faceValue.toString());
            benefitViewHolder.faceValue.setText(faceValueDecimal.stripTrailingZeros().toPlainString());

            BigDecimal cutDownDecimal = new BigDecimal(cutDown.toString());
            benefitViewHolder.cutDown.setText(cutDownDecimal.stripTrailingZeros().toPlainString());

            BigDecimal realValueDecimal = faceValueDecimal.subtract(cutDownDecimal);
            benefitViewHolder.realValue.setText(realValueDecimal.stripTrailingZeros().toPlainString());
        } else {
            // Blanks all three fields so a recycled row does not keep the previous benefit's
            // prices.
            benefitViewHolder.faceValue.setText("");
            benefitViewHolder.cutDown.setText("");
            benefitViewHolder.realValue.setText("");
        }

        String merchantId = String.valueOf(items.get(i).get("merchantId"));
        bindBookingClick(benefitViewHolder, benefitId, merchantId);

        return convertView;
    }
}
