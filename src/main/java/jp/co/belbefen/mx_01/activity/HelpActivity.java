/*
 * Shows the help page named by the HELP_URL string resource in a WebView and closes when the user
 * leaves it. onCreate must call ButterKnife.bind before touching webView, since the binding is
 * what fills that field. The hardware back key walks back through the page history first and
 * finishes the activity only when none is left.
 */
package jp.co.belbefen.mx_01.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;

import jp.co.belbefen.mx_01.R;
import jp.co.belbefen.cropper.util.Logger;

public class HelpActivity extends AppCompatActivity {

    WebView webView;

    /**
     * Handler for bt_back: skips the page history and finishes at once.
     */
    void onClickBack() {
        returnToSetting();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(getString(R.string.HELP_URL));
        webView.setWebViewClient(new HelpWebViewClient(this));
    }

    private void returnToSetting() {
        Logger.log("backToSetting");
        finish();
    }

    // 戻るボタン押下時のイベント
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    returnToSetting();
                }
                // Returning false here means super.onKeyDown never sees the back key.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
