/*
 * Shows the signed-in user's orders in a paged, pull-to-refresh list with four status tabs, or
 * only a login button when no token is stored. onCreateView finds the widgets and attaches
 * listeners, then either loads the first page or hides the list. Tab taps, pull-to-refresh and
 * returning activities call getOrderDataAndRefresh with the reload flag set, which resets paging.
 * Scrolling near the bottom calls it without the flag to append the next page. These paths share
 * pageNo, totalPage, orderStatus, token and the pending handler, and each response updates that
 * state before the list is redrawn.
 */
package com.callatra.scala.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.order.OrderDetailActivity;
import com.callatra.scala.activity.SettingActivity;
import com.callatra.scala.adapter.OrderListAdapter;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// 我的页签，用户进入存储不为空，
// 显示订单列表，不显示登录按钮
// 调用获取订单列表，并显示
// 点击订单进入订单详情
public class MineFragment extends Fragment {

    /**
     * Set from the hosting activity in onCreate and used for every Toast, Intent, color lookup and
     * preference read, so the fragment must be attached before any of these run.
     */
    private Context context;
    private View rootView;

    private TextView setting;

    // 我的订单，分页订单，每页10条，
    private List<Map<String, Object>> dataForShow = new ArrayList<Map<String, Object>>();
    /**
     * A reload render in refresh replaces this adapter, so other code must reach it through this
     * field and not keep its own reference.
     */
    private OrderListAdapter orderListAdapter;


    // key值，存
    private String token;
    // http分页
    private int pageNo = 1;
    // 上一次的总页数
    private int totalPage = 0;
    // 订单状态
    private int orderStatus = 9;
    // 列表等待其应答的分页请求，没有在途请求时为 null
    private Handler pending;

    private LinearLayout lineAllOrder;
    private TextView allOrder;

    private LinearLayout lineWaitPay;
    private TextView waitPay;

    private LinearLayout lineWaitConsume;
    private TextView waitConsume;

    private LinearLayout lineWaitOpinion;
    private TextView waitOpinion;

    private LinearLayout orderList;

    /**
     * Tab whose label is painted red. selectTab turns it black before highlighting the next one.
     * It stays null until the logged-in setup or a tap assigns it.
     */
    TextView selectedTab;

    private Button buttonLogin;

