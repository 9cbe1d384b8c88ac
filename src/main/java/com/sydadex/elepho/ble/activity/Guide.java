/*
 * Shows the online user guide in a full-screen WebView with JavaScript enabled, loading the fixed
 * url field once in onCreate. The nested client loads each clicked link in the same view.
 */
package com.sydadex.elepho.ble.activity;

import android.os.Bundle;
import android.support.v7.app.e;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydadex.elepho.ble.R;

public class Guide extends e {

    private String url = "https://vendor.example/user-guide/";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        webView = (WebView) findViewById(R.id.wv_guide);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        GuideWebViewClient webClient = new GuideWebViewClient();
        webView.setWebViewClient(webClient);
        webView.loadUrl(url);
    }

    // Keeps every followed link inside this WebView.
    private class GuideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true stops the WebView's own handling of the click, leaving only the
            // loadUrl call above.
            return true;
        }
    }
}
