/*
 * Operation codes; bizHaveResultCode, 8, is the request code used when the order list starts
 * payment.
 */
package com.callatra.scala.enums;

public enum OperationType {
    login(1),
    logout(2),
    bizHaveResultCode(8),
    bizNoResultCode(9);

    private int code;

    OperationType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
