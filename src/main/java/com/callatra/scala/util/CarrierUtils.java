/*
 * Classifies a mobile number by its first three digits, checking three fixed prefix tables in a
 * fixed order. It runs only after PhoneUtils has confirmed the 11-digit form, so substring never
 * sees a short string.
 */
package com.callatra.scala.util;

import java.util.Arrays;

public class CarrierUtils {

    private static final String[] MOBILE = {"134", "135", "136", "137", "138", "139", "147", "150",
            "151", "152", "157", "158", "159", "172", "178", "182", "183", "184", "187", "188", "195",
            "197", "198"};
    private static final String[] UNICOM = {"130", "131", "132", "145", "155", "156", "166", "167",
            "171", "175", "176", "185", "186", "196"};
    private static final String[] TELECOM = {"133", "149", "153", "173", "174", "177", "180", "181",
            "189", "190", "191", "193", "199"};

    /**
     * The carrier of a mobile number from its prefix: 1 中国移动, 2 中国联通, 3 中国电信, 0 unknown.
     */
    public static int getCarrier(String phone) {
        // For example "12345678901" fails the 1[3-9] rule and returns 0 before any table lookup.
        if (!PhoneUtils.isValidPhone(phone)) {
            return 0;
        }
        String prefix = phone.substring(0, 3);
        if (Arrays.asList(MOBILE).contains(prefix)) {
            return 1;
        }
        if (Arrays.asList(UNICOM).contains(prefix)) {
            return 2;
        }
        if (Arrays.asList(TELECOM).contains(prefix)) {
            return 3;
        }
        // A valid number with an unlisted prefix, such as one starting "140", also ends here with
        // 0.
        return 0;
    }
}
