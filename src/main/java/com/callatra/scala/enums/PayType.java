package com.callatra.scala.enums;

/**
 * Payment type codes are 1 and 2, read through getCode.
 */
public enum PayType {
    微信支付(1),
    支付宝支付(2);

    private int payTyep;

    PayType(int payTyep) {
        this.payTyep = payTyep;
    }

    public int getCode() {
        return payTyep;
    }
}
