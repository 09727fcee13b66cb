/*
 * An IOException subtype that carries only a detail message.
 */
package com.callatra.scala.utils;

import java.io.IOException;

public class ServerException extends IOException {

    public ServerException(String detailMessage) {
        super(detailMessage);
    }
}
