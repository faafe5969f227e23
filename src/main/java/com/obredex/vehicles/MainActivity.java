/*
 * Hosts a WebView that loads the bundled update page with JavaScript on, and exposes a Bridge
 * named obredexOta whose start, cancel and install calls hand this activity and the WebView to
 * OtaUpdater, so that it can report back into the same page.
 */
package com.obredex.vehicles;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the update page and lets it drive OtaUpdater through the obredexOta bridge.
 */
public final class MainActivity extends Activity {
    private WebView webView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, because an injected object only appears to pages loaded after
        // it is added.
        webView.addJavascriptInterface(new Bridge(), "obredexOta");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    /**
     * The page calls these on WebView's bridge thread; OtaUpdater posts its events back to the UI
     * thread itself.
     */
    public final class Bridge {
        /**
         * WebView hides unannotated methods from the page, so every public method here needs this
         * annotation.
         */
        @JavascriptInterface
        public void start(String url, int versionCode) {
            OtaUpdater.start(MainActivity.this, webView, url, versionCode);
        }

        @JavascriptInterface
        public void cancel() {
            OtaUpdater.cancel(MainActivity.this, webView);
        }

        @JavascriptInterface
        public void install() {
            OtaUpdater.install(MainActivity.this, webView);
        }
    }
}
