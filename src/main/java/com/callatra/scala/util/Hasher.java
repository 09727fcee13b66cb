package com.callatra.scala.util;

import org.apache.commons.codec.digest.DigestUtils;

public class Hasher {

    /**
     * MD5 hex of the text, as the app's other signatures.
     */
    public static String hash(String text) {
        return DigestUtils.md5Hex(text);
    }
}
