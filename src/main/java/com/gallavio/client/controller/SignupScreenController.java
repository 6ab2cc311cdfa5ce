/*
 * Runs the mobile sign-up on top of AccountScreenController. initScreen either asks for the
 * credentials at once or fetches a captcha on a background thread. captchaEntered and signup check
 * the input on the caller's thread and hand the server work to a new thread. createAccount posts
 * the sign-up, maps the server's error codes to messages, records the new account, waits for the
 * SMS confirmation in that mode, and then calls login with the same credentials. captchaId links
 * the captcha fetched by requestCaptcha to the sign-up request.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.SignupScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Controller of the mobile sign-up screen (screen SIGNUP_SCREEN_ID). Depending on the validation
 * mode the user first solves a captcha, then gives the credentials of the new account; the server
 * creates the account and, in SMS mode, confirms it by SMS while the screen waits; the user is then
 * logged in as with the login screen.
 */
public class SignupScreenController extends AccountScreenController {

    private static final String TAG_LOG = SignupScreenController.class.getSimpleName();

    /** Validation modes of the mobile sign-up (Customization.getDefaultMSUValidationMode) */
    public static final int VALIDATION_NONE = 0;
    public static final int VALIDATION_CAPTCHA = 1;
    public static final int VALIDATION_CAPTCHA_AND_SMS = 2;

    /** The SMS confirmation is checked this often, for at most SMS_WAIT_MAX_CHECKS times */
    private static final long SMS_WAIT_CHECK_INTERVAL = 5000;
    /**
     * With the 5000 ms interval this allows 60 checks, so the wait lasts about 60 × 5 s = 300 s,
     * plus the time the requests take.
     */
    private static final int SMS_WAIT_MAX_CHECKS = 60;

    /**
     * Read once in the constructor, so a later change of the customization only applies to a new
     * controller.
     */
    private final int validationMode;

    /** The server id of the captcha shown, null if none */
    private String captchaId;

    public SignupScreenController(Controller controller, SignupScreen screen, NetworkStatus networkStatus) {
        super(controller, screen, networkStatus);
        validationMode = customization.getDefaultMSUValidationMode();
    }

    public SignupScreen getSignupScreen() {
        return (SignupScreen) screen;
    }

    /**
     * Fills the screen and asks for the captcha, or for the credentials when there is none.
     */
    public void initScreen() {
        super.initScreen();
        if (customization.getAddShowPasswordField()) {
            getSignupScreen().addShowPasswordField(false);
        }
        if (validationMode == VALIDATION_NONE) {
            getSignupScreen().promptCredentials();
        } else {
            // Every mode other than VALIDATION_NONE starts with a captcha, the SMS mode included.
            new Thread(new Runnable() {
                public void run() {
                    requestCaptcha();
                }
            }).start();
        }
    }

    /**
     * The user typed the captcha: the credentials come next.
     */
    public void captchaEntered() {
        // An empty captcha keeps the user on the captcha step.
        if (StringUtil.isNullOrEmpty(getSignupScreen().getCaptchaToken())) {
            showMessage(localization.getLanguage("signup_captcha_empty"));
        } else {
            getSignupScreen().promptCredentials();
        }
    }

