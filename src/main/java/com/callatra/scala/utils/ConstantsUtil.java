/*
 * Holds a single shared string constant, whose value is is_first_start.
 */
package com.callatra.scala.utils;

public class ConstantsUtil {

    public final static String IS_FIRST_START = "is_first_start";
}
