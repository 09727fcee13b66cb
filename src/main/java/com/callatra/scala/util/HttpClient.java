/*
 * Runs HTTP calls with a shared OkHttp client, on a new thread per call, and hands the outcome to
 * a Handler supplied by the caller. request builds the call from the method, URL, optional token
 * header and body, and get and post are shortcuts to it; loadImage and fetchImage download and
 * decode a bitmap. Results arrive as a Message whose what is 1 for an HTTP 200 response and 0
 * otherwise.
 */
package com.callatra.scala.util;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.callatra.scala.enums.HttpMethod;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class HttpClient {

    private static HttpClient instance;
    private OkHttpClient client;

    private HttpClient() {
        this.client = new OkHttpClient();
    }

    /**
     * Creates the single instance on first call, so all callers share one OkHttpClient.
     */
    public static HttpClient getInstance() {
        if (HttpClient.instance == null) {
            HttpClient.instance = new HttpClient();
        }
        return HttpClient.instance;
    }

    public void request(final HttpMethod method, final String url, final String jwsToken,
                        final RequestBody body, final Handler resultHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(url);
                // The token goes in a header named token only when it is non-blank; null or blank
                // sends no header.
                if (StringUtils.isNotBlank(jwsToken)) {
                    reqBuilder.addHeader("token", jwsToken);
                }
                // POST, DELETE and PUT send the body; any other method, including GET, becomes a
                // GET and ignores the body.
                switch (method) {
                    case POST:
                        reqBuilder.post(body);
                        break;
                    case DELETE:
                        reqBuilder.delete(body);
                        break;
                    case PUT:
                        reqBuilder.put(body);
                        break;
                    default:
                        reqBuilder.get();
                        break;
                }
                Request request = reqBuilder.build();
                try {
                    Response response = HttpClient.this.client.newCall(request).execute();
                    // Only status 200 counts as success; 201 or 204 are reported as what 0 with no
                    // data.
                    if (response.code() == 200) {
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle data = new Bundle();
                        // The body text goes in the bundle under "value"; the Handler processes
                        // the message on its own Looper thread, not on this worker thread.
                        data.putString("value", response.body().string());
                        msg.setData(data);
                        resultHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    // Network failures are reported the same way as a non-200 status, so the
                    // caller can't tell them apart.
                    Message msg = new Message();
                    msg.what = 0;
                    resultHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    public void loadImage(final String url, final Handler resultHandler) {
        this.fetchImage(url, resultHandler);
    }

    public void get(final String url, final String jwsToken, final Handler resultHandler) {
        this.request(HttpMethod.GET, url, jwsToken, null, resultHandler);
    }

    public void post(final String url, final String jwsToken, final RequestBody body,
                     final Handler resultHandler) {
        this.request(HttpMethod.POST, url, jwsToken, body, resultHandler);
    }

    public void fetchImage(final String url, final Handler resultHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(url);
                reqBuilder.get();
                Request request = reqBuilder.build();
                try {
                    Response response = HttpClient.this.client.newCall(request).execute();
                    if (response.code() == 200) {
                        Message msg = new Message();
                        msg.what = 1;
                        // decodeStream returns null for data it can't decode, so a message with
                        // what 1 can still carry a null obj.
                        msg.obj = BitmapFactory.decodeStream(response.body().byteStream());
                        resultHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any exception, not only IOException, is reported as what 0 here.
                    Message msg = new Message();
                    msg.what = 0;
                    resultHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
