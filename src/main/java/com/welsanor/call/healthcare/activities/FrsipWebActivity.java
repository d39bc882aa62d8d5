/*
 * Hosts a WebView with JavaScript enabled. The client leaves http and https links to the WebView
 * and, only when the intent asks, hands other schemes to the system with ACTION_VIEW. Back steps
 * through the page history only in home-page mode and otherwise leaves the activity.
 */
package com.welsanor.call.healthcare.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.call.R;

import unnamed.Logger;

/**
 * A web page of the healthcare build (its home page, or a page a link opened) inside the app.
 * Extras: "url", the page; KEY_HANDLE_CUSTOM_URL_SCHEME, links of other schemes than http(s) (a
 * tel: or an app's own link) go to the app that handles them; KEY_IS_SHOWING_HOME_PAGE, back
 * walks the page's history before it leaves.
 */
public class FrsipWebActivity extends AppCompatActivity {

    public static final String KEY_IS_SHOWING_HOME_PAGE = "com.welsanor.key.is_showing_home_page";
    public static final String KEY_HANDLE_CUSTOM_URL_SCHEME = "com.welsanor.key.handle-custom-url-scheme";

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frsip_web);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        final boolean handleCustomScheme = getIntent().getBooleanExtra(KEY_HANDLE_CUSTOM_URL_SCHEME, false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // Returning false lets the WebView load the link itself. With the flag off, even
                // tel: or app links are left to the WebView.
                if (!handleCustomScheme || "http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                try {
                    // When no app handles the scheme, the failure is logged and the link is still
                    // consumed by returning true, so the WebView does not try to load it.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Logger.info("No app opens %s", uri);
                }
                return true;
            }
        });
        String url = getIntent().getStringExtra("url");
        // Without a url, the view stays blank.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra(KEY_IS_SHOWING_HOME_PAGE, false) && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
