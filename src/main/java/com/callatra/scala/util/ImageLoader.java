/*
 * Shows a remote image in an ImageView and caches each decoded bitmap by URL in a static map for
 * the life of the process. A cache hit sets the bitmap at once; a miss fetches it through
 * HttpClient and sets it when the result arrives.
 */
package com.callatra.scala.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ImageLoader {

    private static Map<String, Bitmap> cache = new ConcurrentHashMap<>();

    /**
     * A blank URL leaves the view as it is.
     */
    public static void display(String imageUrl, ImageView imageView) {
        if (StringUtils.isNotBlank(imageUrl)) {
            Bitmap bitmap = cache.get(imageUrl);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                loadAndDisplay(imageUrl, imageView);
            }
        }
    }

    private static void loadAndDisplay(String imageUrl, ImageView imageView) {
        // The Handler is bound to the Looper of the calling thread, so display must be called on a
        // thread that has one, such as the UI thread; a failed fetch or a null bitmap leaves the
        // view unchanged and caches nothing.
        HttpClient.getInstance().loadImage(imageUrl, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && msg.obj != null) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    cache.put(imageUrl, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

}
