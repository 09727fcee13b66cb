/*
 * Response codes compared with a reply's "code" field; SUCCESS is 0.
 */
package com.callatra.scala.enums;

public enum ApiStatus {
    SUCCESS(0),
    FAIL(-1),
    NO_LOGIN(10001);

    private int code;

    ApiStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
