/*
 * Shows a web page inside the app. onCreate takes the url and name extras from the launching
 * Intent, shows the name as the title and loads the url into the WebView. A progress bar hides at
 * 100 percent and reappears while a later load is under way, and the back button closes the
 * screen.
 */
package com.callatra.scala.activity.webView;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private LinearLayout backButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        initialize();
        // 请求参数
        String url = getIntent().getStringExtra("url");
        String name = getIntent().getStringExtra("name");
        titleText.setText(name);
        // 加载页面
        loadPage(url);
        // 监听事件
        setBackListener();
    }


    /**
     * 初始化
     */
    private void initialize() {
        backButton = (LinearLayout) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.name_text);
    }

    /**
     * 加载页面
     */
    private void loadPage(String url) {
        WebView webView = (WebView) findViewById(R.id.web_view);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // At 100 the bar is hidden; any lower value makes it visible again if it was
                // hidden and moves it, so a second page load shows the bar anew.
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(webView, progress);
            }
        });
        // A time parameter with the current milliseconds is appended, joined with & when the url
        // already has a query: page?a=1 becomes page?a=1&time=<millis> and page becomes
        // page?time=<millis>. With a WebViewClient set on the next line, clicked links open inside
        // this WebView.
        webView.loadUrl(url.contains("?") ? (url + "&time=" + System.currentTimeMillis()) : (url + "?time=" + System.currentTimeMillis()));
        // 响应用户单击“跳转链接”事件
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * 设置返回按钮监听器
     */
    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
