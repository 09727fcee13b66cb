/*
 * Result codes, 1 for success and 2 for failure, read through getCode.
 */
package com.callatra.scala.enums;

public enum ResultCode {
    RESULT_SUCCESS(1),
    RESULT_FAIL(2);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
