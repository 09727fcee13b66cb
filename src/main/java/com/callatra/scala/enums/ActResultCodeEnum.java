package com.callatra.scala.enums;

/**
 * Two result codes: RESULT_SUCCESS is 1, RESULT_FAIL is 2.
 */
public enum ActResultCodeEnum {
    RESULT_SUCCESS(1),
    RESULT_FAIL(2);

    private int code;

    ActResultCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
