package com.callatra.scala.enums;

/**
 * Login modes sent as "loginType": 0 logs in with an SMS check code, 1 with the password.
 */
public enum LoginType {
    手机验证码登录(0),
    密码登录(1);

    private int code;

    LoginType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
