package com.callatra.scala.util;

import org.apache.commons.lang3.StringUtils;

public class PhoneUtils {

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isValidPhone(String phone) {
        return StringUtils.isNotBlank(phone) && phone.matches("1[3-9]\\d{9}");
    }
}
