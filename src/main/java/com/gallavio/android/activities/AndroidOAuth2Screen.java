package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidOAuth2ScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OAuth2Screen;

/**
 * The OAuth2 sign-in: the provider's pages run in a web view. When the provider redirects to the
 * customized redirect URI, its parameters (authorization code or error) go to
 * AndroidOAuth2ScreenController, which gets the access token and logs in. Every page loaded is
 * also given to the controller, which recognizes the provider's logged-out page.
 * The controller may call this screen from its own threads.
 */
public class AndroidOAuth2Screen extends BasicAuthenticatorActivity implements OAuth2Screen {

    private WebView webView;
    private ProgressDialog progressDialog;

    private Localization localization;
    private AndroidOAuth2ScreenController oauth2ScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        final Customization customization = appInitializer.getCustomization();
        Configuration configuration = appInitializer.getConfiguration();
        setContentView(R.layout.actoauth2);

        webView = (WebView) findViewById(R.id.oauth2_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(customization.getOAuth2RedirectUri())) {
                    return false;
                }
                // The provider's answer: it is for the controller, not for the web view
                setWebViewVisibility(false);
                clearWebViewContent();
                if (!oauth2ScreenController.parseParameters(Uri.parse(url).getEncodedQuery())) {
                    tryAgainDialog(localization.getLanguage("status_generic_error"));
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressDialog();
                oauth2ScreenController.checkUrlRedirect(url);
            }
        });

        oauth2ScreenController = new AndroidOAuth2ScreenController(this, appInitializer.getController(),
                getApplicationContext());
        oauth2ScreenController.initScreen(savedInstanceState == null);

        if (configuration.getUserDisabledDialog()) {
            oauth2ScreenController.checkUserDisabled();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null && !isFinishing()) {
                    progressDialog = ProgressDialog.show(AndroidOAuth2Screen.this, null,
                            localization.getLanguage("message_please_wait"), true, false);
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Tells the user what went wrong, then either signs in again or goes back to the intro.
     */
    public void tryAgainDialog(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(AndroidOAuth2Screen.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(localization.getLanguage("oauth2_btntryagain"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        setWebViewVisibility(true);
                                        oauth2ScreenController.startOAuth2Authentication();
                                    }
                                })
                        .setNegativeButton(localization.getLanguage("dialog_cancel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        oauth2ScreenController.destroyWebViewAndRestartFromIntro();
                                    }
                                })
                        .show();
            }
        });
    }

    public void setWebViewVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public void clearWebViewContent() {
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("about:blank");
            }
        });
    }

    public void startOAuth2WebView(final String url, final boolean clearHistory) {
        runOnUiThread(new Runnable() {
            public void run() {
                showProgressDialog();
                webView.loadUrl(url);
                if (clearHistory) {
                    webView.clearHistory();
                }
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.OAUTH2_SCREEN_ID;
    }
}
