/*
 * Loads a legend page into a WebView through ActivityWebview.WebViewLoader, with a close bar, and
 * opens every followed link outside the app. The page address depends on the lite version and on
 * the language path. The WebViewClient replaces the loading screen with the WebView when a page
 * finishes or fails, and only a finished page makes a tap on the WebView close the activity.
 * JavaScript alerts are also shown as toasts.
 */
package com.garmetec.garmetec;

import webcompat.FeatureFlags;
import webcompat.WebSettingsHelper;

import app.location.BaseActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows the legend page in a WebView.
 */
public class ActivityWebviewLegend extends BaseActivity {

    private String url;
    private WebView webView;

    private View loadingView;

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The lite version gets the legend-quakes page instead of legend; in both, the language
        // path goes before app/.
        if (MyApplication.isLiteVersion()) {
            url = "https://www.volcanoesandearthquakes.com/" + MyApplication.getLanguagePath() + "app/legend-quakes.html";
        } else {
            url = "https://www.volcanoesandearthquakes.com/" + MyApplication.getLanguagePath() + "app/legend.html";
        }
        setContentView(R.layout.activity_webview_legend);

        setTitle(getString(R.string.label_menu_window_legend));

        findViewById(R.id.llClose).setOnClickListener(closeListener);

        webView = findViewById(R.id.webView2);
        loadingView = findViewById(R.id.loadingScreen);
        // Force dark is turned on only when the app is in dark mode and the WebView supports the
        // setting; otherwise the setting is left as it is.
        if (FeatureFlags.isFeatureSupported("FORCE_DARK") && MyApplication.isDarkMode(this)) {
            WebSettingsHelper.setForceDark(webView.getSettings(), WebSettings.FORCE_DARK_ON);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // Only a finished page adds tap-to-close on the WebView; the error handlers reveal
                // the WebView without it.
                webView.setOnClickListener(closeListener);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every non-null URL, including links to the same site, opens through ACTION_VIEW;
                // only a null URL is left to the WebView.
                if (url != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer overload forwards to the older signature, so both error paths share
                // one handler.
                onReceivedError(view, error.getErrorCode(), error.getDescription()
                        .toString(), request.getUrl().toString());

            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The alert text is shown as a toast with 3000 passed as its duration, and then
                // the default alert handling still runs.
                MyApplication.showToast(message, 3000);
                return super.onJsAlert(view, url, message, result);
            }
        });

        // JavaScript and zoom are set before the loader thread starts, so they are already in
        // place when the fetched HTML loads; the loader is given no retry listener, so a failure
        // adds no click handler.
        webView.getSettings().setJavaScriptEnabled(true);
        // enable zoom controls
        webView.getSettings().setBuiltInZoomControls(true);

        // Fetched through HttpClient like ActivityWebview; a failure shows the error text.
        new Thread(new ActivityWebview.WebViewLoader(this, webView, loadingView, url, null, 24 * 60 * 60, true)).start();
    }

    @Override
    protected void onDestroy() {
        // The close bar's children are removed and the WebView is destroyed after super.onDestroy,
        // so the WebView must not be used after this.
        super.onDestroy();
        FrameLayout l = findViewById(R.id.llClose);
        l.removeAllViews();
        webView.destroy();
    }
}
