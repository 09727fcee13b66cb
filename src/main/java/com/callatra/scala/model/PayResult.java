/*
 * Copies three entries of a payment SDK's string map into read-only fields. A null map leaves all
 * three null, and a key missing from the map also reads back as null.
 */
package com.callatra.scala.model;

import java.util.Map;

/**
 * Alipay's payV2 result map: resultStatus, result and memo.
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        this.resultStatus = rawResult.get("resultStatus");
        this.result = rawResult.get("result");
        this.memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
