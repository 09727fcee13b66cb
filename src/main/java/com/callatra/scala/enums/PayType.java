package com.callatra.scala.enums;

/**
 * Payment type codes are 1 and 2, read through getCode.
 */
public enum PayType {
    微信支付(1),
    支付宝支付(2);

    private int payType;

    PayType(int payType) {
        this.payType = payType;
    }

    public int getCode() {
        return payType;
    }
}
