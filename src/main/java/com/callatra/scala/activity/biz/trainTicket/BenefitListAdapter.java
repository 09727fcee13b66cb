/*
 * Feeds a list view with one card per benefit, each built from a string-keyed map at that
 * position. getView inflates or reuses a row, keeps its child views in a ViewHolder tag, fills
 * icon, id, name and amounts, then wires the booking area. Tapping it starts the detail screen for
 * a result through the activity passed to the constructor, carrying the row's benefit and merchant
 * ids, so the outcome comes back to that activity.
 */
package com.callatra.scala.activity.biz.trainTicket;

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

public class BenefitListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Used only to launch the detail screen so that its onActivityResult gets the result; context
     * alone builds the Intent.
     */
    private AppCompatActivity activity;

    /**
     * Kept by reference: rows read it afresh on every getView, so the caller's changes to the list
     * appear when rows are redrawn.
     */
    private List<Map<String, Object>> benefits;

    private LayoutInflater inflater;

    public BenefitListAdapter(Context context, AppCompatActivity activity, List<Map<String, Object>> benefits) {
        this.context = context;
        this.benefits = benefits;
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;
    }

    // Opens the benefit detail screen when the booking area is tapped
    private void bindBenefitClick(final ViewHolder holder, final String benefitId, final String merchantId) {
        // Set again on every bind, replacing the listener a recycled row carried, so a tap opens
        // the benefit now shown rather than an earlier one.
        holder.booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TrainTicketBenefitDetailActivity.class);
                intent.putExtra("benefitId", benefitId);
                intent.putExtra("merchantId", merchantId);
                // The request code comes from OperationType.bizHaveResultCode, so the launching
                // activity can match it when the result arrives.
                activity.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    @Override
    public int getCount() {
        return benefits.size();
    }

    @Override
    public Object getItem(int position) {
        return benefits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle: the layout is inflated and its
        // children looked up once, then kept in the tag so reused rows skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_train_ticket_benefit_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.benefitId = (TextView) convertView.findViewById(R.id.benefit_id);
            holder.benefitName = (TextView) convertView.findViewById(R.id.benefit_name);
            holder.faceValue = (TextView) convertView.findViewById(R.id.benefit_faceValue);
            holder.cutDown = (TextView) convertView.findViewById(R.id.benefit_cunDown);
            holder.realValue = (TextView) convertView.findViewById(R.id.benefit_real_value);
            holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            holder.booking = (LinearLayout) convertView.findViewById(R.id.booking);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing icon sets the default picture explicitly, so a recycled row never keeps the
        // previous benefit's image.
        Object benefitIcon = benefits.get(position).get("benefitIcon");
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.icon_product);
        }
        // String.valueOf turns a missing id into the text "null", and that same text is sent as
        // the benefitId extra.
        String id = String.valueOf(benefits.get(position).get("id"));
        holder.benefitId.setText(id);
        String name = String.valueOf(benefits.get(position).get("name"));
        holder.benefitName.setText(name);
        Object faceValueObj = benefits.get(position).get("faceValue");
        Object cutDownObj = benefits.get(position).get("cutDown");
        // Amounts are set only when both are present; otherwise the three amount views are emptied.
        // Non-numeric text throws NumberFormatException.
        if (faceValueObj != null && cutDownObj != null) {
            BigDecimal faceValue = new BigDecimal(faceValueObj.toString());
            holder.faceValue.setText(faceValue.stripTrailingZeros().toPlainString());
            BigDecimal cutDown = new BigDecimal(cutDownObj.toString());
            holder.cutDown.setText(cutDown.stripTrailingZeros().toPlainString());
            // Example: faceValue "20.00" and cutDown "5.50" show as 20, 5.5 and 14.5;
            // toPlainString keeps a value like 100 from printing as 1E+2 once its zeros are
            // stripped.
            BigDecimal realValue = faceValue.subtract(cutDown);
            holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
        } else {
            holder.faceValue.setText("");
            holder.cutDown.setText("");
            holder.realValue.setText("");
        }
        // merchantId also passes through String.valueOf, so a missing value is sent as "null".
        bindBenefitClick(holder, id, String.valueOf(benefits.get(position).get("merchantId")));
        return convertView;
    }

    /**
     * Caches one row's child views in the row's tag so rebinding avoids findViewById.
     */
    public final class ViewHolder {

        public ImageView icon;

        public TextView benefitId;

        public TextView benefitName;

        public TextView faceValue;

        public TextView cutDown;

        public TextView realValue;

        public CardView cardView;

        public LinearLayout booking;
    }

}
