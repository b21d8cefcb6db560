/*
 * Shows a web page inside the app: onCreate reads the title and URL extras from the launching
 * intent, fills the title bar, wires the close button, then loads the URL into a
 * JavaScript-enabled WebView. Back steps through the WebView's history before leaving the screen,
 * and onDestroy releases the WebView.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mcpe.addons.R;

import utils.AppLogger;

/**
 * A web page screen: extra WEBVIEW_TITLE is shown in the top bar, WEBVIEW_URL is loaded.
 */
public class AdflyActivity extends Activity {

    public Context context;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        context = this;

        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String url = getIntent().getStringExtra("WEBVIEW_URL");
        ((TextView) findViewById(R.id.txt_title)).setText(title == null ? "" : title);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        AppLogger.debug(AppLogger.tag(), "Load " + url);
        // With no URL or an empty one, nothing is loaded and the page stays blank.
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only when there is none left does the screen close as
        // usual.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed with the screen that owns it, before the activity's own
            // teardown.
            webView.destroy();
        }
        super.onDestroy();
    }
}
