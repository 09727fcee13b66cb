/*
 * Callback for an asynchronous task, given a result path on success or the failure.
 */
package com.callatra.scala.callback;

public interface ResultCallback {
    void onSuccess(String path);
    void onError(Throwable throwable);
}
