/*
 * Binds a list of benefit maps into RecyclerView rows and turns a row tap into either an order or
 * a web page. bindHolder copies each map's fields into TextViews, and the row's click handler
 * later reads those same TextViews back, so the views double as the row's state. A row whose
 * marketing URL text is blank submits an order for one unit of that benefit through
 * OrderSubmitter. The order uses the customer token from preferences and the phone held by the
 * TopUpActivity. A row with a URL opens WebViewActivity instead.
 */
package com.callatra.scala.activity.biz.topUp;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.callatra.scala.R;
import com.callatra.scala.activity.webView.WebViewActivity;
import com.callatra.scala.service.OrderSubmitter;
import com.callatra.scala.util.JsonListHelper;
import com.callatra.scala.util.PrefsHelper;
import com.loading.dialog.widget.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopUpBenefitAdapter extends RecyclerView.Adapter<TopUpBenefitAdapter.BenefitViewHolder> {

    /**
     * Backing data, one map per row; the list passed in is stored as is, not copied, so the
     * caller's later changes show after a notify.
     */
    private List<Map<String, Object>> items;

    /**
     * Needed both as the Context for dialogs and intents and for its phone field, which the order
     * extras read.
     */
    private TopUpActivity activity;

    public TopUpBenefitAdapter(TopUpActivity activity, List<Map<String, Object>> items) {

        this.items = items;

        this.activity = activity;

    }

    @Override
    public int getItemCount() {

        return items.size();
    }


    @Override
    public TopUpBenefitAdapter.BenefitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);

    }


    @Override
    public void onBindViewHolder(TopUpBenefitAdapter.BenefitViewHolder holder, int position) {

        bindHolder(holder, position);

    }

    /**
     * Each field goes through String.valueOf, so a missing key shows as the text "null" rather
     * than failing.
     */
    public void bindHolder(TopUpBenefitAdapter.BenefitViewHolder holder, int position) {

        holder.merchantIdText.setText(String.valueOf(items.get(position).get("merchantId")));

        holder.idText.setText(String.valueOf(items.get(position).get("id")));

        holder.nameText.setText(String.valueOf(items.get(position).get("name")));

        // A missing faceValue becomes the string "null", which the BigDecimal constructor rejects
        // with NumberFormatException.
        final BigDecimal faceValue = new BigDecimal(String.valueOf(items.get(position).get("faceValue")));

        // stripTrailingZeros alone would render 10.00 as 1E+1; toPlainString turns that back into
        // 10, and 12.50 shows as 12.5.
        holder.faceValueText.setText(faceValue.stripTrailingZeros().toPlainString());

        Object marketingUrl = items.get(position).get("marketingUrl");

        // An absent URL is stored as empty text so the click handler's blank check routes the row
        // to ordering; setting it empty also clears text left from a recycled row.
        if (marketingUrl != null) {
            holder.urlText.setText(String.valueOf(marketingUrl));
        } else {
            holder.urlText.setText("");
        }

        holder.descText.setText(String.valueOf(items.get(position).get("simpleDesc")));

    }

    public TopUpBenefitAdapter.BenefitViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_up_benefit_list_item, parent, false);

        return new TopUpBenefitAdapter.BenefitViewHolder(view);

    }


    class BenefitViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView merchantIdText;

        public TextView idText;

        public TextView nameText;

        public TextView faceValueText;

        public TextView descText;

        public TextView urlText;

        public BenefitViewHolder(View view) {

            super(view);

            merchantIdText = (TextView)view.findViewById(R.id.merchant_id);

            idText = (TextView)view.findViewById(R.id.benefit_id);

            nameText = (TextView) view.findViewById(R.id.benefit_name);

            faceValueText = (TextView) view.findViewById(R.id.face_value);

            descText = (TextView) view.findViewById(R.id.simple_desc);

            urlText = (TextView) view.findViewById(R.id.marketing_url);

            view.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {

            // Decides the action from the bound text, so a tap follows whatever bindHolder last
            // wrote into this holder.
            final String urlStr = urlText.getText().toString().trim();

            if (StringUtils.isBlank(urlStr)) {

                final LoadingDialog dialog = new LoadingDialog(activity);

                final String token = PrefsHelper.getString(activity, "customer", "token");

                final List<Long> benefitIds = new ArrayList<Long>();
                // The id is parsed back from the displayed text; a non-numeric id throws
                // NumberFormatException here.
                benefitIds.add(Long.parseLong(idText.getText().toString()));

                final List<Integer> benefitCounts = new ArrayList<Integer>();
                // One unit of the single benefit, at the same index as its id in benefitIds.
                benefitCounts.add(1);

                // Extra order fields, serialized to a JSON object string and sent alongside the
                // two JSON array strings.
                final Map<String, Object> extra = new HashMap<String, Object>();
                extra.put("phone", activity.phone);
                extra.put("type", 1);

                OrderSubmitter.submitOrder(activity, dialog, token, merchantIdText.getText().toString(), JsonListHelper.toJsonString(benefitIds),
                        JsonListHelper.toJsonString(benefitCounts), JSON.toJSONString(extra));

            } else {

                // With a URL, the row opens it in WebViewActivity, titled by the benefit name,
                // instead of ordering.
                Intent intent = new Intent(activity, WebViewActivity.class);

                intent.putExtra("url", urlStr);

                intent.putExtra("name", nameText.getText().toString());

                activity.startActivity(intent);

            }

        }

    }

}
