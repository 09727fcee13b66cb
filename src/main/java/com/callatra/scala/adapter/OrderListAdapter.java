/*
 * Binds a list of order maps to list rows, each row showing the order id, merchant name, face
 * value, amount paid, creation time and a status label with buttons chosen by the order status.
 * getView reuses inflated rows through a holder kept in each row's tag, formats amounts with
 * BigDecimal and decides which of the four buttons are visible. The pay button starts the payment
 * screen through the fragment for a result, the QR button opens a screen with the consume code,
 * and the navigation button fetches merchant details over HTTP before offering a popup of map
 * apps. Every button listener is set again on each bind, so it always carries the values of the
 * order currently shown.
 */
package com.callatra.scala.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.QrCodeActivity;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OrderStatus;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.fragment.MineFragment;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.utils.MapUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {
    /**
     * Each map is one order, read by the keys "id", "orderNo", "merchantName", "totalFaceValue",
     * "totalFee", "createTime" and "status", plus "consumeCode" and "merchantId" for orders
     * awaiting consumption. The caller's list is stored, not copied, so getCount and getItem
     * follow its later contents.
     */
    private List<Map<String, Object>> data;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Screens are started through the fragment rather than the context, so the payment result is
     * delivered to that fragment's onActivityResult.
     */
    private Fragment fragment;

    /**
     * Takes a MineFragment but keeps it only as a plain Fragment; the inflater is built once here
     * from the context.
     */
    public OrderListAdapter(Context context, MineFragment fragment, List<Map<String, Object>> data) {
        this.context = context;
        this.fragment = fragment;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows move.
        return position;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder for one row's views, filled once when the row is inflated and then written on
        // every bind.
        final Component component;
        // A recycled row already carries its holder in the tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView != null) {
            component = (Component) convertView.getTag();
        } else {
            // Inflated with no parent, so the row is not attached here; the list view attaches the
            // returned view itself.
            convertView = layoutInflater.inflate(R.layout.activity_order_list_item, null);
            component = new Component();

            //得到各个控件的对象
            component.orderId = (TextView) convertView.findViewById(R.id.order_id);
            component.orderMerchantName = (TextView) convertView.findViewById(R.id.order_merchantName);
            component.orderFaceValue = (TextView) convertView.findViewById(R.id.order_faceValue);
            component.orderRealValue = (TextView) convertView.findViewById(R.id.order_real_value);
            component.status = (TextView) convertView.findViewById(R.id.status);
            component.createTime = (TextView) convertView.findViewById(R.id.createTime);
            component.goToPayButton = (Button) convertView.findViewById(R.id.go_to_pay);
            component.showQrCodeButton = (Button) convertView.findViewById(R.id.show_qr_code);
            component.waitOpinionButton = (Button) convertView.findViewById(R.id.wait_opinion);
            component.navigationButton = (Button) convertView.findViewById(R.id.navigation_to_merchant);

            convertView.setTag(component);
        }

        // String.valueOf turns a missing key into the text "null" rather than throwing.
        String orderId = String.valueOf(data.get(position).get("id"));
        component.orderId.setText(orderId);

        // The order number is never displayed; it is only passed on to the pay and QR screens.
        String orderNo = String.valueOf(data.get(position).get("orderNo"));

        String merchantName = String.valueOf(data.get(position).get("merchantName"));
        component.orderMerchantName.setText(merchantName);

        String totalFaceValue = String.valueOf(data.get(position).get("totalFaceValue"));
        // stripTrailingZeros and toPlainString together give the shortest plain form, e.g.
        // "100.00" becomes "100" instead of "1E+2", and "12.50" becomes "12.5".
        BigDecimal faceValue = new BigDecimal(totalFaceValue);
        component.orderFaceValue.setText(faceValue.stripTrailingZeros().toPlainString());

        String totalFee = String.valueOf(data.get(position).get("totalFee"));
        BigDecimal realValue = new BigDecimal(totalFee);
        component.orderRealValue.setText(realValue.stripTrailingZeros().toPlainString());

        try {
            String createTimeStr = String.valueOf(data.get(position).get("createTime"));
            // The input must include milliseconds, with no zone suffix. Both formats use the
            // device zone, so the time is reformatted, not shifted. On a parse failure the text is
            // cleared, so a recycled row shows no other order's time.
            Date sourceDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(createTimeStr);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            component.createTime.setText(format.format(sourceDate));
        } catch (Exception e) {
            component.createTime.setText("");
        }

        // Each branch sets the label and the visibility of all four buttons, because a recycled
        // row may still show the buttons of another status.
        int status = (Integer) data.get(position).get("status");
        if (status == OrderStatus.待支付.getCode()) {
            component.status.setText("待支付");
            component.goToPayButton.setVisibility(View.VISIBLE);
            // The fee passed on uses toString on the unstripped value, so it keeps the server's
            // scale, e.g. "12.50", while the row displays "12.5".
            setGotoPayButton(component, merchantName, orderNo, realValue.toString());
            component.waitOpinionButton.setVisibility(View.GONE);
            component.showQrCodeButton.setVisibility(View.GONE);
            component.navigationButton.setVisibility(View.GONE);
        } else if (status == OrderStatus.待消费.getCode()) {
            component.status.setText("待消费");
            component.showQrCodeButton.setVisibility(View.VISIBLE);
            String consumeCode = String.valueOf(data.get(position).get("consumeCode"));
            setGotoConsumeButton(component, orderNo, realValue.toString(), consumeCode);
            component.navigationButton.setVisibility(View.VISIBLE);
            String merchantId = String.valueOf(data.get(position).get("merchantId"));
            setNavigationToMerchantButton(component, merchantId);
            component.goToPayButton.setVisibility(View.GONE);
            component.waitOpinionButton.setVisibility(View.GONE);
        } else if (status == OrderStatus.交易完成.getCode()) {
            component.status.setText("交易完成");
            component.waitOpinionButton.setVisibility(View.VISIBLE);
            component.goToPayButton.setVisibility(View.GONE);
            component.showQrCodeButton.setVisibility(View.GONE);
            component.navigationButton.setVisibility(View.GONE);
        } else if (status == OrderStatus.退款中.getCode()) {
            component.status.setText("退款中");
            component.waitOpinionButton.setVisibility(View.GONE);
            component.goToPayButton.setVisibility(View.GONE);
            component.showQrCodeButton.setVisibility(View.GONE);
            component.navigationButton.setVisibility(View.GONE);
        } else if (status == OrderStatus.退款成功.getCode()) {
            component.status.setText("退款成功");
            component.waitOpinionButton.setVisibility(View.GONE);
            component.goToPayButton.setVisibility(View.GONE);
            component.showQrCodeButton.setVisibility(View.GONE);
            component.navigationButton.setVisibility(View.GONE);
        } else if (status == OrderStatus.交易取消.getCode()) {
            component.status.setText("交易取消");
            component.waitOpinionButton.setVisibility(View.GONE);
            component.goToPayButton.setVisibility(View.GONE);
            component.showQrCodeButton.setVisibility(View.GONE);
            component.navigationButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Replaces the pay button's listener on every bind, capturing this order's number, fee string
     * and merchant name as extras for PayActivity.
     */
    private void setGotoPayButton(Component component, final String merchantName,
                                  final String orderNo, final String fee) {
        //支付按钮
        component.goToPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PayActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("fee", fee);
                intent.putExtra("merchantName", merchantName);
                // The request code comes from OperationType.bizHaveResultCode, which is 8, so the
                // fragment can recognise the payment result.
                fragment.startActivityForResult(intent, OperationType.bizHaveResultCode.getCode());
            }
        });
    }

    /**
     * Opens the QR screen with the order number, consume code and fee; startActivity is used here,
     * so no result comes back.
     */
    private void setGotoConsumeButton(Component component,
                                      final String orderNo, final String fee, final String consumeCode) {
        component.showQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QrCodeActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("consumeCode", consumeCode);
                intent.putExtra("fee", fee);
                fragment.startActivity(intent);
            }
        });
    }

    /**
     * On click, requests the merchant's detail by id and, once a reply arrives, shows the map menu
     * anchored to this row's navigation button.
     */
    private void setNavigationToMerchantButton(final Component component,
                                               final String merchantId) {
        component.navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = "/merchant-service/merchantAction/getDetail?id=" + merchantId;
                // The Handler is created inside onClick on the main thread, so handleMessage runs
                // on that thread and may show toasts and menus directly.
                HttpClient.getInstance().get("http://203.0.113.10:8100/gateway" + path, null, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only what == 1 is treated as a received reply; any other value shows the
                        // network error text from ErrorCode.NET_ERROR.
                        if (msg.what == 1) {
                            JSONObject jsonObject = getResponseJson(msg);
                            // A reply counts as success only when its "code" equals
                            // ApiStatus.SUCCESS, which is 0; otherwise the server's "msg" text is
                            // shown.
                            if (jsonObject.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                                JSONObject merchant = jsonObject.getJSONObject("data");
                                // Coordinates are normalised like the amounts, e.g. "30.250000"
                                // becomes "30.25", before being handed to MapUtil.
                                String lat = new BigDecimal(merchant.getString("lat")).stripTrailingZeros().toPlainString();
                                String lon = new BigDecimal(merchant.getString("lon")).stripTrailingZeros().toPlainString();
                                String address = merchant.getString("addressDetail");
                                showMapMenu(component.navigationButton, lat, lon, address);
                            } else {
                                Toast toast = Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG);
                                // Centred on screen, then pushed down by 500 pixels.
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(context, ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 500);
                            toast.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a popup of map choices anchored to the given view, passing the merchant's coordinates
     * and address to the chosen MapUtil method.
     */
    private void showMapMenu(View view, final String lat, final String lon, final String address) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.map, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The choice is made by comparing the item title text, so the titles in R.menu.map
                // must match these three strings exactly; any other title does nothing.
                String title = item.getTitle().toString();
                if (title.equals("高德地图")) {
                    MapUtil.openGaoDeMap(context, lat, lon, address);
                } else if (title.equals("百度地图")) {
                    MapUtil.openBaiduMap(context, lat, lon, address);
                } else if (title.equals("腾讯地图")) {
                    MapUtil.openTencentMap(context, lat, lon, address);
                }
                // Returning false reports the click as not consumed; the menu still closes after
                // the selection.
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

    /**
     * Reads the raw reply from the message bundle under "value" and parses it with fastjson; the
     * cast requires the reply's top level to be a JSON object.
     */
    private JSONObject getResponseJson(Message msg) {
        String responseBody = msg.getData().getString("value");
        return (JSONObject) JSON.parse(responseBody);
    }

    //设置组件集合类
    public final class Component {
        //界面中每一个组件组成部分
        public TextView orderId;
        public TextView orderMerchantName;
        public TextView orderFaceValue;
        public TextView orderRealValue;
        public TextView status;
        public TextView createTime;
        public Button goToPayButton;
        public Button showQrCodeButton;
        public Button waitOpinionButton;
        public Button navigationButton;
    }
}
