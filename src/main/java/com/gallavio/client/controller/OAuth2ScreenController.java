/*
 * Runs an OAuth2 authorization-code login inside the screen's web view. It builds either an
 * authorization URL or a logout URL, loads it, and later parses the redirect parameters that the
 * screen passes back. A valid callback with a code starts a background thread that posts the code
 * to the token endpoint, stores the returned tokens in the configuration and starts an
 * AuthenticationController login; errors show a retry dialog or send the user back to the intro
 * screen. The static state number is written when the authorization URL is built and checked
 * against the state echoed in the callback, so createAuthorizationCodeRequestUrl must run before
 * parseParameters. A redirect to the logged-out page can also revoke the stored access token on
 * another thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Date;

public class OAuth2ScreenController {

    private static final String TAG_LOG = OAuth2ScreenController.class.getSimpleName();

    /**
     * These prefixes are found with contains, which matches anywhere in a "&"-split callback
     * token, and are also used to cut each value out of its token.
     */
    private static final String OAUTH2_PARAM_CODE = "code=";
    private static final String OAUTH2_PARAM_ERROR = "error=";
    private static final String OAUTH2_PARAM_STATE = "state=";
    /**
     * String.matches must match the whole URL, so the URL has to end with
     * oauth2/OAuth/TermsAndConditions; the lazy ".*?" accepts any prefix, but any query string
     * after the path makes the match fail.
     */
    private static final String OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP = ".*?oauth2/OAuth/TermsAndConditions";
    /**
     * userRefused compares the callback error value to this with equals; only this value restarts
     * from the intro screen, and every other error gets the retry dialog.
     */
    private static final String OAUTH2_TERMS_AND_CONDITIONS_REFUSED = "ts_cs_disagreed";
    /**
     * Holds the state from the most recent authorization URL, and stays 0 until one is built.
     * Because the field is static, all controller instances share it and each new URL replaces it.
     */
    private static int state;

    // UI & Controller
    protected AuthenticationController authController;
    protected OAuth2Screen oauth2Screen;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected DisplayManager displayManager;
    protected Localization localization;

    // Manager
    protected ConnectionManager connectionManager;

    /**
     * Caches the collaborators once from the controller, so the controller must be non-null; later
     * changes to what the controller returns are not seen here.
     */
    public OAuth2ScreenController(OAuth2Screen screen,  Controller controller) {
        this.oauth2Screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
        connectionManager = ConnectionManager.getInstance();
    }

    /**
     * Only the first start of the screen loads a URL, so returning to an existing screen does not
     * restart the flow.
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (firstStartOfScreen) {
            startOAuth2Authentication();
        }
    }

    /*
     * Start the OAuth2 authentication process,
     * using the redirect_url managed by web browser
     */
    public void startOAuth2Authentication() {
        String url = null;
        // The force-logout flag selects the logout URL instead. It is cleared before the URL is
        // built, so the next start goes back to the authorization page.
        if (!configuration.getForceLogoutWarning()) {
            url = createAuthorizationCodeRequestUrl();
        } else {
            // Reset the variable
            configuration.setForceLogoutWarning(false);
            url = createLogoutCodeUrl();
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "url to load: " + url);
        }
        // createLogoutCodeUrl returns an empty string when no logout URL is configured, so in that
        // case the user is sent back to the intro screen instead of a blank web view.
        if (StringUtil.isNotNullNorEmpty(url)) {
            // Load the authorization page via a WebView
            oauth2Screen.startOAuth2WebView(url, configuration.isSSLSkipped());
        } else {
            destroyWebViewAndRestartFromIntro();
        }
    }

    /*
     * Create the url that loads the authorization page
     */
    private String createAuthorizationCodeRequestUrl() {

        // nextInt(100000) gives a value from 0 to 99999. It is kept in the static field so
        // parseParameters can compare it with the state echoed in the redirect.
        state = new SecureRandom().nextInt(100000);

        StringBuffer url = new StringBuffer();
        url.append(configuration.getOAuth2AuthTokenUri());
        // Values are appended without URL encoding, so the configured URI, client id, redirect URI
        // and scope must already be safe to use in a query string.
        url.append("?response_type=code");
        url.append("&client_id=").append(customization.getOAuth2ClientId());
        url.append("&redirect_uri=").append(customization.getOAuth2RedirectUri());
        url.append("&access_type=offline");
        url.append("&scope=").append(customization.getOAuth2Scope());
        url.append("&state=").append(state);

        //add reduced ui optional attribute if the current device is a tablet
        if(configuration.getDeviceInfo().isTablet()){
            url.append("&ui=reduced");
        }

        // Extra parameters are appended as they are, with a "&" added only when missing; for
        // example "prompt=login" turns "...&state=42" into "...&state=42&prompt=login".
        String tail = customization.getOAuth2ExtraParameters();
        if (tail != null) {
            if (!tail.startsWith("&")) {
                url.append('&');
            }
            url.append(customization.getOAuth2ExtraParameters());
        }
        return url.toString();
    }

    /*
     * Create the logout url
     */
    private String createLogoutCodeUrl() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Logout action");
        }
        StringBuffer url = new StringBuffer();
        // With no logout URL configured, the buffer stays empty and the method returns "".
        if (StringUtil.isNotNullNorEmpty(customization.getOAuth2LogoutUrl())) {
            url.append(customization.getOAuth2LogoutUrl());
            url.append("?next=").append(customization.getOAuth2RedirectUri());
            url.append("&access_token=").append(configuration.getOAuth2AccessToken());
        }

        return url.toString();
    }

    /*
     * Parse the string that OAuth2 server returns with the redirect uri: the string might contains the authcode or the error
     */
    public boolean parseParameters(String params) {

        // Returns true only when a state token matches and an error or code token is then found
        // and handed on. For example, "state=123&code=abc" with stored state 123 sets
        // stateIsValid, and the second loop calls userAuthenticated("abc"). A null input, a state
        // mismatch, no state token, or neither an error nor a code all give false.
        boolean result = true;
        String code_returned;
        String error_returned;
        boolean stateIsValid = false;

        if (params != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The string to parse is: " + params);
            }
            String[] tokenizedParam = StringUtil.split(params, "&");
            int tempParamStringLastChar;
            int tempParamValueLastChar;
            int state_returned;
            // The first pass checks only state tokens. A mismatch stops the scan, so a later token
            // cannot make stateIsValid true.
            for (int i = 0; i < tokenizedParam.length; i++) {
                // Check the state param
                if (tokenizedParam[i].contains(OAUTH2_PARAM_STATE)) {
                    // Get the value of the state param
                    tempParamStringLastChar = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_STATE) + OAUTH2_PARAM_STATE.length();
                    tempParamValueLastChar = tokenizedParam[i].length();
                    // The text after the last "state=" must be a decimal int; anything else throws
                    // NumberFormatException out of this method.
                    state_returned = Integer.parseInt(tokenizedParam[i].substring(tempParamStringLastChar, tempParamValueLastChar));
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "State param returned is: " + state_returned);
                    }
                    if (state_returned != state) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "State param didn't match, exit from authentication");
                        }
                        break; // exit for
                    } else {
                        stateIsValid = true;
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "State param match, go on with authentication");
                        }
                    }
                }

            }
            // Tokens are checked in callback order, and within a token an error is tested before a
            // code, so the first token that holds either decides the outcome.
            if (stateIsValid) {
                for (int i = 0; i < tokenizedParam.length; i++) {
                    // Check if the error string is present
                    if (tokenizedParam[i].contains(OAUTH2_PARAM_ERROR)) {

                        // Get the value of the error
                        tempParamStringLastChar = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_ERROR) + OAUTH2_PARAM_ERROR.length();
                        tempParamValueLastChar = tokenizedParam[i].length();
                        // The value is taken from just after the first six characters, so the
                        // token is expected to begin with "error="; for example,
                        // "error=access_denied" gives "access_denied".
                        error_returned = tokenizedParam[i].substring(OAUTH2_PARAM_ERROR.length());

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "error onOAuthCallback: " + error_returned);
                        }
                        userRefused(error_returned);
                        return result;
                    } // Check if the authentication code is present
                    else if (tokenizedParam[i].contains(OAUTH2_PARAM_CODE)) {

                        // Get the value of the code
                        tempParamStringLastChar = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_CODE) + OAUTH2_PARAM_CODE.length();
                        tempParamValueLastChar = tokenizedParam[i].length();
                        // As with errors, the value starts after the first five characters, so
                        // "code=abc" gives "abc".
                        code_returned = tokenizedParam[i].substring(OAUTH2_PARAM_CODE.length());

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "auth onOAuthCallback: " + code_returned);
                        }

                        userAuthenticated(code_returned);
                        return result;
                    }
                }
                // The state matched, but no token carried an error or a code.
                result = false;
            } else {
                result = false;
            }
        } else {
            Log.debug(TAG_LOG, "Empty string");
            result = false;
        }
        return result;
    }

    /*
     * Request the first access token to the server
     */
    public void userAuthenticated(final String authCode) {
        Log.trace(TAG_LOG, "userAuthenticated");

        // The token exchange runs on a new thread because requestAccessToken does blocking network
        // I/O. On either kind of failure a message is shown and the whole flow restarts, which
        // also generates a new state.
        new Thread() {

            @Override
            public void run() {
                // Request the access token
                JSONObject token = requestAccessToken(authCode);
                if (token == null) {
                    String message = localization.getLanguage("status_network_error");
                    displayManager.showMessage(oauth2Screen, message);
                    startOAuth2Authentication();
                } else {

                    // A parsed response that still holds a non-empty "error" field counts as a
                    // failure, even though it arrived as valid JSON.
                    if (!requestFailedOrIsInvalid(token)) {
                        // Store the access token
                        saveAccessToken(token);
                        // The controller comes from the overridable factory, and the login starts
                        // only after the tokens have been saved to the configuration.
                        authController = createAuthenticationController();
                        authController.login(false);

                    } else {
                        String message = localization.getLanguage("status_network_error");
                        displayManager.showMessage(oauth2Screen, message);
                        startOAuth2Authentication();
                    }
                }
            }
        }.start();

    }

    /*
     * Management of the user's refusal to authenticate to the server
     * can return to the intro page or the error is showed
     */
    public void userRefused(String refusedCode) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "userRefused");
        }

        // Restart from intro screen if the user
        // refused the terms and conditions agreement
        if (refusedCode.equals(OAUTH2_TERMS_AND_CONDITIONS_REFUSED)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User deny the terms and conditions agreement");
            }
            destroyWebViewAndRestartFromIntro();
        } else {
            // Show an alert with option to try again
            oauth2Screen.tryAgainDialog(refusedCode);
        }

    }

    /*
     * Check if the current page is the Terms and  Conditions landing page
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {
        // A null url throws NullPointerException.
        return  url.matches(OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP);
    }

    // Helpers

    /*
     * Can be overridden by a test Login request
     */
    protected AuthenticationController createAuthenticationController() {
        return new AuthenticationController(oauth2Screen, controller);
    }

    /*
     * Request an access token
     */
    private JSONObject requestAccessToken(String authCode) {

        // Returns the parsed JSON response, or null on an IOException or a body that is not a JSON
        // object. The HTTP status is only logged, so an error response with a JSON body is still
        // returned and is judged later by requestFailedOrIsInvalid.
        Log.trace(TAG_LOG, "requestAccessToken");

        String tokenUrl = configuration.getOAuth2AccessTokenUri();
        String body = composeParameters(authCode);
        InputStream is = null;
        int responseLength;
        JSONObject object = null;

        try {

            oauth2Screen.showProgressDialog();
            byte[] request = body.getBytes("UTF-8");
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
            HttpConnectionAdapter conn = connectionManager.openHttpConnection(tokenUrl, null);

            StringBuffer authorizationHeader = new StringBuffer();
            authorizationHeader.append(customization.getOAuth2ClientId()).append(":").append(customization.getOAuth2ClientSecret());

            StringBuffer authHeader = new StringBuffer();

            // When the credentials are also sent in the body, the header carries the raw
            // "id:secret" with no scheme. Otherwise it carries Basic with Base64: for example, id
            // "app" and secret "s" give "app:s" and then "Basic YXBwOnM=".
            if (customization.isOAuth2ClientIdAndSecretIncludedInRequestBody()) {
                authHeader.append(authorizationHeader.toString());
            } else {
                String encodedCredentials = new String(Base64.encode(authorizationHeader.toString().getBytes()));
                authHeader.append("Basic ").append(encodedCredentials);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(request.length));
            conn.setRequestProperty("Authorization", authHeader.toString());
            // The form body is streamed from the byte array, with its length matching the
            // Content-Length header set above.
            conn.execute(requestInputStream, request.length);

            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream(4096);
            
            // Check the status
            int responseCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }

            // Get the InputStream
            is = conn.openInputStream();
            // A positive length reads until that many bytes arrive, a negative length reads until
            // end of stream, and a length of 0 reads nothing, leaving an empty response that fails
            // JSON parsing and yields null.
            responseLength = conn.getLength();
            if (responseLength > 0) { // length is known
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is known " + responseLength);
                }

                // read all bytes
                byte[] data = new byte[1024];
                int bytesRead;
                do {
                    bytesRead = is.read(data);
                    // At end of stream bytesRead is -1, which adds 1 to the remaining count. For
                    // example, with 100 expected, reading 60 then -1 leaves 41, and the loop ends
                    // on the -1 and logs the mismatch.
                    responseLength -= bytesRead;
                    if (bytesRead != -1) {
                        responseOutputStream.write(data, 0, bytesRead);
                    }
                } while (bytesRead != -1 && responseLength > 0);
                if (responseLength > 0) {
                    Log.error(TAG_LOG, "Content length mismatch");
                }
                // at this point we may have read less bytes than needed but
                // we will simply ignore it
            } else if (responseLength < 0) { // responseLength < 0
                // length is unknown (typically chunked encoding)
                // In this case we read until the end of stream
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is unknown (probably chunked encoding)");
                }
                // An IOException while reading a body of unknown length is logged and swallowed,
                // so whatever bytes arrived before it are still parsed.
                try {
                    
                    // read all bytes
                    byte[] data = new byte[1024];
                    int bytesRead;
                    do {
                        bytesRead = is.read(data);
                        if (bytesRead != -1) {
                            responseOutputStream.write(data, 0, bytesRead);
                        }
                    } while (bytesRead != -1);
                } catch (IOException ex) {
                    // since we don't know the length, we'll stop on the exception
                    // but log it for debugging purposes
                    Log.error(TAG_LOG, "The end of the stream was reached with an exception ", ex);
                }
            }

            // The dialog is hidden on this path and in the IOException handler, and JSON errors
            // are caught below, so both of those outcomes close the progress dialog.
            oauth2Screen.hideProgressDialog();

            String response;
            try {
                // If UTF-8 decoding fails, the same bytes are decoded again with the platform
                // default charset.
                response = new String(responseOutputStream.toByteArray(), "UTF-8");
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot convert SAPI response into UTF-8 encoding");
                response = new String(responseOutputStream.toByteArray());
            }

            if (Log.isLoggable(Log.TRACE)) {
                // The response carries the tokens, so only its length is logged
                Log.trace(TAG_LOG, "Response received, length: " + response.length());
            }

            try {

                // Create an object to read data
                object = new JSONObject(response);

            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read access token from response: "
                        + response);
                object = null;
            }

        } catch (IOException e) {
            oauth2Screen.hideProgressDialog();
            Log.error(TAG_LOG, "Failed to request access token", e);
            object = null;
        }
        return object;
    }

    /*
     * Prepare body parameters that have to be sent to the server
     */
    private String composeParameters(String authCode) {

        StringBuffer body = new StringBuffer();

        // The body starts with a leading "&", for example
        // "&grant_type=authorization_code&code=abc&redirect_uri=...". Unlike the authorization
        // URL, every value here is URL-encoded.
        body.append("&grant_type=authorization_code");
        body.append("&code=").append(StringUtil.encodeURLString(parseAuthCode(authCode)));
        body.append("&redirect_uri=").append(StringUtil.encodeURLString(customization.getOAuth2RedirectUri()));

        if (customization.isOAuth2ClientIdAndSecretIncludedInRequestBody()) {
            body.append("&client_id=").append(StringUtil.encodeURLString(customization.getOAuth2ClientId()));
            body.append("&client_secret=").append(StringUtil.encodeURLString(customization.getOAuth2ClientSecret()));
        }

        return body.toString();
    }

    /*
     * Parse the authentication code that has to be sent to the server
     */
    public String parseAuthCode(String authCode) {
        // Strips everything up to and including the first "code=", so "code=xyz" becomes "xyz",
        // while a bare "abc" is returned unchanged.
        if (authCode.contains(OAUTH2_PARAM_CODE)) {
            int codeParamStringFirstChar = authCode.indexOf(OAUTH2_PARAM_CODE);
            return authCode.substring(codeParamStringFirstChar + OAUTH2_PARAM_CODE.length(), authCode.length());
        } else {
            return authCode;
        }
    }

    /*
     * Request the access token revocation to the server
     */
    private void revokeAccessToken() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Revoking access token");
        }

        // The access token goes in the query string, and the request body is the bytes of that
        // same full URL.
        StringBuffer urlWithParam = new StringBuffer();
        urlWithParam.append(customization.getOAuth2RevokeTokenUrl());
        urlWithParam.append("?access_token=");
        urlWithParam.append(configuration.getOAuth2AccessToken());

        String url = urlWithParam.toString();

        try {
            byte[] request = url.getBytes("UTF-8");
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);
            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url, null);

            // Revocation always uses a Basic header, whatever the body-credentials setting.
            String authorizationHeader = composeAuthHeader();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", String.valueOf(request.length));
            conn.setRequestProperty("Authorization", authorizationHeader);

            conn.execute(requestInputStream, request.length);

            // Check the status
            int responseCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {

                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }

            // The request succeed
            if (responseCode == HttpURLConnection.HTTP_OK) {

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens revoked succesfully.");
                }

                // The endpoint cannot be found (bad configuration, wrong endpoint)
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked because HTTP bad response.");
                }

            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked unknown error.");
                }
            }

        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to revoke tokens", e);
        }

    }

    /*
     * Verify if the requested access token is valid
     */
    private boolean requestFailedOrIsInvalid(JSONObject token) {
        // optString returns "" for a missing key, so a response with no "error" field counts as
        // valid.
        boolean result = false;
        String errorToken = token.optString("error");

        if ("".equals(errorToken)) {
            result = false;
        } else {
            result = true;
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Error is: " + errorToken);
            }
        }
        return result;
    }

    /*
     * Save the received access token and refresh token in the configuration
     */
    private void saveAccessToken(JSONObject token) {

        String accessToken = token.optString("access_token");
        String refreshToken = token.optString("refresh_token");
        String expiresIn = token.optString("expires_in");

        // A missing expires_in gives 0 seconds, so the expiration equals the current time; "3600"
        // gives now plus 3,600,000 ms. A non-numeric value throws NumberFormatException.
        long expiresInSeconds = StringUtil.isNotNullNorEmpty(expiresIn) ? Long.parseLong(expiresIn) : 0;
        long expirationDate = System.currentTimeMillis() + (expiresInSeconds * 1000);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Access Token received");
            Log.trace(TAG_LOG, "Refresh Token received");
            Log.trace(TAG_LOG, "Token expires at: " + new Date(expirationDate));
        }

        // save account infos inside the configuration
        configuration.setOAuth2AccessToken(accessToken);
        configuration.setOAuth2RefreshToken(refreshToken);
        configuration.setOAuth2ExpirationDate(expirationDate);
        configuration.save();
    }

    /*
     * Build the Basic authorization header from client id and client secret
     */
    private String composeAuthHeader() {
        // Builds the same Basic form as the token request: "id:secret", Base64-encoded and
        // prefixed with "Basic ".
        StringBuffer authorizationHeader = new StringBuffer();
        authorizationHeader.append(customization.getOAuth2ClientId()).append(":").append(customization.getOAuth2ClientSecret());
        String encodedCredentials = new String(Base64.encode(authorizationHeader.toString().getBytes()));
        StringBuffer authHeader = new StringBuffer();
        authHeader.append("Basic ").append(encodedCredentials);

        return authHeader.toString();
    }

    /*
     * Get current url of page that the web view loaded and compare it with the logged out url
     */
    public void checkUrlRedirect(String url) {

        // If the url loaded is the logged out page, so user is disconnected
        if (url.equals(customization.getOAuth2LoggedOutUrl())) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Logged Out");
            }

           // Revocation happens only when a revoke URL is configured. It runs on its own thread,
           // in parallel with the return to the intro screen below.
           if (StringUtil.isNotNullNorEmpty(customization.getOAuth2RevokeTokenUrl())) {

            new Thread() {
                @Override
                public void run() {
                    //Network call can't be done on main thread so we have to it on a thread as well
                    revokeAccessToken();
                }
            }.start();
           }

            destroyWebViewAndRestartFromIntro();
        }
    }

    /*
     * Destroy the current view(OAuth2Screen) and start the login process from intro view
     */
    public void destroyWebViewAndRestartFromIntro() {

        // With no screen attached, nothing is hidden or shown.
        if(oauth2Screen != null) {
            // Close this screen
            displayManager.hideScreen(oauth2Screen);

            // Force the IntroScreen to be shown again
            configuration.setIntroAlreadyShown(false);

            // Start the login process from the intro screen
            int currentScreen = Controller.INTRO_SCREEN_ID;
            displayManager.showScreen(currentScreen);
        }
    }

    /*
     * Verify if the current user is disabled
     */
    public void checkUserDisabled() {
        // Delegates the disabled-user handling to AutologoutWarningDisplayer, passing this
        // controller's Controller and screen.
        AutologoutWarningDisplayer.userDisabled(controller, oauth2Screen);
    }
}
