/*
 * Shows past search keywords as RecyclerView rows and, when a row is tapped, opens the result
 * screen chosen by the adapter's type code, passing the tapped keyword along. onCreateViewHolder
 * and onBindViewHolder hand off to inflateHolder and bindKeyword. Each HistoryViewHolder registers
 * itself as its row's click listener and reads mContext and type from its enclosing adapter.
 */
package com.callatra.scala.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.biz.food.FoodSearchResultActivity;
import com.callatra.scala.activity.biz.hotel.HotelSearchResultActivity;
import com.callatra.scala.activity.biz.movie.MovieSearchResultActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketSearchResultActivity;
import com.callatra.scala.activity.search.SearchResultActivity;
import com.callatra.scala.enums.ServiceCategory;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter {

    /**
     * HistoryViewHolder is an inner class, so every holder reads the context and type of the
     * adapter that made it.
     */
    private Context mContext;
    /**
     * Compared against ServiceCategory codes when a row is tapped, to pick the activity to start.
     */
    private int type;
    private List<String> keywords;

    public SearchHistoryAdapter(Context context, int type, List<String> keywords) {
        this.keywords = keywords;
        this.mContext = context;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used, because every row has the same layout.
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes HistoryViewHolder instances.
        bindKeyword((HistoryViewHolder) holder, position);
    }

    public void bindKeyword(HistoryViewHolder viewHolder, int position) {
        // String.valueOf turns a null entry into the text "null" instead of throwing.
        String keyword = String.valueOf(keywords.get(position));

        viewHolder.keywordText.setText(keyword);
    }

    public HistoryViewHolder inflateHolder(
            ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved against it.
        View rowView = inflater.inflate(
                R.layout.activity_search_history_list_item,
                parent,
                false
        );

        return new HistoryViewHolder(rowView);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView keywordText;

        public HistoryViewHolder(View containerView) {
            super(containerView);

            keywordText = (TextView) containerView.findViewById(R.id.keyword);
            // The whole row, not only its text, responds to taps.
            containerView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The first two checks form an if/else chain, but the later checks are separate ifs.
            // Where codes overlap, the last matching category wins. If no category matches,
            // targetActivity stays null.
            Class targetActivity = null;
            // 搜索
            if (ServiceCategory.搜索.getCode() == type) {
                targetActivity = SearchResultActivity.class;
            } else
                // 吃
                if (ServiceCategory.美食.getCode() == type) {
                targetActivity = FoodSearchResultActivity.class;
            }

            // 住宿
            if (ServiceCategory.酒店民宿.getCode() == type) {
                targetActivity = HotelSearchResultActivity.class;
            }

            // 娱乐
            if (ServiceCategory.电影演出.getCode() == type) {
                targetActivity = MovieSearchResultActivity.class;
            }

            // 旅行
            if (ServiceCategory.火车票机票.getCode() == type) {
                targetActivity = TrainTicketSearchResultActivity.class;
            }

            Intent intent = new Intent(mContext, targetActivity);
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, so this flag lets any mContext be used.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The keyword is read back from the row's TextView, which holds the text bindKeyword
            // last set.
            intent.putExtra("keyword", keywordText.getText().toString());
            mContext.startActivity(intent);
        }
    }
}
