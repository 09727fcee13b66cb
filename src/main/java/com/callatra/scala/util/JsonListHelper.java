package com.callatra.scala.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonListHelper {

    /**
     * A list as JSON array text, for example [3,5].
     */
    public static String toJsonString(List list) {
        return JSON.toJSONString(list);
    }
}
