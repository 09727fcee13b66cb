/*
 * Holds two payment string constants; wxPayAppId is read by ExAppUtil's install check.
 */
package com.callatra.scala.utils;

public class PayConstantsUtil {

    // 微信开放平台申请到的APPID
    public static final String wxPayAppId = "YOUR_WX_APP_ID";

    // 微信支付商户号
    public static final String wxPayMchId = "YOUR_WX_MCH_ID";

}
