/*
 * Drives the login form. It fills the screen with the server URL and username, and on login it
 * validates the entered values and decides whether they differ from what was last shown; only then
 * does it store them and start authentication. The original server and username are snapshots
 * taken at construction and refreshed by initScreen, and both login and hasChanges compare the
 * screen's values against them. Before logging in, it may relax the roaming saver so requests are
 * not blocked. Subclasses supply the concrete controller and can override
 * createAuthenticationController.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AccountScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * This is the base class for the account screen controller.
 */
public abstract class AccountScreenController {

    private static final String TAG_LOG = AccountScreenController.class.getSimpleName();

    /**
     * Static, so one progress dialog id is held for every instance; -1 means no dialog is shown.
     */
    private static int pDialogId = -1;

    protected AccountScreen screen = null;

    /**
     * Values last shown on the screen, used to tell whether the user changed anything.
     */
    private String originalServer = null;
    private String originalUsername = null;
    private String originalPassword = null;

    protected Controller controller = null;
    protected Configuration configuration = null;
    protected Customization customization = null;
    protected Localization localization = null;
    protected SourcePluginManager sourcePluginManager = null;
    protected DisplayManager displayManager = null;
    protected NetworkStatus networkStatus = null;
    protected CredentialsProvider credentialsProvider;
    protected AuthenticationController authController;

    public AccountScreenController(Controller controller, AccountScreen accountScreen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = accountScreen;

        this.configuration = controller.getConfiguration();
        customization = controller.getCustomization();
        localization = controller.getLocalization();
        sourcePluginManager = controller.getSourcePluginManager();
        displayManager = controller.getDisplayManager();
        this.networkStatus = networkStatus;
        
        credentialsProvider = configuration.getCredentialsProvider();
        
        // If the credentials are null we set the default auth type
        if(credentialsProvider.getBasicCredentials() == null) {
            int defaultAuthType = customization.getAuthTypeDefault();
            configuration.setAuthType(defaultAuthType);
        }

        BasicCredentials creds = credentialsProvider.getBasicCredentials();
        // A null URL and a null username become empty strings, so later equals calls have a value
        // to compare.
        originalServer = configuration.getSyncUrl() != null ? configuration.getSyncUrl() : "";
        originalUsername = creds != null && creds.getUsername() != null ? creds.getUsername() : "";
    }

    public void initScreen() {
        BasicCredentials creds = credentialsProvider.getBasicCredentials();
        String url = configuration.getSyncUrl();
        String username = (creds != null && creds.getUsername() != null ?
            creds.getUsername() : customization.getUserDefault());
        // The password field always starts with the customization default, never with a stored
        // password.
        String pwd = customization.getPasswordDefault();

        initScreen(url, username, pwd);
    }
    
    protected void initScreen(String server, String username, String password) {
        if (screen != null) {
            screen.setServerUrl(server);
            // Refreshing the snapshot here means a later login with unchanged fields does not
            // authenticate again.
            originalServer = server != null ? server : "";
            screen.setUsername(username);
            originalUsername = username;
            screen.setPassword(password);
            originalPassword = password;
        }
    }

    public AccountScreen getAccountScreen() {
        return screen;
    }

    public void login() {
        if (screen != null) {
            login(screen.getServerUrl(), screen.getUsername(), screen.getPassword());
        } else {
            Log.error(TAG_LOG, "Cannot save, account screen is null");
        }
    }

    protected void login(String serverUri, String username, String password) {

        // Done first, so the authentication requests started below are not forbidden while
        // roaming.
        enableRoamingTrafficIfNeeded();
        
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logging in...");
        }

        // Leading and trailing blanks are removed before the emptiness check, so a username of
        // only spaces counts as empty.
        serverUri = serverUri.trim();
        username = username.trim();
        password = password.trim();

        if (   StringUtil.isNullOrEmpty(username)
            || StringUtil.isNullOrEmpty(password)
            || StringUtil.isNullOrEmpty(serverUri)) {
            //If there is any parameter which is undefined,
            //a login failed message is show since
            // the authentication will fail
            showMessage(localization.getLanguage("login_failed_empty_params"));
        } else if (!StringUtil.isValidProtocol(serverUri)) {
            // Checked only after all three fields are non-empty.
            showMessage(localization.getLanguage("status_invalid_url"));
        } else if (configuration.getCredentialsCheckPending() || !originalServer.equals(serverUri) || !originalUsername.equals(username)) {
            //
            // The URL or the username were modified, or a credentials check is
            // pending. In either cases we have to force a new login
            //
            boolean accountChanged = false;
            // accountChanged is true only for an edited server or username; a pending credentials
            // check alone still logs in, but with false.
            if (!originalUsername.equals(username) || !originalServer.equals(serverUri)) {
                accountChanged = true;
            }

            // Set the new server url in the configuration
            configuration.setSyncUrl(serverUri);

            // Remove the device information (the new server will be different than the old
            // one, so the device information will be different as well).
            configuration.setServerDevInf(null);

            // Save current settings
            configuration.save();

            // Credentials are updated after the configuration is saved and before the
            // authentication controller is created, so authentication uses the new server and
            // user.
            BasicCredentials creds = credentialsProvider.getBasicCredentials();
            creds.setUsername(username);
            creds.setPassword(password);
            credentialsProvider.updateBasicCredentials(creds);

            // A fresh controller is made on each login that needs one, and it is kept in
            // authController.
            authController = createAuthenticationController();
            authController.login(accountChanged);
            
        } else {
            //No need to authenticate. We are in this case when the server URL
            //and the username didn't change and it was no full login pending
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to authenticate");
            }
        }
    }

    protected void enableRoamingTrafficIfNeeded() {
        if (networkStatus.isDataConnectionOverNetworkRoaming() && configuration.getRoamingSaverStatus() == BandwidthSaverStatus.BANDWIDTH_SAVER_MANUAL_UPLOAD) {
            // Example: roaming with MANUAL_UPLOAD becomes WIFI_ONLY and is saved;
            // ConfigurationBasedHttpConnectionFactory forbids connections only for MANUAL_UPLOAD,
            // so login requests can go through.
            configuration.setRoamingSaverStatus(BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY);
            configuration.save();
        }
    }
    
    protected AuthenticationController createAuthenticationController() {
        return new AuthenticationController(screen, controller);
    }

    protected void showProgressDialog(String msg) {
        pDialogId = displayManager.showProgressDialog(screen, msg);
    }

    protected void hideProgressDialog() {
        // Resetting to -1 makes a second call do nothing.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    public boolean hasChanges() {
        String serverUrl = screen.getServerUrl();
        String username = screen.getUsername();

        String url1 = StringUtil.removeProtocolFromUrl(originalServer);
        String url2 = StringUtil.removeProtocolFromUrl(serverUrl);
        boolean sameUrl = url1.equals(url2);
        return !sameUrl || !originalUsername.equals(username);
    }

    protected void showMessage(String msg) {
        controller.getDisplayManager().showMessage(screen, msg);
    }

    protected void promptDialog(String msg) {
        controller.getDisplayManager().showOkDialog(screen, msg, localization.getLanguage("dialog_ok"));
    }
}
