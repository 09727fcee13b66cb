package com.callatra.scala.enums;

/**
 * Message ids the app sends to the push server; 申请建立连接 binds the connection to a phone.
 */
public enum ConnectType {
    申请建立连接(1);

    private int code;

    ConnectType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
