package com.callatra.scala.enums;

/**
 * Payment type codes are 1 and 2, read through getPayTyep.
 */
public enum PayTyepEnum {
    微信支付(1),
    支付宝支付(2);

    private int payTyep;

    PayTyepEnum(int payTyep) {
        this.payTyep = payTyep;
    }

    public int getPayTyep() {
        return payTyep;
    }
}
