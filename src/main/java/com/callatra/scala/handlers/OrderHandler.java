/*
 * Places an order for a merchant's selected benefits and then opens payment for it. Without a
 * token it sends the user to LoginActivity instead. Otherwise it shows the loading dialog, posts a
 * JSON body built by buildRequestBody, and handles the reply in a Handler, which parses it through
 * getResponseJson. On success it clears both CacheHelper cart entries for the merchant, then
 * starts PayActivity with the order number, fee and merchant name. Any other reply, or a network
 * failure, shows a centred toast.
 */
package com.callatra.scala.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.CacheHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.wega.library.loadingDialog.LoadingDialog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OrderHandler {

    /**
     * Must be called on a thread with a Looper, usually the main one, because new Handler() binds
     * to the calling thread's looper and the reply is handled there.
     */
    public static void createOrder(final Context context, final LoadingDialog loadingDialog, String token, final String merchantId, String benefitIds, String benefitCounts) {
        if (StringUtils.isBlank(token)) {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            loadingDialog.loading();
            HttpClient.getInstance().post("http://203.0.113.10:8100/gateway" + "/order-service/orderAction/insert", token, buildRequestBody(merchantId, benefitIds, benefitCounts), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // An exception from cancel is swallowed so the reply is still handled.
                        loadingDialog.cancel();
                    }catch (Exception e){}
                    // A what of 1 is taken as a received reply; any other value shows the
                    // network-error toast.
                    if (msg.what == 1) {
                        JSONObject resObj = getResponseJson(msg);
                        int code = resObj.getIntValue("code");
                        if (code == ApiStatus.SUCCESS.getCode()) {
                            CacheHelper.removeListCache(merchantId);
                            CacheHelper.removeIntCache(merchantId);
                            Intent intent = new Intent(context, PayActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            JSONObject data = (JSONObject) resObj.get("data");
                            intent.putExtra("orderNo", data.getString("orderNo"));
                            // Parsing through BigDecimal throws NumberFormatException for a
                            // non-numeric totalFee before the activity starts; a value of 12.50
                            // passes on as 12.50.
                            BigDecimal fee = new BigDecimal(data.getString("totalFee"));
                            intent.putExtra("fee", fee.toString());
                            intent.putExtra("merchantName", data.getString("merchantName"));
                            context.startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(context, resObj.getString("msg"), Toast.LENGTH_LONG);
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
    }

    private static JSONObject getResponseJson(Message msg) {
        String content = msg.getData().getString("value");
        return (JSONObject) JSON.parse(content);
    }

    private static RequestBody buildRequestBody(String merchantId, String benefitIds, String benefitCounts) {
        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Map<String, String> dataParams = new HashMap<>(2);
        dataParams.put("merchantId", merchantId);
        dataParams.put("benefitIds", benefitIds);
        dataParams.put("benefitCounts", benefitCounts);
        // fastjson leaves out null map values by default, so a null argument is absent from the
        // body.
        return RequestBody.create(mediaType, JSON.toJSONString(dataParams));
    }
}
