/*
 * Shows a remote image in an ImageView, keeping each fetched bitmap in a static map keyed by URL.
 * A cached URL is set at once. Otherwise HttpClient fetches it, and the Handler caches and sets
 * the bitmap only when what is 1. A blank URL leaves the view unchanged.
 */
package com.callatra.scala.utils;

import com.callatra.scala.util.HttpClient;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ImageBitmapUtil {

    private static Map<String, Bitmap> imgCache = new ConcurrentHashMap<>();

    public static void setImage(String url, ImageView imageView) {
        if (StringUtils.isNotBlank(url)) {
            Bitmap bitmap = imgCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                setBitmapByNet(url, imageView);
            }
        }
    }

    private static void setBitmapByNet(final String url, final ImageView imageView) {
        // new Handler() binds to the calling thread's looper, so setImage must run on a Looper
        // thread.
        HttpClient.getInstance().fetchImage(url, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    imgCache.put(url, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