    /**
     * The user confirmed the credentials: creates the account on the server, then logs in.
     */
    public void signup() {
        // All three values are trimmed, so input made only of spaces counts as empty.
        final String serverUri = screen.getServerUrl().trim();
        final String username = screen.getUsername().trim();
        final String password = screen.getPassword().trim();
        if (StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password)
                || StringUtil.isNullOrEmpty(serverUri)) {
            showMessage(localization.getLanguage("login_failed_empty_params"));
        } else if (!StringUtil.isValidProtocol(serverUri)) {
            // The checks run in order: empty fields, then the URL protocol, then connectivity.
            // Only when all pass does a thread start.
            showMessage(localization.getLanguage("status_invalid_url"));
        } else if (!networkStatus.isConnected()) {
            showMessage(localization.getLanguage("message_no_connection"));
        } else {
            new Thread(new Runnable() {
                public void run() {
                    createAccount(serverUri, username, password);
                }
            }).start();
        }
    }

    /**
     * Gets a new captcha from the server and shows it.
     */
    protected void requestCaptcha() {
        try {
            // Uses the server URL currently typed in the screen's field.
            JSONObject resp = new SapiHandler(screen.getServerUrl().trim()).query("captcha", "get", null, null, null, "GET");
            JSONObject data = resp.getJSONObject("data");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            new HttpDownloader().download(data.getString("url"), image, null);
            // captchaId is set only after the image has downloaded, so a failed request or
            // download keeps the previous id.
            captchaId = data.getString("captchaid");
            // The typed token is cleared so that an answer to an older captcha is not sent with
            // the new id.
            getSignupScreen().setCaptchaToken("");
            getSignupScreen().setCaptchaImage(image.toByteArray());
            getSignupScreen().promptCaptcha();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get a captcha", e);
            showMessage(localization.getLanguage("signup_failed"));
        }
    }

    private void createAccount(String serverUri, String username, String password) {
        showProgressDialog(localization.getLanguage("signup_in_progress"));
        try {
            JSONObject data = new JSONObject();
            data.put("userid", username);
            data.put("password", password);
            // A captcha id is sent only if one was fetched; in VALIDATION_NONE mode it stays null.
            if (captchaId != null) {
                data.put("captchaid", captchaId);
                data.put("captchatoken", getSignupScreen().getCaptchaToken());
            }
            JSONObject request = new JSONObject();
            request.put("data", data);
            JSONObject resp = new SapiHandler(serverUri).query("user", "signup", null, null, request, "POST");
            hideProgressDialog();
            // SIGN-1001 fetches a new captcha on this thread so the user can try again, SIGN-1002
            // reports an existing user, and any other code shows the generic failure.
            if (SapiHandler.hasError(resp)) {
                String code = resp.getJSONObject("error").optString("code");
                Log.info(TAG_LOG, "Sign-up refused: " + code);
                if ("SIGN-1001".equals(code)) {
                    showMessage(localization.getLanguage("signup_captcha_wrong"));
                    requestCaptcha();
                } else if ("SIGN-1002".equals(code)) {
                    showMessage(localization.getLanguage("signup_user_exists"));
                } else {
                    showMessage(localization.getLanguage("signup_failed"));
                }
                return;
            }
            // The account is recorded as created before the SMS wait, so it stays recorded even if
            // the confirmation times out.
            configuration.setNewAccountCreated(true);
            configuration.save();
            if (validationMode == VALIDATION_CAPTCHA_AND_SMS) {
                getSignupScreen().promptSmsWait();
                // The wait blocks this background thread; on a timeout the user is not logged in.
                if (!waitForSmsConfirmation(serverUri, username)) {
                    showMessage(localization.getLanguage("signup_sms_timeout"));
                    return;
                }
            }
            login(serverUri, username, password);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Sign-up failed", e);
            hideProgressDialog();
            showMessage(localization.getLanguage("signup_failed"));
        }
    }

    /**
     * Waits until the server says the account was confirmed by SMS.
     *
     * @return false if the confirmation did not come in time
     */
    private boolean waitForSmsConfirmation(String serverUri, String username) throws Exception {
        Vector<String> params = new Vector<String>();
        // The user id becomes a query parameter, so it is URL-encoded as UTF-8.
        params.addElement("userid=" + URLEncoder.encode(username, "UTF-8"));
        for (int i = 0; i < SMS_WAIT_MAX_CHECKS; i++) {
            JSONObject resp = new SapiHandler(serverUri).query("user", "get-status", params, null, null, "GET");
            // A response with an error does not end the wait; the loop checks again after the
            // interval.
            if (!SapiHandler.hasError(resp) && "active".equals(resp.getJSONObject("data").optString("status"))) {
                return true;
            }
            Thread.sleep(SMS_WAIT_CHECK_INTERVAL);
        }
        return false;
    }
}
