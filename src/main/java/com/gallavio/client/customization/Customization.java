package com.gallavio.client.customization;

import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.PercentageStorageLimit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The build-time branding of the client: fixed values that a subclass may override. Nothing here
 * changes at run time; values the user or the server change live in Configuration, which takes
 * its defaults from here.
 */
public abstract class Customization {

    /**
     * Every default URL below is built on this base. Changing it moves the server, OAuth2, terms,
     * privacy, portal and data plan defaults together.
     */
    private static final String STAGING_URL = "http://staging.example";

    private static final String[] AUDIO_EXTENSIONS = {
        "mp3", "m4a", "aac", "wav", "ogg", "oga", "flac", "wma", "amr", "mid", "midi"
    };

    private static final String[] TRACK_ICON_COLORS = {
        "#E57373", "#64B5F6", "#81C784", "#FFB74D", "#BA68C8", "#4DB6AC"
    };

    // ---------------------------------------------------------------- server and account

    public String getServerUriDefault() {
        return STAGING_URL + "/sync";
    }

    public String getUserDefault() {
        return "";
    }

    public String getPasswordDefault() {
        return "";
    }

    /**
     * @return 0 for basic authentication, 1 for OAuth2
     */
    public int getAuthTypeDefault() {
        return 0;
    }

    /**
     * @return true to ask the server (system/information) which authentication it supports
     */
    public boolean getCheckServerAuthType() {
        return false;
    }

    public String getUserAgentName() {
        return "omh android client";
    }

    public boolean isSslCertificateSkipped() {
        return false;
    }

    public String getCredentialsEncryptionPassword() {
        return "CREDENTIALS_ENCRYPTION_PASSWORD_PLACEHOLDER";
    }

    public boolean getMobileSignupEnabled() {
        return true;
    }

    public boolean isSignupFromExternalUrlAvailable() {
        return false;
    }

    public String getSignupUrl() {
        return null;
    }

    public boolean isCredentialsRecoveryFromUrlAvailable() {
        return false;
    }

    public String getCredentialsRecoveryUrl() {
        return null;
    }

    public boolean isPasswordChangeFromUrlAvailable() {
        return false;
    }

    public String getPasswordChangeUrl() {
        return null;
    }

    public boolean getAddShowPasswordField() {
        // When true, the sign-up screen adds a show-password field.
        return true;
    }

    public boolean getPrefillPhoneNumber() {
        return false;
    }

    public int getDefaultMSUValidationMode() {
        // 2 is SignupScreenController.VALIDATION_CAPTCHA_AND_SMS: a captcha first, then SMS
        // confirmation after the account is created.
        return 2;
    }

    public boolean isEmailRequestScreenEnabled() {
        return false;
    }

    public boolean showUsernameInsteadOfFirstnameAndSecondname() {
        return true;
    }

    /**
     * @return true to show the plan selection screen when the login answers 402 (payment required)
     */
    public boolean isForcePlanSelectionScreenOnPaymentRequiredLoginResponse() {
        return true;
    }

    // ---------------------------------------------------------------- OAuth2

    /**
     * Default of the authorization page; the server may give another one (Configuration).
     */
    public String getOAuth2AuthTokenUri() {
        return STAGING_URL + "/oauth2/auth";
    }

    /**
     * Default of the token endpoint; the server may give another one (Configuration).
     */
    public String getOAuth2AccessTokenUri() {
        return STAGING_URL + "/oauth2/token";
    }

    public String getOAuth2ClientId() {
        return "gallavio-android";
    }

    public String getOAuth2ClientSecret() {
        return "";
    }

    public String getOAuth2RedirectUri() {
        return STAGING_URL + "/oauth2/callback";
    }

    public String getOAuth2Scope() {
        return "sync";
    }

    /**
     * @return extra query parameters for the authorization page, or null
     */
    public String getOAuth2ExtraParameters() {
        return null;
    }

    public String getOAuth2LogoutUrl() {
        return null;
    }

    public String getOAuth2LoggedOutUrl() {
        return null;
    }

    public String getOAuth2RevokeTokenUrl() {
        return null;
    }

    public boolean isOAuth2ClientIdAndSecretIncludedInRequestBody() {
        return false;
    }

    // ---------------------------------------------------------------- sync, bandwidth, sizes

    public boolean getUseWbxml() {
        return false;
    }

    /**
     * @return the remote URI (the SAPI data type) of a media source, null for other sources
     */
    public String getDefaultSourceUri(int sourceId) {
        // Only these four source ids have a remote URI. The other available ids, 1 and 2, get
        // null.
        switch (sourceId) {
            case 16:  return "picture";
            case 128: return "video";
            case 256: return "file";
            case 512: return "audio";
            default:  return null;
        }
    }

    /**
     * @return the sync mode of a new source: 200, two-way
     */
    public int getDefaultSourceSyncMode(int sourceId) {
        // sourceId is ignored, so every source starts two-way.
        return 200;
    }

    /**
     * @return the delay in milliseconds between a local change and the push that uploads it
     */
    public int getC2SPushDelay() {
        // 5000 ms is five seconds.
        return 5000;
    }

    /**
     * @return true if a local change in one source pushes all the sources
     */
    public boolean getTriggerC2SPushForAllSources() {
        return false;
    }

    /**
     * @return the minutes between two scheduled syncs
     */
    public long getAutoSyncPeriod() {
        // 60 minutes means one scheduled sync per hour.
        return 60;
    }

