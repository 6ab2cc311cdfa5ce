/*
 * Screen contract for an OAuth2 sign-in: it shows and hides a progress dialog, offers a retry
 * dialog with a message, and controls a web view that can be shown, hidden, cleared or started at
 * a URL.
 */
package com.gallavio.client.ui;

public interface OAuth2Screen extends Screen {

    void showProgressDialog();

    void hideProgressDialog();

    void tryAgainDialog(String message);

    public void setWebViewVisibility(boolean visible);

    public void clearWebViewContent();

    public void startOAuth2WebView(String url, boolean clearHistory);
}
