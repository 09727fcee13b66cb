package com.callatra.scala.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callatra.scala.activity.pay.PayResultActivity;
import com.callatra.scala.util.ToastHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Takes WeChat's payment response for a PayReq sent by PayActivity. WeChat's SDK starts this
 * activity by its fixed name, <applicationId>.wxapi.WXPayEntryActivity.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same app id as PayActivity's PayReq.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID");
        wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        // Like the Alipay branch: success opens the result screen with the fee that travelled in
        // extData, a user cancel shows nothing, anything else fails.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(getApplicationContext(), PayResultActivity.class);
            intent.putExtra("fee", ((PayResp) resp).extData);
            startActivity(intent);
        } else if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastHelper.showToast(getApplicationContext(), "支付失败");
        }
    }
}