    /**
     * @return the bandwidth saver status of a new installation (BandwidthSaverStatus values)
     */
    public int getBandwidthSaverStatus() {
        return 2;
    }

    /**
     * @return true if the settings offer the "large items only over Wi-Fi" check box
     */
    public boolean getBandwidthSaverLargeItemCheckBoxEnabled() {
        return true;
    }

    public long getMaxAllowedFileSizeForItems() {
        // 2147483648 bytes is 2 GiB (2^31). That is one more than Integer.MAX_VALUE, so it needs a
        // long.
        return 2147483648L;
    }

    public long getMaxAllowedFileSizeThresholdForBWS() {
        // 7 MiB, which is 7,340,032 bytes.
        return 7L * 1024 * 1024;
    }

    public boolean useBandwidthSaverMedia() {
        return false;
    }

    public boolean isStreamingOverHttpOnly() {
        return true;
    }

    public PercentageStorageLimit getStorageLimit() {
        return new PercentageStorageLimit(98);
    }

    public int getUploadPermanentErrorsLimit() {
        return 5;
    }

    // ---------------------------------------------------------------- sources

    public Set<Integer> getAvailableSources() {
        // A new set on each call, so a caller may change it without affecting others. Overriding
        // this also changes isSourceEnabledByDefault.
        return new HashSet<Integer>(Arrays.asList(1, 2, 16, 128, 256, 512));
    }

    public boolean isSourceEnabledByDefault(int sourceId) {
        return getAvailableSources().contains(sourceId);
    }

    /**
     * @return the source ids in the order they are shown
     */
    public int[] getSourcesOrder() {
        // The same six ids as getAvailableSources.
        return new int[] { 16, 128, 512, 256, 1, 2 };
    }

    public boolean showNonWorkingSources() {
        return false;
    }

    public boolean isPIMOnlyAvailable() {
        return false;
    }

    public boolean getContactsImportEnabled() {
        return true;
    }

    public boolean isAudio(String extension) {
        // The extension is expected without a dot and is matched case-insensitively. Null gives
        // false.
        return extension != null && Arrays.asList(AUDIO_EXTENSIONS).contains(extension.toLowerCase());
    }

    public String getDefaultFilesSDCardDir() {
        return "sample cloud";
    }

    public String getGallavioSQLiteDbName() {
        return "sync.db";
    }

    // ---------------------------------------------------------------- UI, branding, flow

    /**
     * @return the placeholder image of a source, its content being a platform resource
     */
    public abstract Box getSourcePlaceHolderIcon(int sourceId);

    /**
     * @return the preview image for a file with the given extension
     */
    public abstract Box getFilePreviewIcon(String extension);

    /**
     * @return a colour ("#RRGGBB") for a track icon; the same id always gives the same colour
     */
    public String pickColorForTrackIcon(long id) {
        // The modulo comes before abs, so the index stays in 0..5 even for Long.MIN_VALUE.
        // Example: id -7 gives -7 % 6 = -1, which becomes 1, "#64B5F6".
        return TRACK_ICON_COLORS[(int) (Math.abs(id % TRACK_ICON_COLORS.length))];
    }

    public boolean getUseRoundedCornersInSourceDetailedView() {
        return true;
    }

    public int getMinSummaryThumbnailPadding() {
        return 4;
    }

    public int getMinDetailedThumbnailPadding() {
        return 4;
    }

    public int getMaxThumbnailsCountInMainScreen() {
        // SourceThumbnailsViewController reads at most this many items into a home screen strip.
        return 25;
    }

    public boolean getUseLowerCaseForUILabels() {
        return false;
    }

    public boolean isBranded() {
        return true;
    }

    public abstract String getVersion();

    public String getCopyright() {
        return "2015";
    }

    public boolean showTermsAndPrivacyPolicyInAboutScreen() {
        return true;
    }

    public String getTermsAndConditionsUrl() {
        return STAGING_URL + "/ui/mobile/jsp/toc.jsp";
    }

    public String getPrivacyPolicyUrl() {
        return STAGING_URL + "/ui/mobile/jsp/pp.jsp";
    }

    public boolean isTermsAndConditionsShownAtLogin() {
        return true;
    }

    /**
     * @return the URL of a web intro page, or null for the built-in intro
     */
    public String getIntroFromUrl() {
        return null;
    }

    public boolean isInteractiveSetupEnabled() {
        return true;
    }

    public String getPortalURL() {
        return STAGING_URL;
    }

    public String getDataPlanUrl() {
        return STAGING_URL;
    }

    // ---------------------------------------------------------------- subscriptions

    public boolean isSubscriptionShownAtLogin() {
        return false;
    }

    public boolean isSubscriptionButtonAvailable() {
        return true;
    }

    public boolean isSubscriptionCancelShown() {
        return true;
    }

    /**
     * @return true if upgrades go to the external page of getExternalUpgradeLinkUrl
     */
    public boolean isExternalUpgradeLinkUrl() {
        return false;
    }

    public String getExternalUpgradeLinkUrl() {
        return null;
    }

    // ---------------------------------------------------------------- monitoring and rating

    public boolean isMonitorFrameworkEnabled() {
        return false;
    }

    /**
     * @return the name of the monitor framework, "" for none
     */
    public String getMonitorFramework() {
        // Always "" while the monitor framework is disabled.
        return isMonitorFrameworkEnabled() ? "capptain" : "";
    }

    public int getInvitationToRateMinLaunchesUntilPrompt() {
        return 10;
    }

    public int getInvitationToRateMinDaysUntilPrompt() {
        return 5;
    }
}
