/*
 * Shows the terms of use in a WebView. In onCreate it picks the hosted page or a bundled HTML
 * asset, based on AppUtils.isNetworkConnected, and shows a toast when it uses the offline copy.
 * Its client loads the terms address on every link click, so navigation never leaves the terms.
 */
package com.sydadex.elepho.ble.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.utils.AppUtils;

public class TermsOfUse extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);

        webView = (WebView) findViewById(R.id.web_view_terms);
        webView.getSettings();

        // Any followed link stays in this WebView and reloads the terms page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl("https://vendor.example/terms-of-use/");
                // Returning true keeps the WebView from loading the clicked address itself.
                return true;
            }
        });

        // Load the online terms when a network is available, else the bundled copy.
        if (AppUtils.isNetworkConnected(this)) {
            webView.loadUrl("https://vendor.example/terms-of-use/");
        } else {
            Toast.makeText(this, "network not available! please check.", Toast.LENGTH_SHORT).show();
            String html_local_file = "terms_of_use_html_only.html";

            // Built from the asset file name above and passed to loadUrl as is.
            String url = "file:android_asset/" + html_local_file;
            webView.loadUrl(url);
        }
    }
}
