/*
 * Binds benefit records to cards in a RecyclerView and routes a tapped card to the screen for its
 * business category. The holder stores the id, biz and merchant id on the card as text, and the
 * click handler reads them back from those views rather than from the list. The price text comes
 * from BigDecimal arithmetic on faceValue and cutDown. The caller owns the list; the adapter keeps
 * a reference to it and reads it at bind time.
 */
package com.callatra.scala.activity.benefit;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.biz.food.FoodMerchantDetailActivity;
import com.callatra.scala.activity.biz.hotel.HotelMerchantDetailActivity;
import com.callatra.scala.activity.biz.movie.MovieMerchantDetailActivity;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketMerchantDetailActivity;
import com.callatra.scala.util.ImageLoader;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Binds benefit maps to cards. Each map is read by the keys id, biz, merchantId, name,
 * benefitIcon, faceValue and cutDown. Tapping a card opens a merchant detail screen (for phone
 * top-up, the top-up screen) chosen by the biz code.
 */
public class BenefitListAdapter extends RecyclerView.Adapter {

    /**
     * Each entry is one benefit keyed by field name; this is the caller's list, not a copy, so
     * caller changes show up after a notify.
     */
    private List<Map<String, Object>> benefits;

    /**
     * Each holder's click uses the context passed to its own adapter.
     */
    private Context context;

    /**
     * Both arguments are stored as given; the context is later used to start detail screens.
     */
    public BenefitListAdapter(Context context, List<Map<String, Object>> benefits) {
        this.context = context;
        this.benefits = benefits;
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the caller must notify after it adds or removes entries.
        return benefits.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row uses the same holder type, so viewType is passed on without being checked.
        return createBenefitHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns BenefitViewHolder instances.
        BenefitViewHolder viewHolder = (BenefitViewHolder) holder;
        bindBenefit(viewHolder, position);
    }

    /**
     * A missing key shows as the text "null" through String.valueOf rather than failing. The three
     * price views are written only when both faceValue and cutDown are present; otherwise they are
     * emptied.
     */
    public void bindBenefit(BenefitViewHolder holder, int position) {
        // With no icon the placeholder drawable is set explicitly, so a recycled card never keeps
        // the previous card's image.
        Object benefitIcon = benefits.get(position).get("benefitIcon");
        if (benefitIcon != null) {
            ImageLoader.display(benefitIcon.toString(), holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.icon_product);
        }

        String benefitId = String.valueOf(benefits.get(position).get("id"));
        holder.benefitId.setText(benefitId);

        // The biz code is shown as text because onClick later parses it back from this view to
        // choose the target screen.
        String biz = String.valueOf(benefits.get(position).get("biz"));
        holder.biz.setText(biz);

        // The merchant id is kept in a view for the same reason; onClick sends this text as the
        // merchantId extra.
        holder.merchantId.setText(String.valueOf(benefits.get(position).get("merchantId")));
        holder.benefitName.setText(String.valueOf(benefits.get(position).get("name")));

        Object faceValue = benefits.get(position).get("faceValue");
        Object cutDown = benefits.get(position).get("cutDown");
        if (faceValue != null && cutDown != null) {
            // Both values are parsed from their string form, so a non-numeric value makes the
            // BigDecimal constructor throw.
            BigDecimal bigFaceValue = new BigDecimal(faceValue.toString());
            // stripTrailingZeros with toPlainString drops trailing zeros without scientific
            // notation, so 50.00 shows as 50 and 100 shows as 100, not 1E+2.
            holder.faceValue.setText(bigFaceValue.stripTrailingZeros().toPlainString());

            BigDecimal bigCutDownValue = new BigDecimal(cutDown.toString());
            holder.cutDown.setText(bigCutDownValue.stripTrailingZeros().toPlainString());

            // The price after the cut is faceValue minus cutDown; for example 50.00 minus 8.50 is
            // 41.50, which is shown as 41.5.
            BigDecimal realValue = bigFaceValue.subtract(bigCutDownValue);
            holder.realValue.setText(realValue.stripTrailingZeros().toPlainString());
        } else {
            // Clearing these views matters because holders are reused, and old prices would
            // otherwise remain on a card with no price data.
            holder.faceValue.setText("");
            holder.cutDown.setText("");
            holder.realValue.setText("");
        }
    }

    /**
     * The item is inflated with attachToRoot set to false because the RecyclerView attaches the
     * view itself.
     */
    public BenefitViewHolder createBenefitHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_benefit_list_item, parent, false);
        return new BenefitViewHolder(view);
    }

    /**
     * A non-static inner class, so each holder reaches the outer adapter's context when it starts
     * a screen.
     */
    class BenefitViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public CardView card;
        public TextView benefitId;
        public TextView biz;
        public TextView merchantId;
        public TextView benefitName;
        public TextView faceValue;
        public TextView cutDown;
        public TextView realValue;

        public BenefitViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            benefitId = (TextView) itemView.findViewById(R.id.benefit_id);
            biz = (TextView) itemView.findViewById(R.id.biz);
            merchantId = (TextView) itemView.findViewById(R.id.merchant_id);
            benefitName = (TextView) itemView.findViewById(R.id.benefit_name);
            faceValue = (TextView) itemView.findViewById(R.id.benefit_faceValue);
            cutDown = (TextView) itemView.findViewById(R.id.benefit_cunDown);
            realValue = (TextView) itemView.findViewById(R.id.benefit_real_value);
            card = (CardView) itemView.findViewById(R.id.cardView);
            // The whole card is clickable, not just one child view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The biz text must hold a whole number; parseLong throws on anything else.
            long bizCode = Long.parseLong(biz.getText().toString());

            // the business code decides which merchant detail screen opens
            Class targetActivity = null;
            // Top-up and food share one if/else-if, and the other three categories are tested by
            // separate ifs after it, so a code that matches a later test replaces any earlier
            // choice.
            if (ServiceCategory.手机充值.getCode() == bizCode) {
                targetActivity = TopUpActivity.class;
            } else if (ServiceCategory.美食.getCode() == bizCode) {
                targetActivity = FoodMerchantDetailActivity.class;
            }

            if (ServiceCategory.酒店民宿.getCode() == bizCode) {
                targetActivity = HotelMerchantDetailActivity.class;
            }
            if (ServiceCategory.电影演出.getCode() == bizCode) {
                targetActivity = MovieMerchantDetailActivity.class;
            }
            if (ServiceCategory.火车票机票.getCode() == bizCode) {
                targetActivity = TrainTicketMerchantDetailActivity.class;
            }

            Intent detailIntent = new Intent(context, targetActivity);
            // The new-task flag is set even though the context passed in is an activity.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The target screen reads this under the key merchantId.
            detailIntent.putExtra("merchantId", merchantId.getText());
            context.startActivity(detailIntent);
        }
    }
}
