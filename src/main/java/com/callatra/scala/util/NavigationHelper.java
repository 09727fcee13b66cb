package com.callatra.scala.util;

import android.content.Context;
import android.content.Intent;

import com.callatra.scala.activity.webView.WebViewActivity;

public class NavigationHelper {

    /**
     * Opens the page in WebViewActivity, with name as its title.
     */
    public static void startWebView(Context context, String name, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
