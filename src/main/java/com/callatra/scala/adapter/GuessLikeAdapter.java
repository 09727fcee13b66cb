/*
 * Binds "guess like" benefit cards in a RecyclerView and routes a tapped card to a detail screen.
 * Binding writes each map's image, id, category ("classify1"), merchant id, name and prices into
 * the card's views, and the price shown is faceValue minus cutDown. The card's text views also act
 * as per-row storage: the click handler reads the category and merchant id back from them, picks
 * an activity by matching the category against ServiceCategory codes, and starts it with the
 * merchant id as an extra.
 */
package com.callatra.scala.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.biz.food.FoodMerchantDetailActivity;
import com.callatra.scala.activity.biz.hotel.HotelMerchantDetailActivity;
import com.callatra.scala.activity.biz.movie.MovieMerchantDetailActivity;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketMerchantDetailActivity;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.util.ImageLoader;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class GuessLikeAdapter extends RecyclerView.Adapter<GuessLikeAdapter.ViewHolder> {

    /**
     * Used by the holders' click handler to build the Intent and start the target activity.
     */
    private Context context;
    private List<Map<String, Object>> data;

    public GuessLikeAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    public GuessLikeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // while leaving the attaching to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_guess_like_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A missing icon falls back to the placeholder drawable, so a recycled holder never keeps
        // the previous card's image.
        Object benefitIcon = data.get(position).get("benefitIcon");
        if (benefitIcon != null) {
            //设置顶部图片
            ImageLoader.display(benefitIcon.toString(), holder.image);
        } else {
            holder.image.setImageResource(R.drawable.icon_product);
        }
        // String.valueOf turns a missing key into the text "null" rather than throwing.
        String benefitId = String.valueOf(data.get(position).get("id"));
        holder.benefitId.setText(benefitId);
        // This text is later parsed with Long.parseLong in onClick, so "classify1" must be an
        // integer value; "null" or a decimal string would throw NumberFormatException on tap.
        String benefitBiz = String.valueOf(data.get(position).get("classify1"));
        holder.benefitBiz.setText(benefitBiz);
        String merchantId = String.valueOf(data.get(position).get("merchantId"));
        holder.merchantId.setText(merchantId);
        String benefitName = String.valueOf(data.get(position).get("name"));
        holder.benefitName.setText(benefitName);

        Object faceValue = data.get(position).get("faceValue");
        Object cutDown = data.get(position).get("cutDown");
        // Prices are shown only when both values exist, for example faceValue 100.00 and cutDown
        // 15.50 show "100", "15.5" and "84.5"; toPlainString keeps stripped values such as 1E+2 in
        // plain digits.
        if (faceValue != null && cutDown != null) {
            BigDecimal faceValueBigDecimal = new BigDecimal(faceValue.toString());
            holder.benefitFaceValue.setText(faceValueBigDecimal.stripTrailingZeros().toPlainString());
            BigDecimal cutDownBigDecimal = new BigDecimal(cutDown.toString());
            holder.benefitCunDown.setText(cutDownBigDecimal.stripTrailingZeros().toPlainString());
            BigDecimal realValueBigDecimal = faceValueBigDecimal.subtract(cutDownBigDecimal);
            holder.benefitRealValue.setText(realValueBigDecimal.stripTrailingZeros().toPlainString());
        } else {
            // Cleared when either value is missing, so a reused holder does not keep the previous
            // card's prices.
            holder.benefitFaceValue.setText("");
            holder.benefitCunDown.setText("");
            holder.benefitRealValue.setText("");
        }
    }

    /**
     * Registers itself as the click listener of the whole item view, so a tap anywhere on the card
     * triggers the lookup below.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView benefitId;
        public TextView benefitBiz;
        public TextView merchantId;
        public TextView benefitName;
        public TextView benefitFaceValue;
        public TextView benefitCunDown;
        public TextView benefitRealValue;
        public CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            benefitId = itemView.findViewById(R.id.benefit_id);
            benefitBiz = itemView.findViewById(R.id.benefit_biz);
            merchantId = itemView.findViewById(R.id.merchant_id);
            benefitName = itemView.findViewById(R.id.benefit_name);
            benefitFaceValue = itemView.findViewById(R.id.benefit_faceValue);
            benefitCunDown = itemView.findViewById(R.id.benefit_cunDown);
            benefitRealValue = itemView.findViewById(R.id.benefit_real_value);
            cardView = itemView.findViewById(R.id.cardView);
            itemView.setOnClickListener(this);
        }

        //单击查看商家详情
        @Override
        public void onClick(View v) {
            long biz = Long.parseLong(benefitBiz.getText().toString());
            // Each category is tested with its own independent if, so the class chosen is the last
            // one whose code equals biz.
            Class targetActivity = null;
            if (ServiceCategory.手机充值.getCode() == biz) {
                targetActivity = TopUpActivity.class;
            }
            if (ServiceCategory.美食.getCode() == biz) {
                targetActivity = FoodMerchantDetailActivity.class;
            }
            if (ServiceCategory.酒店民宿.getCode() == biz) {
                targetActivity = HotelMerchantDetailActivity.class;
            }
            if (ServiceCategory.电影演出.getCode() == biz) {
                targetActivity = MovieMerchantDetailActivity.class;
            }
            if (ServiceCategory.火车票机票.getCode() == biz) {
                targetActivity = TrainTicketMerchantDetailActivity.class;
            }
            Intent intent = new Intent(context, targetActivity);
            //将商家id传到目标活动
            intent.putExtra("merchantId", merchantId.getText());
            // The extra holds the text view's CharSequence rather than a String, so the receiving
            // activity sees it under "merchantId" as a CharSequence.
            context.startActivity(intent);
        }
    }
}
