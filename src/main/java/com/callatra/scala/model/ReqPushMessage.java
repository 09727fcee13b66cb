package com.callatra.scala.model;

import java.util.Map;

/**
 * A line the app sends to the push server: {"id": ConnectType code, "body": {...}}.
 */
public class ReqPushMessage {

    private int id;
    private Map<String, Object> body;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
