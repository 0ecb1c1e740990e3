/*
 * Shows the web page whose address arrives in the intent extra "f_url". The title bar starts blank
 * and takes the page's own title once loading finishes.
 */
package com.norravia.thd.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norravia.thd.R;

/**
 * 网页展示：the page whose address comes in extra "f_url" (user agreement, privacy policy).
 */
public class WebNormalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_normal);
        initView();
    }

    @Override
    protected void initView() {
        initTitleBar("");
        WebView webView = findViewById(R.id.webView);
        // Setting any WebViewClient keeps link clicks inside this WebView, and this one also
        // retitles the screen with the loaded page's title.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                initTitleBar(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getStringExtra("f_url"));
    }
}
