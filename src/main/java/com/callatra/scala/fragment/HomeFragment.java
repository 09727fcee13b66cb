/*
 * Home tab with business shortcut buttons, a search box that opens the search screen, and a
 * two-column grid of recommended items loaded page by page from the search service. items is the
 * one list shared by the grid's adapter and the response handler; loadItems appends to it and
 * refreshAdapter either builds a new adapter for a fresh load or notifies the existing one. A
 * fresh load runs on view creation and on pull-to-refresh, and each scroll that comes to rest asks
 * for the next page. pending, pageNo and totalPages decide which answer is accepted and when
 * paging stops.
 */
package com.callatra.scala.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.activity.benefit.BenefitListAdapter;
import com.callatra.scala.activity.biz.food.FoodActivity;
import com.callatra.scala.activity.biz.hotel.HotelActivity;
import com.callatra.scala.activity.biz.movie.MovieActivity;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketActivity;
import com.callatra.scala.activity.search.SearchActivity;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    private BenefitListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchEdit;
    private LinearLayout topUpLayout;
    private LinearLayout foodLayout;
    private LinearLayout hotelLayout;
    private LinearLayout movieLayout;
    private LinearLayout trainTicketLayout;
    /**
     * The grid's adapter is built over this same list, so clearing or appending here changes what
     * the grid shows once it is notified.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * Next page to request, starting at 1; it moves up by one after each success answer, even one
     * with no items.
     */
    private int pageNo = 1;
    /**
     * Page count from the last non-empty answer; 0 means not yet known, which lets requests go
     * out.
     */
    private int totalPages = 0;
    // The page request whose answer the grid waits for; null when none is on its way.
    private Handler pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragement_home, container, false);
        // Views are bound first because every setup call below uses them.
        initialize();
        // 设置列表
        setupRecyclerView();
        // 设置滚动监听器
        setScrollListener();
        // 设置刷新监听器
        setRefreshListener();
        // 设置搜索监听器
        setSearchListener();
        // 加载“猜你喜欢”
        loadItems(true);
        // 设置业务键事件监听器
        setTopUpListener();
        setFoodListener();
        setHotelListener();
        setMovieListener();
        setTrainTicketListener();
        return rootView;
    }

    /**
     * 初始化
     */
    private void initialize() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.guess_like_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.home_refresh_layout);
        searchEdit = (EditText) rootView.findViewById(R.id.edit_text_search);
        topUpLayout = (LinearLayout) rootView.findViewById(R.id.line_biz_topUp);
        foodLayout = (LinearLayout) rootView.findViewById(R.id.line_biz_food);
        hotelLayout = (LinearLayout) rootView.findViewById(R.id.line_biz_hotel);
        movieLayout = (LinearLayout) rootView.findViewById(R.id.line_biz_movie);
        trainTicketLayout = (LinearLayout) rootView.findViewById(R.id.line_biz_train_ticket);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is taken before super.onCreate and is used later by the adapters, intents and
        // toasts; onCreate runs before onCreateView, so it is set by the time the views are built.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * 设置列表
     */
    private void setupRecyclerView() {
        // 设置两列网格布局
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // The first adapter wraps the still-empty items list; refreshAdapter replaces it on every
        // fresh load.
        adapter = new BenefitListAdapter(context, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 设置滚动监听器
     */
    private void setScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every idle state requests the next page, wherever the list rests. The guards in
                // loadItems stop this while a page is on its way and once pageNo passes totalPages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadItems(false);
                }
            }
        });
    }

    /**
     * 设置刷新监听器
     */
    private void setRefreshListener() {
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets paging and reloads page 1; stopRefreshing in the response handler
                // ends the spinner once the answer of the current request is in.
                loadItems(true);
            }
        });
    }

    /**
     * 设置搜索监听器
     */
    private void setSearchListener() {
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置充值键监听器
     */
    private void setTopUpListener() {
        topUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TopUpActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置美食键监听器
     */
    private void setFoodListener() {
        foodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FoodActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置酒店键监听器
     */
    private void setHotelListener() {
        hotelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HotelActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置电影键监听器
     */
    private void setMovieListener() {
        movieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MovieActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置火车票键监听器
     */
    private void setTrainTicketListener() {
        trainTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TrainTicketActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 加载“猜你喜欢”
     */
    public synchronized void loadItems(final boolean fresh) {

        // 重置分页
        if (fresh) {
            // A fresh load empties items at once, before any response arrives, and tells the grid.
            resetPaging();
        }

        // A page is on its way: the scroll waits for its answer.
        if (!fresh && pending != null) {
            // A fresh load skips this check: it goes out even while a page is pending and takes
            // over pending, so the older answer is dropped.
            return;
        }

        // 到底了
        if (totalPages != 0 && pageNo > totalPages) {
            // totalPages stays 0 until a non-empty response is seen, so the first request always
            // goes out. With totalPage 3, calls return here once the answer of page 3 is in.
            return;
        }

        // 经纬度(获取所在地商品需要)
        SharedPreferences prefs = PrefsHelper.getPrefs(context,
                "location");

        // URL
        StringBuffer url = new StringBuffer().
                append(BuildConfig.SERVER_URL).
                append("/search-service/searchAction/searchPageForGuessLike?").
                append("pageSize=10").
                append("&").
                append("pageNo=").
                append(pageNo).
                append("&").
                append("lon=").
                append(prefs.getString("longitude",
                        "113.413938")).
                append("&").
                append("lat=").
                append(prefs.getString("latitude",
                        "23.156322"));

        // Fixed coordinates are sent when no location is stored. The request is asynchronous:
        // synchronized covers only building and sending it.
        HttpClient.getInstance().get(url.toString(), null, pending = new Handler() {
            // Each call creates a new Handler and assigns it to pending in the same expression,
            // which lets the handler compare itself with pending when its answer comes.
            @Override
            public void handleMessage(Message msg) {
                // The answer of a request made before a refresh is dropped.
                if (this != pending) {
                    return;
                }
                // Clearing pending lets the next scroll request go out whatever the outcome,
                // failure included.
                pending = null;
                if (msg.what == 1) {
                    JSONObject jsonObject = parseResponse(msg);
                    // A success code with totalCount 0 adds nothing and leaves totalPages as it
                    // was, yet pageNo still moves on.
                    if (jsonObject.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = getData(jsonObject);
                        // 如果查询结果不为空
                        if (getTotalCount(data) > 0) {
                            // totalPages is overwritten by each non-empty answer, so the latest
                            // count from the server decides where paging stops.
                            setTotalPages(data);
                            addItems(parseItemList(data));
                        }
                        // The page advances only once its answer is in, so a failed page is asked
                        // again.
                        incrementPage();
                    } else {
                        ToastHelper.showToast(context, jsonObject.getString("msg"));
                    }
                } else {
                    ToastHelper.showToast(context, ErrorCode.NET_ERROR.getDescription());
                }
                // Runs on every accepted answer, success or not: a fresh load installs a new
                // adapter over items, a page load only notifies.
                refreshAdapter(fresh);
                stopRefreshing();
            }
        });

    }

    /**
     * 重置分页
     */
    private void resetPaging() {
        pageNo = 1;
        totalPages = 0;
        // The list is cleared in place, so items stays the same object the adapters were built
        // with.
        items.clear();
        // Notifying at once makes the grid drop the old rows before the new page arrives.
        adapter.notifyDataSetChanged();
    }

    /**
     * 结束刷新
     */
    private void stopRefreshing() {
        // Called after every accepted answer, scroll loads included, so the pull spinner ends
        // however the load was started.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * 页码数加1
     */
    private void incrementPage() {
        pageNo++;
    }

    /**
     * 解析响应
     */
    private JSONObject parseResponse(Message incomingMessage) {
        String json = incomingMessage.getData().getString("value");
        // The response body sits in the message bundle under value and has to parse to a JSON
        // object for the cast.
        return (JSONObject) JSON.parse(json);
    }

    /**
     * 获取数据
     */
    private JSONObject getData(JSONObject jsonObject) {
        // data holds the paging fields read below: totalCount, totalPage and list.
        return jsonObject.getJSONObject("data");
    }

    /**
     * 获取总数
     */
    private Integer getTotalCount(JSONObject jsonObject) {
        return jsonObject.getInteger("totalCount");
    }

    /**
     * 设置总页数
     */
    private void setTotalPages(JSONObject jsonObject) {
        totalPages = jsonObject.getInteger("totalPage");
    }

    /**
     * 解析商品列表
     */
    private List<Map<String, Object>> parseItemList(JSONObject jsonObject) {
        // The array is written back to text and parsed again so each entry comes out as a map for
        // the adapter; the raw List cast gives the declared element type without a check.
        JSONArray list = (JSONArray) jsonObject.get("list");
        String json = list.toJSONString();
        return (List) JSONArray.parse(json);
    }

    /**
     * 拼装商品列表
     */
    private void addItems(List<Map<String, Object>> jsonObjectList) {
        // Appends, so pages pile up in the order their answers arrive; only resetPaging empties
        // the list.
        items.addAll(jsonObjectList);
    }

    /**
     * 刷新适配器
     */
    private void refreshAdapter(boolean fresh) {
        // A fresh load gets a new adapter over items and re-enables the grid; a page append only
        // notifies the adapter already in place.
        if (fresh) {
            adapter = new BenefitListAdapter(context, items);
            recyclerView.setAdapter(adapter);
            recyclerView.setEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
