/*
 * Checks the default values of ExtendedAndroidCustomization: the exact set of available sources,
 * each source's default enabled state, and a table of getter results read by reflection. setUp
 * builds a fresh instance for each test. The table test collects every mismatch and fails once at
 * the end, so one run reports all wrong getters.
 */
package com.gallavio.android.junit;

import com.gallavio.android.ExtendedAndroidCustomization;
import com.gallavio.sync.client.PercentageStorageLimit;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * Tests methods of class ExtendedAndroidCustomization.
 *
 * The default values are checked through reflection, calling each getter
 * listed in {@link Expected} by name.
 */
public class ExtendedAndroidCustomizationTest extends TestCase {

    ExtendedAndroidCustomization customization;

    /**
     * Each test gets a new instance, so no state carries over between tests.
     */
    protected void setUp() throws Exception {
        customization = new ExtendedAndroidCustomization();
    }

    protected void tearDown() throws Exception {
    }

    /**
     * Checks both directions. The loop requires every listed id, and the size check catches extra
     * ids, so the two sets must be equal. For example, an available set with these six ids plus a
     * seventh passes the loop but fails the size assertion.
     */
    public void testAvailableSources() throws Exception {
        Set<Integer> set = new HashSet<Integer>();
        set.add(1);
        set.add(2);
        set.add(256);
        set.add(128);
        set.add(512);
        set.add(16);
        Set<Integer> availableSources = customization.getAvailableSources();
        for(Integer enabled : set) {
            assertTrue("missing source " + enabled, availableSources.contains(enabled));
        }
        assertEquals("wrong number of expected sources", set.size(), availableSources.size());
    }

    public void testDefaultCustomization() throws Exception {
        StringBuilder assertMessage = new StringBuilder("\n");
        int errors = 0;
        for(Expected exp : Expected.values()) {
            // getMethod finds only public methods with no arguments. A name that matches none
            // throws NoSuchMethodException, so the test errors instead of counting a failure.
            Method getter = customization.getClass().getMethod(exp.methodName);
            Object found = getter.invoke(customization);
            boolean equality;
            // A null expectation passes only on a null result. Otherwise expected.equals(found)
            // decides, and invoke boxes primitive results, so an int 2 becomes Integer 2 and
            // matches the literal, while a long 2 would become Long and not match.
            if(exp.expected == null) {
                equality = found==null ? true : false;
            }else{
                equality = exp.expected.equals(found) ? true : false;
            }
            if(!equality) {
                errors++;
                // For example, a getBandwidthSaverStatus returning 3 adds the line
                // "getBandwidthSaverStatus; expected:2, found: 3".
                assertMessage.append(exp.methodName)
                    .append("; expected:").append(exp.expected)
                    .append(", found: ").append(found).append("\n");
            }
        }
        // The errors value counts mismatched getters, and the message lists each one.
        if(errors > 0) {
            fail("customization test failures: " + errors + assertMessage.toString());
        }
    }

    /**
     * Verifies that isSourceEnabledByDefault(int) returns the expected
     * default enabled state for each source.
     */
    public void testIsSourceEnabledByDefault() throws Exception {
        // Only the ids put in this map are checked, and keySet visits them in no fixed order.
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        map.put(1, Boolean.TRUE);
        map.put(2, Boolean.TRUE);
        map.put(256, Boolean.TRUE);
        map.put(128, Boolean.TRUE);
        map.put(512, Boolean.TRUE);
        map.put(16, Boolean.TRUE);
        for(Integer source : map.keySet()) {
            assertEquals("source " + source + " has wrong default enabled state",
                    map.get(source).booleanValue(), customization.isSourceEnabledByDefault(source));
        }
    }

