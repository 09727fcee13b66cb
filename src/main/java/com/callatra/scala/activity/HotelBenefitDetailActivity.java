/*
 * Loads one benefit's details for the benefitId passed in the intent, fills the screen with its
 * icon, name, amounts and property list, and then lets the user order it. onCreate reads the
 * benefitId and merchantId extras and starts getBenefitDetail. Its Handler parses the gateway
 * reply through getResponseJson, appends the properties to benefitPropListForShow and rebuilds the
 * list through refreshBenefitPropList. The order button gets its click handler only inside that
 * success path, so an order can be submitted only after a successful load, using the same two ids.
 */
package com.callatra.scala.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.R;
import com.callatra.scala.adapter.BenefitPropListAdapter;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.service.OrderSubmitter;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ImageLoader;
import com.callatra.scala.util.PrefsHelper;
import com.callatra.scala.util.ListViewHelper;
import com.wega.library.loadingDialog.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotelBenefitDetailActivity extends AppCompatActivity {

    /**
     * Both ids come from intent extras in onCreate: benefitId is used in the detail query and the
     * order, merchantId only in the order.
     */
    private String benefitId;
    private String merchantId;
    private BenefitPropListAdapter benefitPropListAdapter;
    /**
     * Rows shown by the property list; appended to after a successful detail load and never
     * cleared, and getBenefitDetail runs only from onCreate.
     */
    private List<Map<String,Object>> benefitPropListForShow = new ArrayList<Map<String,Object>>();
    private ListView benefitPropView;
    private Button buttonMakeOrder ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_benefit_detail);
        buttonMakeOrder = (Button) findViewById(R.id.button_make_order);
        benefitId = this.getIntent().getStringExtra("benefitId");
        merchantId = this.getIntent().getStringExtra("merchantId");
        // 隐藏顶部标题块
        getSupportActionBar().hide();
        // 设置只能竖屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run after the extras are read, since the request URL is built from benefitId.
        getBenefitDetail();
    }

    private void getBenefitDetail(){
        // The dialog is shown before the request and cancelled first in the handler, whatever the
        // outcome.
        final LoadingDialog loadingDialog=new LoadingDialog(this);
        loadingDialog.loading();
        String param = "/benefit-service/benefitAction/getDetail?id="+benefitId;
        // The no-argument Handler is bound to the calling thread's Looper, so handleMessage
        // updates views on the thread that started the request.
        HttpClient.getInstance().get("http://203.0.113.10:8100/gateway"+param,null,new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Failures while cancelling are ignored so they never stop the reply from
                    // being processed.
                    loadingDialog.cancel();
                } catch (Exception e) {
                }
                //返回执行成功
                if (msg.what==1) {
                    // The reply is expected to be a JSON object with a numeric code, a msg and, on
                    // success, a data object.
                    JSONObject jsonObject = getResponseJson(msg);
                    // 响应状态码为成功则代表正常返回
                    if(jsonObject.getIntValue("code")==
                            ApiStatus.SUCCESS.getCode()){
                        JSONObject benefitDetail = jsonObject.getJSONObject("data");
                        // 添加代金券图标
                        String benefitIcon = benefitDetail.getString("benefitIcon");
                        if(benefitIcon!=null){
                            ImageView imageView = (ImageView) HotelBenefitDetailActivity.this.
                                    findViewById(R.id.room_img);
                            ImageLoader.display(benefitIcon,imageView);
                        }
                        // 添加代金券名称
                        TextView benefitNameView = (TextView) HotelBenefitDetailActivity.this.
                                findViewById(R.id.benefit_name);
                        benefitNameView.setText(benefitDetail.getString("name"));
                        // 添加代金券面值
                        TextView faceValueView = (TextView)findViewById(R.id.benefit_detail_faceValue);
                        // faceValue and cutDown are parsed from their string form to keep decimal
                        // amounts exact; a missing value gives a null string that BigDecimal
                        // cannot parse.
                        BigDecimal faceValue = new BigDecimal(benefitDetail.getString("faceValue"));
                        // stripTrailingZeros drops the padding and toPlainString keeps the result
                        // out of exponent form, e.g. "100.00" shows as "100" rather than "1E+2".
                        faceValueView.setText(faceValue.stripTrailingZeros().toPlainString());
                        // 添加代金券减免
                        TextView cutDownView = (TextView)findViewById(R.id.benefit_detail_cutDown);
                        BigDecimal cutDown = new BigDecimal(benefitDetail.getString("cutDown"));
                        cutDownView.setText(cutDown.stripTrailingZeros().toPlainString());
                        // 添加代金券实际面值（实收）
                        TextView realValueView = (TextView)findViewById(R.id.benefit_detail_realValue);
                        // The amount actually paid is face value minus cut-down; e.g. faceValue
                        // "100.00" and cutDown "20.50" give 79.50, shown as "79.5" here and as the
                        // total fee.
                        BigDecimal realValue = faceValue.subtract(cutDown);
                        realValueView.setText(realValue.stripTrailingZeros().toPlainString());
                        String realFeeStr = realValue.stripTrailingZeros().toPlainString();
                        realValueView.setText(realFeeStr);
                        // 添加总费用
                        TextView feeView = (TextView)findViewById(R.id.fee);
                        feeView.setText(realFeeStr);
                        // 添加代金券选项（属性列表）
                        List<Map<String,Object>> modelList = getModelList(benefitDetail);
                        addToDataSet(modelList);
                        refreshBenefitPropList();

                        // Showing the button also attaches its click handler, so ordering depends
                        // on reaching this success path.
                        setButtonMakeOrderVisibility(Button.VISIBLE);

                    }else{
                        // 提示查询失败（提示code对应的描述信息）
                        Toast toast = Toast.makeText(getApplicationContext(),
                                jsonObject.getString("msg"), Toast.LENGTH_LONG);
                        // Failure toasts show the server's msg, centred and shifted 500 pixels
                        // down.
                        toast.setGravity(Gravity.CENTER, 0, 500);
                        toast.show();
                    }
                    // 返回执行失败
                } else {
                    // 提示网络异常
                    Toast toast = Toast.makeText(getApplicationContext(),
                            ErrorCode.NET_ERROR.getDescription(), Toast.LENGTH_LONG);
                    // A msg.what other than 1 is treated as a transport failure and shown with the
                    // fixed network-error text.
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
            }
        });
    }

    /**
     * Round-trips the array through its JSON text so each element comes back as a parsed map; the
     * data must contain benefitPropNameValueList.
     */
    private List<Map<String, Object>> getModelList(JSONObject benefitDetail) {
        JSONArray jsonArray = (JSONArray) benefitDetail.get("benefitPropNameValueList");
        return (List) JSONArray.parse(jsonArray.toJSONString());
    }

    private void addToDataSet(List<Map<String,Object>> modelList) {
        benefitPropListForShow.addAll(modelList);
    }

    private void refreshBenefitPropList() {
        benefitPropView = (ListView) findViewById(R.id.list_view);
        // A new adapter is built over the same shared list on every refresh.
        benefitPropListAdapter = new BenefitPropListAdapter(this.getApplicationContext(), benefitPropListForShow);
        benefitPropView.setAdapter(benefitPropListAdapter);
        // The height is set after the adapter is attached, so it works on the list view with its
        // rows.
        ListViewHelper.setListViewHeight(benefitPropView);
        benefitPropListAdapter.notifyDataSetChanged();
    }

    private void setButtonMakeOrderVisibility(int visibility){
        // Re-finds the button by id before changing it.
        buttonMakeOrder = (Button) findViewById(R.id.button_make_order);
        buttonMakeOrder.setVisibility(visibility);
        if(visibility==Button.VISIBLE){
            setOrderOnClickListener();
        }
    }

    private void setOrderOnClickListener(){

        buttonMakeOrder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A different loading dialog type is created on each click and handed to
                // OrderSubmitter.
                final com.loading.dialog.widget.LoadingDialog loadingDialog=new com.loading.dialog.widget.LoadingDialog(HotelBenefitDetailActivity.this);
                // 请求下单接口
                String token = PrefsHelper.getString(
                        getApplicationContext(), "customer", "token");

                // The order carries the stored customer token, the merchant, and this single
                // benefit id and the value 1, each written as a bracketed list string such as
                // "[42]" and "[1]"; the last argument is null.
                OrderSubmitter.submitOrder(HotelBenefitDetailActivity.this,loadingDialog,
                        token,merchantId,"["+benefitId+"]","[1]",null);

            }
        });
    }

    private JSONObject getResponseJson(Message msg) {
        // The response text is read from the "value" key of the message's Bundle; a body that is
        // not a JSON object would fail the cast.
        String json = msg.getData().getString("value");
        return (JSONObject) JSON.parse(json);
    }
}
