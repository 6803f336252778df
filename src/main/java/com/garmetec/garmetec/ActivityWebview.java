/*
 * Loads a web page whose URL, title, layout style, link host and close behaviour come from intent
 * extras. onCreate sets up the WebView, its dark-mode settings and a HostCheckingWebViewClient,
 * then starts a WebViewLoader on a new thread. The loader fetches the page through HttpClient off
 * the main thread and posts either the HTML or an error state back to the UI thread. Links stay in
 * the WebView only when their host matches the configured host; other links go to an ACTION_VIEW
 * intent. After each page finishes, injectDarkStyle adds CSS overrides when the app is in dark
 * mode, and onDestroy detaches the bridge, the client and the listeners.
 */
package com.garmetec.garmetec;

import webcompat.FeatureFlags;
import webcompat.WebSettingsHelper;
import net.HttpClient;
import util.Logger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ActivityWebview extends ThemedActivity {

    /**
     * Default page, replaced in onCreate only when the "URL" extra is non-null and non-empty.
     */
    private String homeUrl = "https://www.garmetec.com/";
    /**
     * The loading screen. Tapping it finishes the activity at any time, even while loading, and it
     * is handed to WebViewLoader as the view to hide on success or to turn into an error message
     * on failure.
     */
    private LinearLayout closeView;
    private WebView webView;

    /**
     * Set only for style 1 and passed to WebViewLoader as its retry listener, so after a failed
     * fetch a tap on the WebView hides it and finishes the activity; otherwise it stays null and a
     * failure adds no click handler.
     */
    private OnClickListener dismissListener = null;

    /**
     * Fetches a page on a worker thread and applies the result on the UI thread; its fields are
     * set only in the constructor and then read from both threads.
     */
    public static final class WebViewLoader implements Runnable {
        private final String baseUrl;
        final WebView webView;
        final OnClickListener retryListener;
        final View loadingView;
        final Activity activity;
        private final int cacheSeconds;

        WebViewLoader(Activity activity, WebView webView, View loadingView,
                      String baseUrl, OnClickListener retryListener, int cacheSeconds, boolean enabled) {
            this.activity = activity;
            this.webView = webView;
            this.baseUrl = baseUrl;
            this.loadingView = loadingView;
            this.retryListener = retryListener;
            this.cacheSeconds = cacheSeconds;
        }

        @Override
        public void run() {

            // The call returns the completed response, so run() belongs on a worker thread, not
            // the UI thread; the bundle carries the status under "code" and the body under
            // "response".
            BaseBundle result = HttpClient.fetch(baseUrl, cacheSeconds, true);

            // This check runs after the fetch and tests only the references given to the
            // constructor, so the request is made even when one of them is null.
            if (webView == null || activity == null) return; // abort nicely

            // Any status other than 200 takes the error branch.
            if (result.getInt("code") == 200) {
                final String html = result.getString("response"); // capture once (maybe null)

                // Guard: no html, only log and stop
                if (html == null) {
                    Logger.log("html null " + baseUrl);
                    return;
                }

                // WebView methods must be called on the UI thread, so the result is posted there.
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        // The base URL makes relative links and resources in the HTML resolve
                        // against the fetched address.
                        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                        if (loadingView != null) loadingView.setVisibility(View.GONE);
                        SettingsUtils.configureWebView(webView, true);
                    }
                });
            } else {
                // No HTML is loaded on this path; the WebView keeps its current content and the
                // loading view becomes an error message.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // make whole WebView clickable to retry
                        if (retryListener != null) webView.setOnClickListener(retryListener);

                        // guard: loadingView might be null or children not present
                        if (loadingView == null) return;

                        // hide spinner if present
                        View spinner = loadingView.findViewById(R.id.pbLoading);
                        if (spinner != null) spinner.setVisibility(View.GONE);

                        // show error text
                        TextView err = loadingView.findViewById(R.id.tvLoading);
                        if (err != null) {
                            // Shows one generic request error; the HTTP code is not shown.
                            err.setText(activity.getString(R.string.error_perform_request));
                        }
                    }
                });
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read once and used only for the WebView background colour below.
        boolean darkMode = MyApplication.isDarkMode(this);

        String url = getIntent().getStringExtra("URL");
        if (url != null && !url.isEmpty()) {
            homeUrl = url;
        }

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        // Style 1 selects the fullscreen layout and, further down, the tap-to-close listener for a
        // failed fetch; any other value, including the default 0, uses the normal layout.
        final int style = getIntent().getIntExtra("style", 0);

        if (style == 1) {
            // use fullscreen
            setContentView(R.layout.activity_webview_fullscreen);
        } else {
            setContentView(R.layout.activity_webview);
        }
        ActionBar actionBar = getActionBar();

        // Both branches show the premium logo when premium access is granted and the blue logo
        // otherwise; in the lite version the icon is set through ActionBarIconHelper instead of on
        // the action bar.
        if (actionBar != null) {
            if (!MyApplication.isLiteVersion()) {
                if (MyApplication.hasPremiumAccess()) {
                    actionBar.setIcon(R.drawable.ic_logo_premium);
                } else {
                    actionBar.setIcon(R.drawable.ic_logo_blue);
                }
            } else if (MyApplication.isLiteVersion()) {
                if (MyApplication.hasPremiumAccess()) {
                    ActionBarIconHelper.setIcon(R.drawable.ic_logo_premium);
                } else {
                    ActionBarIconHelper.setIcon(R.drawable.ic_logo_blue);
                }
            }
            actionBar.setHomeButtonEnabled(true);
        }

        // When true, a separate close bar is shown and the page gets the "Android" JavaScript
        // bridge; both are set up further down.
        final boolean closeOnClick = getIntent().getBooleanExtra("closeOnClick", false);
        closeView = findViewById(R.id.loadingScreen);
        closeView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.webView1);

        // enable zoom controls
        webView.getSettings().setBuiltInZoomControls(true);
        // evaluateJavascript, used for the dark-mode style, needs JavaScript enabled, and so does
        // the bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        // The anonymous subclass adds a dark-mode hook on top of the host check; calling
        // super.onPageFinished keeps the default behaviour.
        HostCheckingWebViewClient webViewClient = new HostCheckingWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // query prefers-color-scheme
                view.evaluateJavascript(
                        "(function(){return matchMedia('(prefers-color-scheme: dark)').matches;})()",
                        null
                );
                // apply fallback if needed
                injectDarkStyle(ActivityWebview.this, view);
            }
        };
        webView.setWebViewClient(webViewClient);

        // Features are checked by name at runtime; when one is not supported, its setting is left
        // unchanged.
        if (FeatureFlags.isFeatureSupported("FORCE_DARK_STRATEGY")) {
            WebSettingsHelper.setForceDarkStrategy(webView.getSettings(), WebSettings.FORCE_DARK_ON);
        }
        // Where algorithmic darkening is supported, it is disallowed; otherwise, if the older
        // force-dark setting exists, it is switched off.
        if (FeatureFlags.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            WebSettingsHelper.setAlgorithmicDarkeningAllowed(webView.getSettings(), false);
        } else if (FeatureFlags.isFeatureSupported("FORCE_DARK")) {
            WebSettingsHelper.setForceDark(webView.getSettings(), WebSettings.FORCE_DARK_OFF);
        }

        // Background (used behind rounded corners and transparent areas)
        webView.setBackgroundColor(darkMode
                ? Color.rgb(18, 18, 18)  // #121212 in dark mode
                : Color.WHITE); // white in light mode

        // The close bar finishes the activity on tap, like the loading screen.
        if (closeOnClick) {
            findViewById(R.id.llClose).setVisibility(View.VISIBLE);
            findViewById(R.id.llClose).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            webView.addJavascriptInterface(new AndroidJsBridge(this), "Android");
        }

        // Without this extra, the client keeps its empty default host, which equals no parsed
        // host, so every link opens outside the app.
        String host = getIntent().getStringExtra("host");
        if (host!=null) {
            webViewClient.setHost(host);
        }

        if (style == 1 ) {
            // This reuses the same extra, so for style 1 a missing host becomes null and
            // shouldOverrideUrlLoading sends every link outside.
            webViewClient.setHost(host);

            dismissListener = new OnClickListener() {
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    finish();
                }
            };
        }

        // 24 * 60 * 60 is 86400 seconds, passed through as cacheSeconds; the current homeUrl and
        // dismissListener are captured here, so later changes to the fields do not reach the
        // loader.
        Runnable checkRunnable = new WebViewLoader(this, webView, closeView, homeUrl, dismissListener, 24 * 60 * 60, true);
        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    @Override
    protected void onDestroy() {

        // Clearing these fields drops only the activity's own references; a WebViewLoader that is
        // still running keeps the ones it was given.
        if (closeView != null) {
            closeView.setOnClickListener(null);
            closeView = null;
        }

        if (webView != null) {
            // remove the JavaScript bridge
            webView.removeJavascriptInterface("Android");

            // Replacing the client removes the onPageFinished hook that would otherwise keep
            // calling injectDarkStyle with this activity.
            webView.setWebViewClient(null);
            webView = null;
        }

        if (dismissListener != null) {
            dismissListener = null;
        }
        super.onDestroy();
    }


    // Injects fallback dark-mode styles when the app is in dark mode
    public static void injectDarkStyle(Context ctx, WebView wv) {
        // In light mode, or with no WebView, the method returns before any script runs.
        if (!MyApplication.isDarkMode(ctx)) return;
        if (wv == null) return;
        // The script returns early when an element with id vd-dark-fallback exists, so repeated
        // calls on one page add only one style. Later !important rules win over the earlier ones,
        // so the page ends with a #222 background, #d8d8d8 text and #9ecbff links.
        wv.evaluateJavascript(
                "(function(){var st=document.getElementById('vd-dark-fallback');if(st) return;" +
                        "st=document.createElement('style');st.id='vd-dark-fallback';" +
                        "st.innerHTML=':root{ --bg:#121212; --bg-light:#222;" +
                        // text/links
                        "--fg:#eaeaea;--muted:#b3b3b3;--link:#9ecbff;" +
                        // misc UI
                        "--divider:#444;--brand:#bb202a;--btn-hover:#8e1820;--border-blue:rgb(207, 226, 255);" +
                        "--accent-info-bg:#214d2a;--accent-info-fg:#d6f3dc;" +
                        "--box-bg:#1b1b1b;--box-border:#333;--box-text:#e0e0e0;}" +
                        // === Explicit global overrides ===
                        // Base page colors
                        "html,body{ background:var(--bg); color:var(--fg); }" +
                        // Links
                        " a,a:link,a:hover{ color:var(--link); }" +
                        // Separators / lines
                        ".ln1,.ln2{ border-bottom-color:var(--divider); }" +
                        // Dates and meta text
                        ".date{ color:var(--muted); }" +
                        // if any badge/button text shows as fixed green, keep readable
                        ".infoChip, .infoChip a{ color:var(--accent-info-fg) !important; }" +
                        // === further overrides ===
                        "html,body{background-color:#222 !important;color:#d8d8d8 !important;}" +
                        "a{color:#9ecbff !important;}" +
                        "a{color:var(--link) !important;}" +
                        "img,video,svg,canvas{filter:none !important;}';" +
                        "document.head.appendChild(st);})();", null);
    }

    /**
     * Keeps same-host links inside the WebView and hands all others to the system. It holds the
     * activity through a WeakReference, so the client does not keep a destroyed activity
     * reachable.
     */
    abstract static class HostCheckingWebViewClient extends WebViewClient {
        private final WeakReference activityRef;
        private String host = "";

        HostCheckingWebViewClient(Activity activity) {
            this.activityRef = new WeakReference(activity);
        }

        void setHost(String str) {
            this.host = str;
        }

        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // links to the configured host stay inside the WebView
            if (this.host != null && this.host.equals(Uri.parse(str).getHost())) {
                return false;
            }
            // If the activity has already been collected, the link is still consumed by returning
            // true, and nothing opens.
            Activity activity = (Activity) this.activityRef.get();
            if (activity != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
            }
            return true;
        }
    }
}
