/*
 * Binds flow-function maps into RecyclerView rows and routes a tap either to TopUpFlowActivity or
 * to a web view. bindHolder writes each map's id, name, description and marketing URL into
 * TextViews. The click handler reads the URL back from its view, so the bound text decides the
 * action.
 */
package com.callatra.scala.activity.biz.topUp;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.util.NavigationHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopUpFlowFunctionAdapter  extends RecyclerView.Adapter<TopUpFlowFunctionAdapter.FunctionViewHolder> {

    private List<Map<String, Object>> items;

    /**
     * Used to start the next screen when a row is tapped.
     */
    private Context context;

    public TopUpFlowFunctionAdapter(Context context, List<Map<String, Object>> items) {

        this.context = context;

        this.items = items;

    }

    @Override
    public int getItemCount() {

        return items.size();
    }


    @Override
    public TopUpFlowFunctionAdapter.FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);

    }


    @Override
    public void onBindViewHolder(TopUpFlowFunctionAdapter.FunctionViewHolder holder, int position) {

        bindHolder(holder, position);

    }

    /**
     * Missing id, name or description keys show as the text "null" via String.valueOf.
     */
    public void bindHolder(TopUpFlowFunctionAdapter.FunctionViewHolder holder, int position) {

        holder.idText.setText(String.valueOf(items.get(position).get("id")));

        holder.nameText.setText(String.valueOf(items.get(position).get("name")));

        Object marketingUrl = items.get(position).get("marketingUrl");

        // A null URL is stored as empty text, which also clears a recycled row and sends a tap to
        // TopUpFlowActivity.
        if (marketingUrl != null) {
            holder.urlText.setText(String.valueOf(marketingUrl));
        } else {
            holder.urlText.setText("");
        }

        holder.descText.setText(String.valueOf(items.get(position).get("simpleDesc")));

    }

    public TopUpFlowFunctionAdapter.FunctionViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_up_flow_function_list_item, parent, false);

        return new TopUpFlowFunctionAdapter.FunctionViewHolder(view);

    }


    class FunctionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView idText;

        public TextView nameText;

        public TextView descText;

        public TextView urlText;

        public FunctionViewHolder(View view) {

            super(view);

            idText = (TextView)view.findViewById(R.id.benefit_id);

            nameText = (TextView) view.findViewById(R.id.benefit_name);

            descText = (TextView) view.findViewById(R.id.simple_desc);

            urlText = (TextView) view.findViewById(R.id.marketing_url);

            view.setOnClickListener(this);

        }


        @Override
        public void onClick(View v) {

            // Trimmed, so a URL made only of spaces counts as blank.
            final String urlStr = urlText.getText().toString().trim();

            if (StringUtils.isBlank(urlStr)) {

                // Blank URL: the row opens the flow top-up screen with no extras, so the tapped
                // row's id is not passed on.
                Intent intent = new Intent(context, TopUpFlowActivity.class);

                context.startActivity(intent);

            } else {

                // Otherwise the URL opens through NavigationHelper, titled by the row's name.
                NavigationHelper.startWebView(context, nameText.getText().toString(), urlStr);

            }

        }

    }

}
