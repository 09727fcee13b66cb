/*
 * Messages tab showing either a paged list of the customer's messages or a login button when no
 * token is stored. onCreateView binds the views and listeners, then either loads page 1 with the
 * stored token or hides the list and shows the login button. Paging works like the home grid:
 * pending marks the request whose answer is accepted, pageNo moves on after each success and
 * totalPages stops requests after the last page. A NO_LOGIN answer clears the stored token and
 * switches to the login button, and a successful return from the login screen shows the list again
 * and reloads it.
 */
package com.callatra.scala.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.callatra.scala.enums.ResultCode;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.msg.MsgDetailActivity;
import com.callatra.scala.activity.msg.MsgListAdapter;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageFragment extends Fragment {

    private View rootView;
    private Context context;
    private ListView listView;
    private MsgListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The list the adapter is built over; clicks read entries from it by position and change their
     * status in place.
     */
    private List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    private Button loginButton;
    private LinearLayout msgListLayout;
    private int pageNo = 1;
    /**
     * 0 until a non-empty answer sets it, so the first page is always requested.
     */
    private int totalPages = 0;
    /**
     * Token read by isLoggedIn or after login; the scroll and refresh listeners pass it to
     * loadMessages, which sends it with each request.
     */
    private String token;
    // the request whose answer the list waits for
    private Handler pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragement_message, container, false);
        initialize();
        // 设置适配器
        setupAdapter();
        // 设置列表项单击事件监听器
        setItemClickListener();
        // 设置滚动监听器
        setScrollListener();
        // 设置刷新监听器
        setRefreshListener();
        // 根据登录状态设置可见性
        if (isLoggedIn()) {
            // With a token the login button is hidden and page 1 is loaded; the list layout keeps
            // the visibility the layout gives it.
            setLoginVisibility(View.GONE);
            loadMessages(token, true);
        } else {
            // Without a token no request is sent, and the list stays hidden until login succeeds.
            setMsgListVisibility(View.GONE);
            setLoginVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * 初始化
     */
    private void initialize() {
        listView = (ListView) rootView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.message_refresh_layout);
        loginButton = (Button) rootView.findViewById(R.id.button_login);
        msgListLayout = (LinearLayout) rootView.findViewById(R.id.msg_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        adapter = new MsgListAdapter(context, messages);
        listView.setAdapter(adapter);
    }

    /**
     * 设置监听器
     */
    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // 更改阅读状态
                ImageView redPoint = (ImageView) view.findViewById(R.id.red_pot);
                // The dot is hidden on the clicked row and the backing entry gets status 1, so
                // both the view and the data mark it as read.
                redPoint.setVisibility(View.GONE);
                Map<String, Object> message = messages.get(position);
                message.put("status", 1);
                // 跳转
                Intent intent = new Intent(context, MsgDetailActivity.class);
                TextView idText = (TextView) view.findViewById(R.id.msg_id);
                // The id comes from the row's msg_id text, not from the map, and reaches the
                // detail screen as a CharSequence extra named msgId.
                intent.putExtra("msgId", idText.getText());
                startActivity(intent);
            }
        });
    }

    /**
     * 设置滚动监听器
     */
    private void setScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //拉到底部加载
                if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                    loadMessages(token, false);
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
                // A pull empties the list, resets paging and reloads page 1 with the token field.
                loadMessages(token, true);
            }
        });
    }

    /**
     * 加载消息
     */
    public synchronized void loadMessages(String token, final boolean fresh) {

        // 重置分页
        if (fresh) {
            // A fresh load empties messages at once, before any response arrives, and tells the list.
            resetPaging();
        }

        // a page is on its way
        if (!fresh && pending != null) {
            // A fresh load passes this check and replaces pending, so any answer still on its way
            // from before is dropped.
            return;
        }

        // 到底了
        if (totalPages != 0 && pageNo > totalPages) {
            // With totalPages 2, the answer of page 2 raises pageNo to 3, and any later call stops
            // here.
            return;
        }

        // URL
        StringBuffer url = new StringBuffer().
                append(BuildConfig.SERVER_URL).
                append("/msg-service/msgAction/getPage?").
                append("pageSize=10").
                append("&").
                append("pageNo=").
                append(pageNo);

        // The Handler is created here and assigned to pending in the same expression; it handles
        // the answer on the thread that created it.
        HttpClient.getInstance().get(url.toString(), token, pending = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // the answer of a request made before a refresh
                if (this != pending) {
                    return;
                }
                // Cleared before the outcome is checked, so a failed request does not block the
                // next scroll load.
                pending = null;
                if (msg.what == 1) {
                    JSONObject jsonObject = parseResponse(msg);
                    int code = jsonObject.getIntValue("code");
                    if (code == ApiStatus.SUCCESS.getCode()) {
                        JSONObject data = getData(jsonObject);
                        // 如果查询结果不为空
                        if (getTotalCount(data) > 0) {
                            setTotalPages(data);
                            addMessages(parseItemList(data));
                        }
                        // The page advances only when it has arrived.
                        incrementPage();
                    } else if (code == ApiStatus.NO_LOGIN.getCode()) {
                        // The server reports the token as not logged in: the stored token is
                        // removed and the list hidden, pageNo stays as it was, and refreshAdapter
                        // still runs below.
                        PrefsHelper.removePref(context, "customer", "token");
                        setMsgListVisibility(View.GONE);
                        setLoginVisibility(View.VISIBLE);
                    } else {
                        ToastHelper.showToast(context, jsonObject.getString("msg"));
                    }
                } else {
                    ToastHelper.showToast(context, ErrorCode.NET_ERROR.getDescription());
                }
                // Every accepted answer ends here, so the list is redrawn and the refresh spinner
                // stopped even after errors.
                refreshAdapter(fresh);
                stopRefreshing();
            }
        });

    }

    /**
     * 设置“我的消息”列表可见性
     */
    private void setMsgListVisibility(int visibility) {
        msgListLayout.setVisibility(visibility);
    }

    /**
     * 设置登录可见性
     */
    private void setLoginVisibility(int visibility) {
        loginButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // The listener is attached each time the button is shown; setOnClickListener replaces
            // any earlier one.
            setLoginListener(loginButton);
        }
    }

    /**
     * 设置登录监听器
     */
    private void setLoginListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                // 需要响应结果
                startActivityForResult(intent, OperationType.login.getCode());
            }
        });
    }

    /**
     * 重置分页
     */
    private void resetPaging() {
        pageNo = 1;
        totalPages = 0;
        // Cleared in place, so messages stays the object the adapter was built with.
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * 结束刷新
     */
    private void stopRefreshing() {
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
        return (JSONObject) JSON.parse(json);
    }

    /**
     * 获取数据
     */
    private JSONObject getData(JSONObject jsonObject) {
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
     * 解析消息列表
     */
    private List<Map<String, Object>> parseItemList(JSONObject jsonObject) {
        JSONArray list = (JSONArray) jsonObject.get("list");
        String json = list.toJSONString();
        return (List) JSONArray.parse(json);
    }

    /**
     * 拼装消息列表
     */
    private void addMessages(List<Map<String, Object>> jsonObjectList) {
        messages.addAll(jsonObjectList);
    }

    /**
     * 刷新适配器
     */
    private void refreshAdapter(boolean fresh) {
        if (fresh) {
            // A fresh load installs a new adapter over messages and re-enables the list; a later
            // page only notifies.
            adapter = new MsgListAdapter(context, messages);
            listView.setAdapter(adapter);
            listView.setEnabled(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_SUCCESS is handled; any other code or result leaves the
        // screen as it is.
        switch (requestCode) {
            case 1:
                if (resultCode == ResultCode.RESULT_SUCCESS.getCode()) {
                    setMsgListVisibility(View.VISIBLE);
                    setLoginVisibility(View.GONE);
                    // The token is read again from preferences into the field that the scroll and
                    // refresh loads use.
                    token = PrefsHelper.getString(context, "customer", "token");
                    loadMessages(token, true);
                }
                break;
        }
    }

    /**
     * 是否已经登录
     */
    private boolean isLoggedIn() {
        // Also fills the token field; a null or blank value means not logged in.
        token = PrefsHelper.getString(context, "customer", "token");
        if (StringUtils.isNotBlank(token)) {
            return true;
        }
        return false;
    }
}
