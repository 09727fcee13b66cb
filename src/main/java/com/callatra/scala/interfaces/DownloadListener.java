/*
 * Receives a download's outcome: the saved file path, or the failure.
 */
package com.callatra.scala.interfaces;

public interface DownloadListener {

    void onSuccess(String downloadPath);

    void onFailed(Throwable e);
}
