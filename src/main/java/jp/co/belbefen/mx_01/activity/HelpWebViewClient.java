/*
 * Answers every link request with false, so the WebView loads each URL in place rather than
 * passing it to another app.
 */
package jp.co.belbefen.mx_01.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the help pages' links inside the help screen's WebView, so back walks their history.
 */
class HelpWebViewClient extends WebViewClient {
    final HelpActivity activity;

    HelpWebViewClient(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
