/*
 * The four HTTP request methods, as plain constants with no fields.
 */
package com.callatra.scala.enums;

public enum HttpMethod {
    GET,POST,PUT,DELETE;
}