    private ListView listView;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragement_mine, container, false);
        this.listView = rootView.findViewById(R.id.list_view);
        this.setting = rootView.findViewById(R.id.setting);

        this.lineAllOrder = rootView.findViewById(R.id.line_all_order);
        this.allOrder = rootView.findViewById(R.id.all_order);

        this.lineWaitPay = rootView.findViewById(R.id.line_wait_pay);
        this.waitPay = rootView.findViewById(R.id.wait_pay);

        this.lineWaitConsume = rootView.findViewById(R.id.line_wait_consume);
        this.waitConsume = rootView.findViewById(R.id.wait_consume);

        this.lineWaitOpinion = rootView.findViewById(R.id.line_wait_opinion);
        this.waitOpinion = rootView.findViewById(R.id.wait_opinion);

        this.swipeRefreshLayout = rootView.findViewById(R.id.mine_refresh_layout);
        this.buttonLogin = (Button)rootView.findViewById(R.id.button_login);
        this.orderList = rootView.findViewById(R.id.order_list);


        // These listeners are attached in both login states. The tab listeners are attached only
        // once a token exists.
        setAdapter(inflater, container);
        setOnItemClickListener();
        setOnScrollListener();
        setOnRefreshListener();
        setSettingOnClick();


        // 存在令牌，说明已登录
        if(this.isLogin()) {
            // 发起一次查询，显示页面
            allOrder.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
            // Starts on the all-orders tab, which matches orderStatus's initial value of 9, so the
            // first load and the highlighted tab agree.
            selectedTab = allOrder;
            setAllOrderOnClick();
            setWaitPayOrderOnClick();
            setWaitConsumeOrderOnClick();
            setWaitOpinionOrderOnClick();
            setLoginButtonIsVisibility(View.GONE);
            getOrderDataAndRefresh(token, true);
        } else {
            // With no token the list is hidden and no request is sent. setLoginButtonIsVisibility
            // also attaches the button's click handler.
            setOrderListIsVisibility(View.GONE);
            setLoginButtonIsVisibility(View.VISIBLE);
        }

        return rootView;

    }

    private void setSettingOnClick() {
        this.setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MineFragment.this.context, SettingActivity.class);
                // The settings screen's result comes back through onActivityResult under the
                // request code from OperationType.logout.
                MineFragment.this.startActivityForResult(intent, OperationType.logout.getCode());
            }
        });
    }

    private void setAllOrderOnClick() {


        this.lineAllOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(allOrder);

                // 9 is the same filter value the fragment starts with, so this tab returns to the
                // initial list.
                orderStatus = 9;
                getOrderDataAndRefresh(token, true);

            }
        });
    }

    private void setWaitPayOrderOnClick() {
        this.lineWaitPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitPay);
                // Setting the filter and reloading together resets pageNo to 1, so pages from the
                // previous tab are never appended to this one.
                orderStatus = OrderStatus.待支付.getCode();
                getOrderDataAndRefresh(token, true);
            }
        });
    }

    private void setWaitConsumeOrderOnClick() {
        this.lineWaitConsume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitConsume);
                orderStatus = OrderStatus.待消费.getCode();
                getOrderDataAndRefresh(token, true);
            }
        });
    }

    private void setWaitOpinionOrderOnClick() {
        this.lineWaitOpinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitOpinion);
                orderStatus = OrderStatus.待评价.getCode();
                getOrderDataAndRefresh(token, true);
            }
        });
    }

    /**
     * Keeps exactly one tab label red. The null check covers a user who logged in after the view
     * was created, when no tab had been highlighted yet.
     */
    private void selectTab(TextView tab) {
        if(selectedTab != null) {
            selectedTab.setTextColor(ContextCompat.getColor(context, R.color.md_black_1000));

        }
        tab.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
        selectedTab = tab;
    }

    private boolean isLogin() {
        // Caches the stored token in the field as a side effect, and later requests reuse it. A
        // missing or blank value counts as logged out.
        token = PrefsHelper.getString(context, "customer", "token");
        if (StringUtils.isNotBlank(token)) {
            return true;
        }
        return false;
    }

    private void setAdapter(LayoutInflater inflater, ViewGroup container) {

        orderListAdapter = new OrderListAdapter(context, MineFragment.this, dataForShow);

        listView.setAdapter(orderListAdapter);
    }

    private void setOnRefreshListener() {
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // 分页信息全部清空
                getOrderDataAndRefresh(token, true);
            }
        });
    }

    private void setOnScrollListener() {
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible row is within two rows of the end.
                // Example: with 10 rows, first visible 5 and 4 visible, 9 > 8, so a load starts;
                // with 3 visible, 8 > 8 fails. Row 0 at the top is excluded, so a short list that
                // fits the screen does not keep requesting. The pending check absorbs repeated
                // scroll events.
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount > totalItemCount - 2)) {
                    getOrderDataAndRefresh(token, false);
                }
            }
        });
    }

    private void setOnItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MineFragment.this.context, OrderDetailActivity.class);
                // The order id comes from the tapped row's order_id text view, not from
                // dataForShow, so the adapter's row layout must fill that view.
                intent.putExtra("orderId", ((TextView) view.findViewById(R.id.order_id)).getText().toString());
                startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    /**
     * This runs each time the button is shown. setOnClickListener replaces the previous listener,
     * so clicks do not stack.
     */
    private void setOnclickListenerForLoginButton(Button buttonLogin) {
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineFragment.this.context, LoginActivity.class);
                startActivityForResult(intent, OperationType.login.getCode());
            }
        });
    }

    private void setLoginButtonIsVisibility(int visibility) {
        buttonLogin.setVisibility(visibility);
        if (View.VISIBLE == visibility) {
            setOnclickListenerForLoginButton(this.buttonLogin);
        }
    }

    private void setOrderListIsVisibility(int visibility) {
        orderList.setVisibility(visibility);
    }

    /**
     * Resets paging to page 1 with the total unknown, since totalPage 0 disables the end-of-pages
     * check. It also empties the rows so nothing stale shows while the new first page loads.
     */
    private void init() {

        // 分页信息清空
        this.pageNo = 1;
        this.totalPage = 0;

        // 数据容器清空
        dataForShow.clear();
        orderListAdapter.notifyDataSetChanged();
    }

    // 调用获取订单list的接口，并把结果显示出来
    // 刷新调用，或者下滑调用
    public synchronized void getOrderDataAndRefresh(String tokenInner, boolean isReLoad) {

        // A reload clears state and then always sends, even while another request is in flight.
        // Storing the new handler in pending below makes the older response be ignored.
        if(isReLoad) {
            init();
        }

        // 已有一页在途，等它的应答
        if (!isReLoad && pending != null) {
            return;
        }

        // totalPage 0 means no page count is known yet. Example: with totalPage 3, pageNo is 4
        // after three successful responses, so further scrolls return here without sending.
        if (totalPage != 0 && pageNo > totalPage) {
            return;
        }
        // 获取数据
        String path = "/order-service/orderAction/getPage?" +
                "&orderStatus=" + orderStatus +
                "&pageSize=" + 10 +
                "&pageNo=" + pageNo;
        // The new handler is stored in pending before the request goes out. It binds to the
        // calling thread's looper, so handleMessage runs on the UI thread for the listeners in
        // this class.
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + path, tokenInner, pending = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 刷新或切换状态之前发出的请求，其应答丢弃
                if (this != pending) {
                    return;
                }
                // Clearing pending whatever the outcome lets the next scroll-triggered page
                // request through.
                pending = null;

                // what == 1 marks a delivered response, whose body is the JSON string under the
                // "value" key. Any other value is shown as a network error.
                if (msg.what == 1) {

                    JSONObject responseJSON = getResponseJson(msg);
                    int code = responseJSON.getIntValue("code");
                    if (code ==  ApiStatus.SUCCESS.getCode()) {

                        JSONObject jsonObject = getData(responseJSON);
                        // When totalCount is 0, totalPage stays 0 and no rows are added, but
                        // pageNo still advances below.
                        if(getTotalCount(jsonObject) > 0) {
                            setTotalPage(jsonObject);
                            addToDataSet(getModelList(jsonObject));
                        }
                        // 应答成功后才翻页，失败的页会再请求
                        increasePageNo();
                    }
                    else if(code ==  ApiStatus.NO_LOGIN.getCode()){
                        // An expired login drops the stored token and swaps the list for the login
                        // button. The token field keeps its old value until a login result
                        // re-reads it.
                        PrefsHelper.removePref(context, "customer", "token");
                        setOrderListIsVisibility(View.GONE);
                        setLoginButtonIsVisibility(View.VISIBLE);
                    }else {
                        Toast toast = Toast.makeText(context, responseJSON.getString("msg"), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                }else{
                    // 异常
                    Toast toast = Toast.makeText(context, ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
                // This runs for every outcome, so the spinner always stops and a reload still
                // installs a fresh adapter. isReLoad is the value captured when this request was
                // sent.
                refresh(isReLoad);
                stopRefreshing();
            }
        });
    }

    private Integer getTotalCount(JSONObject jsonObject){
        return jsonObject.getInteger("totalCount");
    }

    private JSONObject getResponseJson(Message msg){
        // The body must be a JSON object at top level, since the parse result is cast to
        // JSONObject.
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private JSONObject getData(JSONObject jsonObject) {
        return jsonObject.getJSONObject("data");
    }

    private void setTotalPage(JSONObject data) {
        // getOrderDataAndRefresh compares this value with pageNo to stop requesting past the last
        // page.
        totalPage = data.getInteger("totalPage");
    }

    private List<Map<String, Object>> getModelList(JSONObject data) {
        String json = ((JSONArray) data.get("list")).toJSONString();
        // Round-trips the array through a JSON string so the rows come back as plain maps for the
        // adapter.
        return (List<Map<String, Object>>) JSONArray.parse(json);
    }

    private void increasePageNo() {
        pageNo++;
    }

    private void addToDataSet(List<Map<String, Object>> modelList) {
        dataForShow.addAll(modelList);
    }

    // 渲染页面
    private void refresh(boolean isReLoad) {
        // A reload installs a fresh adapter over dataForShow, which returns the list to its top.
        // An append only notifies the current adapter, so the scroll position is kept.
        if(isReLoad) {
            orderListAdapter = new OrderListAdapter(context, MineFragment.this, dataForShow);
            listView.setAdapter(orderListAdapter);
            listView.setEnabled(true);
        } else {
            orderListAdapter.notifyDataSetChanged();
        }

    }


    // 页面回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are matched as literals here, while the startActivityForResult calls pass
        // OperationType codes. The two must agree for a result to be handled.
        switch (requestCode) {
            case 1:
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    // A fragment created while logged out never attached the tab listeners, so
                    // this case attaches them here and re-reads the token before loading.
                    setAllOrderOnClick();
                    setWaitPayOrderOnClick();
                    setWaitConsumeOrderOnClick();
                    setWaitOpinionOrderOnClick();
                    setOrderListIsVisibility(View.VISIBLE);
                    setLoginButtonIsVisibility(View.GONE);
                    token = PrefsHelper.getString(context, "customer", "token");
                    getOrderDataAndRefresh(token, true);
                }
                break;
            case 2:
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    // 退出码，可以直接返回登录
                    setOrderListIsVisibility(View.GONE);
                    setLoginButtonIsVisibility(View.VISIBLE);
                    // Redraws with the current rows while the list itself is hidden behind the
                    // login button.
                    refresh(true);
                }
                break;
            case 9:
                // This case reloads whatever the result code is, unlike the other cases, which
                // require RESULT_SUCCESS.
                getOrderDataAndRefresh(token, true);
                break;
            case 8:
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    getOrderDataAndRefresh(token, true);
                }
                break;
        }

    }

}
