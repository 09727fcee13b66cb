/*
 * Produces MD5 digests as 32 lowercase hex characters. A nonce comes from the current time and two
 * random longs, and a token id from a dashless UUID, the time and one random long. A sign is the
 * digest of the given string.
 */
package com.callatra.scala.utils;

import java.security.SecureRandom;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class SignUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String createNonce(){
        return DigestUtils.md5Hex(String.valueOf(System.currentTimeMillis()) + RANDOM.nextLong() + RANDOM.nextLong());
    }

    public static String createTokenId(){
        return DigestUtils.md5Hex(UUID.randomUUID().toString().replaceAll("-", "") + String.valueOf(System.currentTimeMillis()) + RANDOM.nextLong());
    }

    public static String createSign(String sourceStr) {
        return DigestUtils.md5Hex(sourceStr);
    }
}