    /**
     * Each constant pairs a getter name with its expected default value, so adding a row adds a
     * check with no other change. Rows whose getter returns long need long literals, as the L
     * suffixes show, or equals compares Integer with Long and fails.
     */
    protected enum Expected {
        SERVER_URI("getServerUriDefault", "http://staging.example/sync"),
        USERNAME("getUserDefault", ""),
        USERAGENT("getUserAgentName", "omh android client"),
        SQLLITEDBNAME("getGallavioSQLiteDbName", "sync.db"),
        BANDWITHSAVER_STATUS("getBandwidthSaverStatus", 2),
        OAUTH_TOKEN_URL("getOAuth2RevokeTokenUrl", null),
        EXTERNAL_UPGRADE_LINK("getExternalUpgradeLinkUrl", null),
        EXTERNAL_UPGRADE_LINK_ENABLED("isExternalUpgradeLinkUrl", false),
        USE_WBXML("getUseWbxml", false),
        CONTACTS_IMPORT_ENABLED("getContactsImportEnabled", true),
        MOBILE_SIGNUP_ENABLED("getMobileSignupEnabled", true),
        CHECK_SERVER_AUTH_TYPE("getCheckServerAuthType", false),
        AUTH_TYPE_DEFAULT("getAuthTypeDefault", 0),
        DEFAULT_MSU_VALIDATION_MODE("getDefaultMSUValidationMode", 2),
        ADD_SHOW_PASSWORD_FIELD("getAddShowPasswordField", true),
        TERMS_AND_CONDITIONS_URL("getTermsAndConditionsUrl", "http://staging.example/ui/mobile/jsp/toc.jsp"),
        PRIVACY_POLICY_URL("getPrivacyPolicyUrl", "http://staging.example/ui/mobile/jsp/pp.jsp"),
        PREFILL_PHONE_NUMBER("getPrefillPhoneNumber", false),
        DEFAULT_FILES_SD_CARD_DIR("getDefaultFilesSDCardDir", "sample cloud"),
        /**
         * A new instance is compared here, so this row passes only if PercentageStorageLimit's
         * equals compares by value.
         */
        STORAGE_LIMIT("getStorageLimit", new PercentageStorageLimit(98)),
        MAX_ALLOWED_SIZE_ITEMS("getMaxAllowedFileSizeForItems", 2147483648L),
        /**
         * This evaluates to 7340032, as a long.
         */
        MAX_ALLOWED_SIZE_THRESHOLD_BWS("getMaxAllowedFileSizeThresholdForBWS", 7L * 1024 * 1024),
        UPLOAD_PERMAMENT_ERROR_LIMIT("getUploadPermanentErrorsLimit", 5),
        PORTAL_URL("getPortalURL", "http://staging.example"),
        DATA_PLAN_URL("getDataPlanUrl", "http://staging.example"),
        MAINSCREEN_MAX_THUMBNAIL_COUNT("getMaxThumbnailsCountInMainScreen", 25),
        STREAM_OVER_HTTP_ONLY("isStreamingOverHttpOnly", true),
        IS_BRANDED("isBranded", true),
        IS_INTERACTIVE_SETUP_ENABLED("isInteractiveSetupEnabled", true),
        CREDENTIALS_ENCRYPTION_PASSWORD("getCredentialsEncryptionPassword", "CREDENTIALS_ENCRYPTION_PASSWORD_PLACEHOLDER"),
        IS_PIM_ONLY("isPIMOnlyAvailable", false),
        USE_LOWER_CASE_FOR_UI_LABELS("getUseLowerCaseForUILabels", false),
        MIN_SUMMARY_THUMBNAIL_PADDING("getMinSummaryThumbnailPadding", 4),
        MIN_DETAILED_THUMBNAIL_PADDING("getMinDetailedThumbnailPadding", 4),
        SHOW_USERNAME_INSTEAD_OF_FNAME_AND_LNAME("showUsernameInsteadOfFirstnameAndSecondname", true),
        IS_SUBSCRIPTION_SHOWN_AT_LOGIN("isSubscriptionShownAtLogin", false),
        IS_SUBSCRIPTION_BUTTON_AVAILABLE("isSubscriptionButtonAvailable", true),
        IS_TERMS_AND_CONDITIONS_SHOWN_AT_LOGIN("isTermsAndConditionsShownAtLogin", true),
        IS_SSL_CERTIFICATE_SKIPPED("isSslCertificateSkipped", false),
        USE_ROUNDED_CORNERS_IN_SOURCE_DETAILED_VIEW("getUseRoundedCornersInSourceDetailedView", true),
        SIGNUP_FROM_EXTERNAL_URL_AVAILABLE("isSignupFromExternalUrlAvailable", false),
        SIGNUP_URL("getSignupUrl", null),
        IS_CREDENTIALS_RECOVERY_FROM_URL_AVAILABLE("isCredentialsRecoveryFromUrlAvailable", true),
        CREDENTIALS_RECOVERY_URL("getCredentialsRecoveryUrl", "http://staging.example/ui/jsp/login.jsp?forgot"),
        IS_PASSWORD_CHANGE_FROM_URL_AVAILABLE("isPasswordChangeFromUrlAvailable", false),
        PASSWORD_CHANGE_URL("getPasswordChangeUrl", null),
        IS_EMAIL_REQUEST_SCREEN_ENABLED("isEmailRequestScreenEnabled", false),
        IS_MONITOR_FRAMEWORK_ENABLED("isMonitorFrameworkEnabled", false),
        INVITATION_TO_RATE_MIN_LAUNCHES_UNTIL_PROMPT("getInvitationToRateMinLaunchesUntilPrompt", 10),
        INVITATION_TO_RATE_MIN_DAYS_UNTIL_PROMPT("getInvitationToRateMinDaysUntilPrompt", 5),
        /**
         * Java allows a trailing comma before the semicolon in an enum constant list.
         */
        FORCE_PLAN_SELECTION_SCREEN_ON_PAYMENT_REQUIRED_LOGIN_RESPONSE("isForcePlanSelectionScreenOnPaymentRequiredLoginResponse", true),;

        /**
         * Both fields are set once in the constructor and read by testDefaultCustomization.
         */
        private String methodName;
        private Object expected;

        private Expected(String methodName, Object expected) {
            this.methodName = methodName;
            this.expected = expected;
        }
    }

}
