/*
 * Shows the signed-in customer's orders in a paged list filtered by status tabs, or a login button
 * when no token is stored. Every load goes through loadOrders, which builds a page URL from pageNo
 * and the optional orderStatus and sends it with the stored token. When its Handler gets the
 * answer, it appends rows to the shared orders list and redraws the adapter. Swipe refresh, tab
 * clicks and a successful login reset paging and ask for page one, while scrolling near the end
 * asks for the next page. Row clicks open the detail screen, long presses confirm and delete an
 * order, and results from the started screens come back through onActivityResult, which reloads or
 * swaps the list for the login button.
 */
package com.callatra.scala.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.order.OrderDetailActivity;
import com.callatra.scala.activity.order.OrderListAdapter;
import com.callatra.scala.activity.setting.SettingActivity;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MineOrderFragment extends Fragment {

    private View rootView;

    private ListView listView;

    private Context context;

    private OrderListAdapter orderAdapter;

    private SwipeRefreshLayout refreshLayout;

    private String token;

    private LinearLayout orderListLayout;

    private Button loginButton;

    private LinearLayout allOrderLayout;
    private TextView allOrderText;
    private LinearLayout waitPayLayout;
    private TextView waitPayText;
    private LinearLayout waitConsumeLayout;
    private TextView waitConsumeText;
    private LinearLayout waitOpinionLayout;
    private TextView waitOpinionText;

    /**
     * Tab label currently shown in red; selectTab turns it back to black before highlighting
     * another.
     */
    TextView selectedTab;

    private TextView settingView;

    /**
     * Status code sent as the orderStatus filter; null means the all-orders tab and leaves the
     * parameter out of the URL.
     */
    private Integer orderStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every later use of context (preferences, colors, toasts, intents) relies on this host
        // activity reference taken at creation.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragement_mine, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);
        settingView = (TextView) rootView.findViewById(R.id.setting);

        allOrderLayout = (LinearLayout) rootView.findViewById(R.id.line_all_order);
        allOrderText = (TextView) rootView.findViewById(R.id.all_order);
        waitPayLayout = (LinearLayout) rootView.findViewById(R.id.line_wait_pay);
        waitPayText = (TextView) rootView.findViewById(R.id.wait_pay);
        waitConsumeLayout = (LinearLayout) rootView.findViewById(R.id.line_wait_consume);
        waitConsumeText = (TextView) rootView.findViewById(R.id.wait_consume);
        waitOpinionLayout = (LinearLayout) rootView.findViewById(R.id.line_wait_opinion);
        waitOpinionText = (TextView) rootView.findViewById(R.id.wait_opinion);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mine_refresh_layout);
        loginButton = (Button) rootView.findViewById(R.id.button_login);
        orderListLayout = (LinearLayout) rootView.findViewById(R.id.order_list);

        // The adapter and list listeners are set up in both states, so a later login can show the
        // list without inflating again; the tab listeners are wired only once a token exists, here
        // or in onActivityResult.
        initList(inflater, container);
        setupItemClick();
        setupItemLongClick();
        setupScrollLoading();
        setupRefresh();
        setupSettingClick();

        // isLoggedIn also stores the token that every later request sends.
        if (isLoggedIn()) {
            allOrderText.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
            // The all-orders tab starts as the selected one, so the first selectTab call turns it
            // black.
            selectedTab = allOrderText;
            setupAllOrderTab();
            setupWaitPayTab();
            setupWaitConsumeTab();
            setupWaitOpinionTab();
            setLoginVisibility(View.GONE);
            loadOrders(token, true);
        } else {
            setOrderListVisibility(View.GONE);
            setLoginVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * 判断用户是否处于登录状态
     */
    private boolean isLoggedIn() {
        // The token field is refreshed from preferences here as a side effect; a missing or blank
        // value counts as logged out.
        token = PrefsHelper.getString(context, "customer", "token");
        if (StringUtils.isNotBlank(token)) {
            return true;
        } else {
            return false;
        }
    }

    private void setupRefresh() {
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrders(token, true);
            }
        });
    }

    private void setupScrollLoading() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 10 rows, firstVisibleItem 4 and 5 visible, 9 > 8 so the next page is asked
                // for; a list resting at its top, including an empty one, never asks. This fires
                // on every scroll frame, so the pending check in loadOrders is what stops
                // duplicate requests.
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) > totalItemCount - 2) {
                    loadOrders(token, false);
                }
            }
        });
    }

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, OrderDetailActivity.class);
                // The order id comes from the row's text view, not from the orders list.
                TextView idView = (TextView) view.findViewById(R.id.order_id);
                intent.putExtra("orderId", idView.getText().toString());
                // The result of the detail screen returns through onActivityResult.
                startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    private void setupItemLongClick() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final TextView idView = (TextView) view.findViewById(R.id.order_id);
                // position indexes orders directly because the adapter is built over this same
                // list.
                final Map<String, Object> order = orders.get(position);

                final Dialog dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.dialog_delete_order);
                // Touches outside do not close the dialog, so it ends through its two buttons or
                // the back key.
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.show();
                View cancelTextView = dialog.findViewById(R.id.tv_cancel);
                cancelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                View sureTextView = dialog.findViewById(R.id.tv_sure);
                sureTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The row's id text must parse as a long, or parseLong throws
                        // NumberFormatException.
                        deleteOrder(order, Long.parseLong(idView.getText().toString()));
                    }
                });
                // Returning true consumes the long press, so the item click does not also open the
                // detail screen.
                return true;
            }
        });
    }

    private void initList(LayoutInflater inflater, ViewGroup container) {
        // The adapter reads the orders list itself, so later changes to orders show after a notify
        // or a new adapter.
        orderAdapter = new OrderListAdapter(context, this, orders);
        listView.setAdapter(orderAdapter);
    }

    /**
     * Rows of the current tab, one fastjson map per order; refreshes, appends and deletions all
     * change this one instance, which every adapter is built over.
     */
    private List<Map<String, Object>> orders = new ArrayList<>();

    /**
     * Next page to request, starting at 1.
     */
    private int pageNo = 1;

    /**
     * Page count from the last successful answer that had rows.
     */
    private int totalPage = 0;

    /**
     * The page request whose answer the list waits for; null when none is on its way.
     */
    private Handler pending;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After a successful login the tabs are wired, the list is shown and the token is read
            // again. Control then falls through into case 9 to load page one. A failed login
            // returns with nothing changed.
            case 1:
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    allOrderText.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
                    selectedTab = allOrderText;
                    setupAllOrderTab();
                    setupWaitPayTab();
                    setupWaitConsumeTab();
                    setupWaitOpinionTab();
                    setOrderListVisibility(View.VISIBLE);
                    setLoginVisibility(View.GONE);
                    token = PrefsHelper.getString(context, "customer", "token");
                } else {
                    return;
                }
            case 9:
                loadOrders(token, true);
                break;
            case 8:
                // Reloads page one only when the started screen reports success.
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    loadOrders(token, true);
                } else {
                    return;
                }
                break;
            case 2:
                // On success the list is hidden behind the login button and the adapter is rebuilt
                // over the current rows.
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    setOrderListVisibility(View.GONE);
                    setLoginVisibility(View.VISIBLE);
                    refreshAdapter(true);
                    break;
                } else {
                    return;
                }
        }
    }

    /**
     * 加载订单
     */
    public synchronized void loadOrders(final String token, final boolean isRefresh) {
        // Runs while the monitor is held, so the page check and the request happen as one step
        // for callers on other threads. The response arrives later on the Handler and is not
        // covered.
        if (isRefresh) {
            resetPaging();
        }

        // A page is on its way: the scroll callbacks wait for its answer.
        if (!isRefresh && pending != null) {
            return;
        }

        // A totalPage of 0 means "not yet known", so the first page is always requested. For
        // example, with totalPage 3, the answer of page 3 leaves pageNo at 4, and every later
        // call returns here until a refresh.
        if (totalPage != 0 && pageNo > totalPage) {
            return;
        }

        StringBuffer url = new StringBuffer();
        url.append(BuildConfig.SERVER_URL);
        url.append("/order-service/orderAction/getPage?");
        // Ten rows per page. The trailing & is always appended, and the orderStatus pair follows
        // it only when a tab filter is set; for example page 2 with no filter gives
        // getPage?pageSize=10&pageNo=2&.
        url.append("pageSize=10");
        url.append("&");
        url.append("pageNo=");
        url.append(pageNo);
        url.append("&");
        if (orderStatus != null) {
            url.append("orderStatus=");
            url.append(orderStatus);
        }
        // pending is assigned while the arguments are evaluated, so it marks this request as the
        // awaited one before the call starts. A refresh assigns a new Handler, which makes any
        // older answer stale.
        HttpClient.getInstance().get(url.toString(), token, pending = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The answer of a request made before a refresh is dropped.
                if (this != pending) {
                    return;
                }
                // Clearing pending lets the next scroll callback ask for the following page.
                pending = null;
                // what 1 marks a received response; any other value takes the network error
                // branch.
                if (msg.what == 1) {
                    JSONObject response = parseResponse(msg);
                    int code = response.getIntValue("code");
                    if (code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = getData(response);
                        Integer totalCount = getTotalCount(data);
                        // A totalCount of 0 leaves totalPage and the rows unchanged.
                        if (totalCount > 0) {
                            readTotalPage(data);
                            List<Map<String, Object>> orderList = parseOrderList(data);
                            addOrders(orderList);
                        }
                        // The page advances only once its answer is in, so a failed page is asked
                        // again.
                        incrementPage();
                    } else if (code == ApiStatus.NO_LOGIN.getCode()) {
                        // The stored token is removed, so the next isLoggedIn check fails and the
                        // login button is shown.
                        PrefsHelper.removePref(context, "customer", "token");
                        setOrderListVisibility(View.GONE);
                        setLoginVisibility(View.VISIBLE);
                    } else {
                        ToastHelper.showToast(context, response.getString("msg"));
                    }
                } else {
                    ToastHelper.showToast(context, ErrorCode.NET_ERROR.getDescription());
                }
                // Runs after every answer, errors included, so a refresh always rebuilds the
                // adapter and the spinner always stops.
                refreshAdapter(isRefresh);
                stopRefreshing();
            }
        });
    }

    /**
     * Clears the shared list before the refreshed data arrives and tells the list at once.
     * refreshAdapter(true) later rebuilds the adapter over it.
     */
    private void resetPaging() {
        pageNo = 1;
        totalPage = 0;
        orders.clear();
        orderAdapter.notifyDataSetChanged();
    }

    private void stopRefreshing() {
        if (refreshLayout != null) {
            // Clears the swipe spinner, which stays on after a pull until an answer arrives.
            refreshLayout.setRefreshing(false);
        }
    }

    private void incrementPage() {
        pageNo++;
    }

    private JSONObject parseResponse(Message msg) {
        // The response body travels as the "value" string in the message Bundle; the cast expects
        // a JSON object at the top level.
        String responseValue = msg.getData().getString("value");
        return (JSONObject) JSON.parse(responseValue);
    }

    private JSONObject getData(JSONObject object) {
        return object.getJSONObject("data");
    }

    private void setOrderListVisibility(int visibility) {
        orderListLayout.setVisibility(visibility);
    }

    private void setLoginVisibility(int visibility) {
        loginButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // The click listener is bound again each time the button is shown.
            bindLoginButton(loginButton);
        }
    }

    private Integer getTotalCount(JSONObject object) {
        return object.getInteger("totalCount");
    }

    private void readTotalPage(JSONObject object) {
        totalPage = object.getInteger("totalPage");
    }

    private List<Map<String, Object>> parseOrderList(JSONObject object) {
        // The array is serialized and parsed again, giving a fastjson array whose elements are
        // JSONObject, which implements Map<String, Object>.
        JSONArray array = (JSONArray) object.get("list");
        String listString = array.toJSONString();
        return (List<Map<String, Object>>) JSONArray.parse(listString);
    }

    private void refreshAdapter(boolean isRefresh) {
        if (isRefresh) {
            // A refresh builds a new adapter over the same orders list and re-enables the list
            // view; an appended page only notifies the existing adapter.
            orderAdapter = new OrderListAdapter(context, this, orders);
            listView.setAdapter(orderAdapter);
            listView.setEnabled(true);
        } else {
            orderAdapter.notifyDataSetChanged();
        }
    }

    private void addOrders(List<Map<String, Object>> list) {
        orders.addAll(list);
    }

    /**
     * order is the row captured at long-press time. Only after the server reports success is the
     * row equal to it removed from orders, wherever the list holds it by then.
     */
    private void deleteOrder(final Map<String, Object> order, long orderId) {
        HttpClient.getInstance().post(BuildConfig.SERVER_URL + "/order-service/orderAction/delete",
                token, buildDeleteBody(orderId), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    JSONObject response = parseResponse(msg);
                    if (response.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        orders.remove(order);
                        // Rebuilds the adapter after the removal; pageNo and totalPage stay as
                        // they were.
                        refreshAdapter(true);
                    } else {
                        ToastHelper.showToast(context, response.getString("msg"));
                    }
                } else {
                    ToastHelper.showToast(context, ErrorCode.NET_ERROR.getDescription());
                }
            }
        });
    }

    private RequestBody buildDeleteBody(long id) {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // The body is a one-key JSON object, so order id 42 is sent as {"id":42} in UTF-8.
        Map<String, Long> map = new HashMap<>(1);
        map.put("id", id);
        return RequestBody.create(mediaType, JSON.toJSONString(map));
    }

    private void bindLoginButton(Button loginButton) {
        // 设置登陆监听器
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                // The login result is handled in onActivityResult, which wires the tabs and loads
                // page one on success.
                startActivityForResult(intent, OperationType.login.getCode());
            }
        });
    }

    private void setupSettingClick() {
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                // A successful result from the setting screen returns through onActivityResult.
                startActivityForResult(intent, OperationType.logout.getCode());
            }
        });
    }

    private void setupAllOrderTab() {
        allOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(allOrderText);
                // A null status drops the orderStatus parameter, so orders of every status come
                // back.
                orderStatus = null;
                // Every tab click refreshes from page one, clearing the previous tab's rows at
                // once.
                loadOrders(token, true);
            }
        });
    }

    private void setupWaitPayTab() {
        waitPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitPayText);
                orderStatus = OrderStatus.待支付.getCode();
                loadOrders(token, true);
            }
        });
    }

    private void setupWaitConsumeTab() {
        waitConsumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitConsumeText);
                orderStatus = OrderStatus.待消费.getCode();
                loadOrders(token, true);
            }
        });
    }

    private void setupWaitOpinionTab() {
        waitOpinionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(waitOpinionText);
                orderStatus = OrderStatus.交易完成.getCode();
                loadOrders(token, true);
            }
        });
    }

    private void selectTab(TextView tab) {
        // selectedTab is null only before any tab has been chosen, as when the user is not logged
        // in.
        if (selectedTab != null) {
            selectedTab.setTextColor(ContextCompat.getColor(context, R.color.md_black_1000));
        }
        tab.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
        selectedTab = tab;
    }

}
