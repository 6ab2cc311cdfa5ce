/*
 * Finishes a login on the device by creating the platform account when the user has changed or
 * none exists, resetting the external account manager and broadcasting an account change within
 * the app. It then starts a first file-system scan for each media source that has items to import
 * on the very first media sync. The shared post-login work in the superclass is held back until
 * every such scan has reported back. sourcesToScan and pendingAuthentication are shared between
 * performPostLoginTasks and the bus listener, which removes each finished source and calls
 * completeAuthentication once the set is empty.
 */
package com.gallavio.android.controller;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExternalAccountManager;
import com.gallavio.android.source.media.MediaScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.pim.calendar.CalendarManager;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class AndroidAuthenticationController extends AuthenticationController {

    private static final String TAG_LOG = AndroidAuthenticationController.class.getSimpleName();
    
    /**
     * The authenticator activity behind the screen. The constructor throws
     * IllegalArgumentException for any other screen type, so this is never null after
     * construction.
     */
    private AccountAuthenticatorActivity authenticatorActivity;

    private Context appContext;
    
    /**
     * True from the moment scans may start until completeAuthentication runs; checking it keeps
     * the superclass post-login work from running a second time.
     */
    private boolean pendingAuthentication;
    
    private ScannerListener scannerListener;

    /**
     * Sources whose first scan is still running. Both performPostLoginTasks and the bus listener
     * read and change it, so every access holds its lock.
     */
    private final Set<SourcePlugin> sourcesToScan = new HashSet<SourcePlugin>();
    
    public AndroidAuthenticationController(Screen authenticationScreen, Controller controller, Context appContext) {
        super(authenticationScreen, controller);
        if (authenticationScreen.getUiScreen() instanceof AccountAuthenticatorActivity) {
            this.authenticatorActivity = (AccountAuthenticatorActivity) authenticationScreen.getUiScreen();
        } else {
            throw new IllegalArgumentException("Screen must be an AccountAuthenticatorActivity");
        }
        this.appContext = appContext;
    }
    
    @Override
    protected void performPostLoginTasks(String username, boolean accountChanged) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }
        // Create the gallavio account if needed
        Account gallavioAccount = AndroidAccountManager.getNativeAccount(authenticatorActivity);
        // A changed user or a missing platform account both lead to a new account and a reset of
        // user data.
        if (accountChanged || gallavioAccount == null) {
            String accountName = localization.getLanguage("account_name");
            // replace the username if needed
            accountName = accountName.replace("${USERNAME}", username);
            AndroidAccountManager.addNewGallavioAccount(authenticatorActivity, accountName, authenticatorActivity);
            
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Account changed -> reset user data");
            }
            resetUserData();
            
            
            
        }
        
        ExternalAccountManager aManager = AppInitializer.i(authenticatorActivity)
                .getExternalAccountManager();
        aManager.reset();
        
        Intent intent = new Intent();
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        // Setting the package limits the broadcast to receivers inside this app.
        intent.setPackage(appContext.getPackageName());

        appContext.sendBroadcast(intent);
        
        pendingAuthentication = true;
        
        scannerListener = new ScannerListener(username, accountChanged);
        // The listener is registered before any scan starts, so a completion message sent while
        // scan() is running still reaches it.
        Bus.getInstance().registerMessageHandler(ScanMessage.class, scannerListener);
        // Verify if we need to scan the files from the file system
        sourcePluginManager.getWorkingSources();
        Enumeration<SourcePlugin> sources = sourcePluginManager.getWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                // The first-scan flag is cleared on every media source, including those not
                // scanned below.
                MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;
                ((MediaSourcePluginConfig)mediaSource.getConfig()).setFirstScanDone(false);
                MediaScanner scanner = mediaSource.getMediaScanner();
                
                if (scanner != null) {
                    int numItemsToImport = mediaSource.getNumberOfItemsToImportOnFirstScan();
                    // Only sources with items to import, and only on the very first media sync,
                    // are added to the set and scanned; any other source does not hold up the
                    // login.
                    if (numItemsToImport > 0 && controller.getConfiguration().getMediaVeryFirstSync()) {
                        // Add this source plugin to the set of source plugins to scan
                        synchronized (sourcesToScan) {
                            sourcesToScan.add(source);
                        }
                        
                        MediaScannerOptions options = new MediaScannerOptions();
                        options.scanFromFileSystem = true;
                        options.numberOfImportsOnFirstScan = numItemsToImport;
                        scanner.scan(options);
                    }
                }
            }
        }
        
        // If there is nothing left to scan, everything can go on
        boolean allScansCompleted;
        synchronized (sourcesToScan) {
            allScansCompleted = sourcesToScan.isEmpty();
        }
        // When no source qualified, the set is already empty and the login completes here at once.
        // Otherwise it completes in the listener: with two sources scanning, the second completion
        // message empties the set and triggers it.
        if (allScansCompleted && pendingAuthentication) {
            completeAuthentication(username, accountChanged);
        }
    }

    /**
     * Resets the user data through the super class and then deletes
     * all contacts and calendar items.
     */
    @Override
    protected void resetUserData() {
        super.resetUserData();
        
        // Cleanup pim data
        try {
            // Both deletions share one try, so if deleting contacts throws, calendar items are not
            // deleted; the IOException is only logged and the login goes on.
            new GallavioContactManager(appContext).deleteAll();
            new CalendarManager(appContext).deleteAll();
        } catch (IOException ex) {
            Log.error(TAG_LOG,"Failed to reset PIM data", ex);
        }
    }

    /** 
     * Once the scan is completed we continue the authentication process.
     */
    private void completeAuthentication(String username, boolean accountChanged) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Scan is completed, about to complete authentication");
        }
        // Clearing the flag and unregistering first means later scan messages no longer lead back
        // here.
        pendingAuthentication = false;
        Bus.getInstance().unregisterMessageHandler(ScanMessage.class, scannerListener);
        super.performPostLoginTasks(username, accountChanged);
    }
    
    private class ScannerListener implements BusMessageHandler {
        
        private String username;
        private boolean accountChanged;
        
        public ScannerListener(String username, boolean accountChanged) {
            this.username = username;
            this.accountChanged = accountChanged;
        }
        
        public void receiveMessage(BusMessage message) {
            if (message instanceof ScanMessage) {
                ScanMessage scanMessage = (ScanMessage) message;
                // Codes SCAN_COMPLETED and FIRST_IMPORT_COMPLETED mean the scan failed or finished;
                // either one removes the source, so a failed scan does not block login.
                if (scanMessage.getCode() == ScanMessage.FIRST_IMPORT_COMPLETED || scanMessage.getCode() == ScanMessage.SCAN_COMPLETED) {
                    // Scanning is completed or failed
                    SourcePlugin sourcePlugin = scanMessage.getSourcePlugin();
                    boolean allScansCompleted; 

                    synchronized (sourcesToScan) {
                        sourcesToScan.remove(sourcePlugin);
                        allScansCompleted = sourcesToScan.isEmpty();
                    }
                    // All sources have been scanned, we can continue the authentication
                    if (allScansCompleted && pendingAuthentication) {
                        completeAuthentication(username, accountChanged);
                    }
                }
            }
        }
        public boolean runOnSeparateThread() {
            return false;
        }
    }
    
}
