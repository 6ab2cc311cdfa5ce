/*
 * Screen contract for showing account details: the username, and a quota that is set as text or
 * disabled, with a loading phase that startLoadingQuota opens and endLoadingQuota closes with an
 * AccountQuota.
 */
package com.gallavio.client.ui;

import com.gallavio.client.account.AccountQuota;

public interface AccountSettingsScreen extends Screen {

    public void setUsername(String username);
    
    public void setQuota(String quota);
    
    public void disableQuota();
    
    public void startLoadingQuota();
    
    public void endLoadingQuota(AccountQuota quota);
    
    public void notifyAccountChange();
    
    public void changeUsernameWithAccountOwner(String username);
}
