/*
 * Replaces three customization values with fixed ones: credential recovery through a web page is
 * turned on with a fixed address, and the bandwidth saver large-item checkbox is disabled.
 */
package com.gallavio.android;

public class ExtendedAndroidCustomization extends AndroidCustomization {

    /**
     * Returned unchanged as the checkbox's enabled state.
     */
    private final boolean BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE_ENABLED = false;
    
    private static final boolean CREDENTIALS_RECOVERY_FROM_URL = true;
	private final String CREDENTIALS_RECOVERY_URL = "http://staging.example/ui/jsp/login.jsp?forgot";
	
	@Override
	public boolean isCredentialsRecoveryFromUrlAvailable() {
		return CREDENTIALS_RECOVERY_FROM_URL;
	}
	
	@Override
	public String getCredentialsRecoveryUrl() {
		return CREDENTIALS_RECOVERY_URL;
	}

    @Override
    public boolean getBandwidthSaverLargeItemCheckBoxEnabled() {
        return BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE_ENABLED;
    }
}
