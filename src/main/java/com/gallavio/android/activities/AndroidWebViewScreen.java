/*
 * Opens a web page passed in through intent extras: show packs the URL and title into the
 * parameters that the display manager turns into this screen's intent, and onCreate reads them
 * back. A WebViewClient, set before the page loads, decides each certificate error from the ignore
 * flag. finish always sets an OK result carrying the title of the page shown at that moment.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.WebViewScreen;

import java.util.Hashtable;

/**
 * Shows a web page in the application: the page of PARAM_URL, titled PARAM_TITLE, with certificate
 * errors ignored when PARAM_IGNORE_SSL is "true". Back goes back in the page history, then closes
 * the screen, whose result holds the title of the last page in RESULT_TITLE.
 */
public class AndroidWebViewScreen extends BasicActivity implements WebViewScreen {

    private WebView webView;

    /**
     * Opens the page in this screen.
     */
    static void show(DisplayManager displayManager, String url, String title) {
        // The keys are this screen's own parameter names, which onCreate reads back from the
        // intent.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put(PARAM_URL, url);
        params.put(PARAM_TITLE, title);
        displayManager.showScreen(Controller.WEB_VIEW_SCREEN_ID, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actwebview);
        Intent intent = getIntent();
        String title = intent.getStringExtra(PARAM_TITLE);
        if (title != null) {
            setTitle(title);
        }
        // The extra may arrive as a Boolean or a String, and String.valueOf turns either into
        // text. A missing extra becomes "null", which parses as false, while "TRUE" parses as true
        // because parseBoolean ignores case.
        final boolean ignoreSsl = intent.getExtras() != null
                && Boolean.parseBoolean(String.valueOf(intent.getExtras().get(PARAM_IGNORE_SSL)));

        webView = (WebView) findViewById(R.id.webview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Set before loadUrl, so certificate errors on the very first page also go through this
        // client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (ignoreSsl) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
        webView.loadUrl(intent.getStringExtra(PARAM_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // finish is overridden so that every way out, whether Back or a direct call, carries the
        // result.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_TITLE, webView.getTitle()));
        super.finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.WEB_VIEW_SCREEN_ID;
    }
}
