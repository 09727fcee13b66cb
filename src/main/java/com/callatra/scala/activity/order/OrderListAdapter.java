/*
 * Binds each order map in the list to a row of the order list, showing id, merchant, face value,
 * paid fee, creation time and status, and showing only the action buttons that fit that status.
 * getView reuses rows through a ViewHolder stored as the view tag. It first hides all four
 * buttons, then reveals and rebinds the ones the status calls for. Pay opens PayActivity for a
 * result delivered to the fragment, QR opens QrCodeActivity, and navigation fetches the merchant's
 * coordinates from the server before offering a map app through a popup menu.
 */
package com.callatra.scala.activity.order;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.activity.consume.QrCodeActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.fragment.MineOrderFragment;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.MapNavigator;
import com.callatra.scala.util.ToastHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Held as a Fragment so that startActivityForResult sends the payment result back to that
     * fragment's onActivityResult, not only to the hosting activity.
     */
    private Fragment activityLauncher;
    /**
     * The caller's list itself, read by position on every getView call; edits to it show once the
     * adapter is told its data changed.
     */
    private List<Map<String, Object>> orders;

    public OrderListAdapter(Context context, MineOrderFragment fragment, List<Map<String, Object>> orders) {
        this.context = context;
        this.activityLauncher = fragment;
        this.orders = orders;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Expects the Message bundle to carry the response text under the key "value"; the cast
     * assumes that text is a JSON object, so an array or a bare value would throw.
     */
    private JSONObject parseMessage(Message msg) {
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }

    private void showMapMenu(View view, final String lat, final String lon, final String address) {

        // The popup is anchored to the tapped view and offers the entries of R.menu.map; each
        // entry hands the same coordinates and address to one map app.
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.map, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Dispatch is by the visible title text, so these literals must match the titles
                // in R.menu.map exactly; any other title does nothing.
                String titleMenu = item.getTitle().toString();
                if (titleMenu.equals("高德地图")) {
                    MapNavigator.openAmap(context, lat, lon, address);
                } else if (titleMenu.equals("百度地图")) {
                    MapNavigator.openBaiduMap(context, lat, lon, address);
                } else if (titleMenu.equals("腾讯地图")) {
                    MapNavigator.openTencentMap(context, lat, lon, address);
                }
                return false;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });

        popupMenu.show();
    }

    private void bindCommentButton(ViewHolder viewHolder, String orderNo) {
        // Tapping only shows a toast; no request is made and no screen is opened.
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.showToast(context, "暂不开放评论功能");
            }
        });
    }

    private void bindPayButton(ViewHolder viewHolder, final String merchantName, final String orderNo, final String fee) {
        viewHolder.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These three extras are what PayActivity reads in onCreate; fee is the plain
                // toString of totalFee, so "12.50" arrives as "12.50", not the trimmed text shown
                // in the row.
                Intent intent = new Intent(context, PayActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("fee", fee);
                intent.putExtra("merchantName", merchantName);

                // Started through the fragment with OperationType.bizHaveResultCode as the request
                // code, so the fragment receives the result under that code.
                activityLauncher.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });

    }

    private void bindNavigationButton(ViewHolder viewHolder, final String merchantId) {
        viewHolder.navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are fetched fresh on each tap, using only the merchant id taken
                // from the order map.
                String url = "/merchant-service/merchantAction/getDetail?id=" + merchantId;
                HttpClient.getInstance().get(BuildConfig.SERVER_URL + url, null, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String hint;
                        // what == 1 marks a response that arrived; any other value is treated as a
                        // network failure and shows the NET_ERROR text.
                        if (msg.what == 1) {
                            JSONObject responseJson = parseMessage(msg);

                            if (responseJson.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                JSONObject merchant = responseJson.getJSONObject("data");
                                // A success response without data ends silently, with no toast.
                                if (merchant == null) {
                                    return;
                                }

                                // Coordinates go through BigDecimal to drop padding zeros without
                                // exponent form, e.g. "30.500000" becomes "30.5"; a missing or
                                // non-numeric lat or lon throws here.
                                String lat = new BigDecimal(merchant.getString("lat")).stripTrailingZeros().toPlainString();
                                String lon = new BigDecimal(merchant.getString("lon")).stripTrailingZeros().toPlainString();
                                String address = merchant.getString("addressDetail");

                                // The menu is anchored to the navigation button of the row this
                                // listener was bound for.
                                showMapMenu(viewHolder.navigationButton, lat, lon, address);

                                return;
                            }

                            // A non-success code shows the server's own msg text.
                            hint = responseJson.getString("msg");
                        } else {
                            hint = ErrorCode.NET_ERROR.getDescription();
                        }

                        ToastHelper.showToast(context, hint);
                    }
                });
            }
        });
    }

    private void bindQrCodeButton(ViewHolder viewHolder, final String orderNo, final String fee, final String consumeCode) {
        viewHolder.qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike pay, this start expects no result; the consume code from the order map
                // travels with the order number and fee.
                Intent intent = new Intent(context, QrCodeActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("consumeCode", consumeCode);
                intent.putExtra("fee", fee);

                activityLauncher.startActivity(intent);
            }
        });

    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id; no field of the order map is used.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle. The code inflates one, looks up its
        // views once and keeps them in a ViewHolder tag; recycled rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_order_list_item, null);
            holder = new ViewHolder();
            holder.idText = (TextView)convertView.findViewById(R.id.order_id);
            holder.merchantNameText = (TextView)convertView.findViewById(R.id.order_merchantName);
            holder.faceValueText = (TextView)convertView.findViewById(R.id.order_faceValue);
            holder.realValueText = (TextView)convertView.findViewById(R.id.order_real_value);
            holder.statusText = (TextView)convertView.findViewById(R.id.status);
            holder.createTimeText = (TextView)convertView.findViewById(R.id.createTime);
            holder.payButton = (Button)convertView.findViewById(R.id.go_to_pay);
            holder.qrCodeButton = (Button)convertView.findViewById(R.id.show_qr_code);
            holder.commentButton = (Button)convertView.findViewById(R.id.wait_opinion);
            holder.navigationButton = (Button)convertView.findViewById(R.id.navigation_to_merchant);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf turns a missing key into the text "null", which is then shown as is.
        String id = String.valueOf(orders.get(position).get("id"));

        holder.idText.setText(id);

        String orderNo = String.valueOf(orders.get(position).get("orderNo"));

        String merchantName = String.valueOf(orders.get(position).get("merchantName"));
        holder.merchantNameText.setText(merchantName);

        // Both amounts must be numeric text or BigDecimal throws. The shown text drops trailing
        // zeros without exponent form: "100.00" gives "100", "12.50" gives "12.5".
        BigDecimal totalFaceValue = new BigDecimal(String.valueOf(orders.get(position).get("totalFaceValue")));
        holder.faceValueText.setText(totalFaceValue.stripTrailingZeros().toPlainString());

        BigDecimal totalFee = new BigDecimal(String.valueOf(orders.get(position).get("totalFee")));
        holder.realValueText.setText(totalFee.stripTrailingZeros().toPlainString());

        // The creation time is expected as yyyy-MM-dd'T'HH:mm:ss.SSS and shown without the T and
        // milliseconds. Any parse failure, including a missing value, leaves the field blank, so a
        // recycled row shows no stale time.
        try {
            Date createTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(String.valueOf(orders.get(position).get("createTime")));

            holder.createTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createTime));
        } catch (Exception e) {
            holder.createTimeText.setText("");
        }

        // Rows are recycled, so all four buttons are hidden first; each status branch below then
        // reveals only its own buttons and rebinds their listeners to this row's data.
        holder.payButton.setVisibility(View.GONE);
        holder.qrCodeButton.setVisibility(View.GONE);
        holder.navigationButton.setVisibility(View.GONE);
        holder.commentButton.setVisibility(View.GONE);

        // The cast unboxes the map value, so status must be stored as an Integer; another numeric
        // type or null throws.
        int status = (int) orders.get(position).get("status");
        // Each branch sets the status text and returns; only 待支付, 待消费 and 交易完成 also show buttons,
        // and a status matching no branch sets no status text.
        if (status == OrderStatus.待支付.getCode()) {
            holder.statusText.setText("待支付");
            holder.payButton.setVisibility(View.VISIBLE);
            bindPayButton(holder, merchantName, orderNo, totalFee.toString());
            return convertView;
        }

        if (status == OrderStatus.待消费.getCode()) {
            holder.statusText.setText("待消费");

            holder.qrCodeButton.setVisibility(View.VISIBLE);
            // Both buttons of a 待消费 row get the row's own data: fee and consume code for the QR
            // screen, merchant id for navigation.
            bindQrCodeButton(holder, orderNo, totalFee.toString(), String.valueOf(orders.get(position).get("consumeCode")));

            holder.navigationButton.setVisibility(View.VISIBLE);
            bindNavigationButton(holder, String.valueOf(orders.get(position).get("merchantId")));

            return convertView;
        }

        if (status == OrderStatus.交易完成.getCode()) {
            holder.statusText.setText("交易完成");

            holder.commentButton.setVisibility(View.VISIBLE);
            bindCommentButton(holder, orderNo);

            return convertView;
        }

        if (status == OrderStatus.退款中.getCode()) {
            holder.statusText.setText("退款中");
            return convertView;
        }

        if (status == OrderStatus.退款成功.getCode()) {
            holder.statusText.setText("退款成功");
            return convertView;
        }

        if (status == OrderStatus.交易取消.getCode()) {
            holder.statusText.setText("交易取消");
            return convertView;
        }

        if (status == OrderStatus.已评价.getCode()) {
            holder.statusText.setText("已评价");
            return convertView;
        }

        if (status == OrderStatus.充值中.getCode()) {
            holder.statusText.setText("充值中");
            return convertView;
        }

        if (status == OrderStatus.充值成功.getCode()) {
            holder.statusText.setText("充值成功");
            return convertView;
        }

        return convertView;
    }

    // 自定义控件集合
    public final class ViewHolder{
        /**
         * Filled once when a row is inflated and kept as its tag, so recycled rows skip
         * findViewById.
         */
        public TextView idText;
        public TextView statusText;
        public TextView merchantNameText;
        public TextView faceValueText;
        public TextView realValueText;
        public TextView createTimeText;

        public Button payButton;
        public Button qrCodeButton;
        public Button commentButton;
        public Button navigationButton;
    }
}
