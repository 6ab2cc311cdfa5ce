package com.gallavio.client.ui;

/**
 * This is the interface implemented by screens that render a webpage in a
 * webview.
 */
public interface WebViewScreen extends Screen {

    /**
     * Key for the parameter with the url of the page to render
     */
    public static final String PARAM_URL = "PARAM_URL";

    /**
     * Key for the parameter with ignore_ssl parameter
     */
    public static final String PARAM_IGNORE_SSL = "PARAM_IGNORE_SSL";

    /**
     * Key for the parameter with the screen title
     */
    public static final String PARAM_TITLE = "PARAM_TITLE";

    /**
     * Key for the result with the title
     */
    public static final String RESULT_TITLE = "RESULT_TITLE";

    /**
     * Key for the parameter with the ScreenInvoker to call when the user
     * closes the screen
     */
    public static final String PARAM_CALLBACK = "PARAM_CALLBACK";

}
