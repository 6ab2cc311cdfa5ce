/*
 * Decides on each run call whether to show a rate-the-app dialog, and keeps its state in the
 * shared Configuration. run checks the already-shown flag and the Play Store and network
 * prerequisites. It then records the first-launch time and bumps a launch counter, and shows the
 * dialog only when both the day and launch minimums are met. showDialog hands four callbacks to
 * the display manager; the user's choice then sets or clears the shown flag, and a positive choice
 * also opens the store page. Dialog texts fall back to localized strings while no override is set.
 */
package com.gallavio.android;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class InvitationToRate {
    private static final String TAG_LOG = InvitationToRate.class.getSimpleName();

    public interface InvitationToRateFragmentInterface {
        void _handlePositiveChoice();

        void _handleNegativeChoice();

        void _handleNeutralChoice();

        void _handleCancel();
    }

    /**
     * Optional extra listener, called after each choice has been saved; a cancel reaches it as
     * neutral or negative depending on mHandleCancelAsNeutral.
     */
    public interface OnRMMUserChoiceListener {
        void handlePositive();

        void handleNegative();

        void handleNeutral();
    }

    private Configuration configuration;
    private FragmentActivity mActivity;
    private AndroidDisplayManager displayManager;
    private Localization localization;

    /**
     * Launches required since the last prompt, compared with the counter stored in Configuration.
     */
    private int mMinLaunchesUntilNextPrompt;
    /**
     * Days after the recorded first launch before any prompt; run multiplies this by
     * AlarmManager.INTERVAL_DAY.
     */
    private int mMinDaysUntilInitialPrompt;
    private Boolean mHandleCancelAsNeutral = true;
    /**
     * These two flags let run carry on past a failed Play Store or connectivity check instead of
     * returning.
     */
    private Boolean mRunWithoutPlayStore = false;
    private Boolean mRunWithoutNetwork = false;

    private OnRMMUserChoiceListener mListener;

    private String mDialogTitle;
    private String mDialogMessage;

    private String mPositiveBtn;
    private String mNeutralBtn;
    private String mNegativeBtn;

    /**
     * Zero until setIcon is called.
     */
    private int mIcon;

    /**
     * Takes configuration, localization and display manager from the AppInitializer for this
     * activity, and seeds both minimums from the customization; setPromptMinimums can overwrite
     * them afterwards.
     */
    public InvitationToRate(FragmentActivity activity) {
        mActivity = activity;

        AppInitializer appInitializer = AppInitializer.i(activity);
        configuration = appInitializer.getConfiguration();
        localization  = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();

        mMinLaunchesUntilNextPrompt = appInitializer.getCustomization().getInvitationToRateMinLaunchesUntilPrompt();
        mMinDaysUntilInitialPrompt  = appInitializer.getCustomization().getInvitationToRateMinDaysUntilPrompt();
    }

    public void setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    /**
     * Returns the override if one is set; otherwise returns the localized header with every
     * ${APP_NAME} replaced by the localized app name. Setting null restores this default, and
     * getDialogMessage works the same way.
     */
    public String getDialogTitle() {
        if(mDialogTitle == null) {
            String dialogHeader = localization.getLanguage("invitation_to_rate_dialog_header");
            dialogHeader = StringUtil.replaceAll(dialogHeader, "${APP_NAME}", localization.getLanguage("app_name"));
            return dialogHeader;
        } else {
            return mDialogTitle;
        }
    }

    public void setDialogMessage(String dialogMessage) {
        mDialogMessage = dialogMessage;
    }

    public String getDialogMessage() {
        if(mDialogMessage == null) {
            String dialogBox = localization.getLanguage("invitation_to_rate_dialog_box");
            dialogBox = StringUtil.replaceAll(dialogBox, "${APP_NAME}", localization.getLanguage("app_name"));
            return dialogBox;
        } else {
            return mDialogMessage;
        }
    }

    /**
     * A null override means the localized default label is used; the neutral and negative buttons
     * follow the same rule.
     */
    public String getPositiveBtn() {
        if(mPositiveBtn == null)
            return localization.getLanguage("invitation_to_rate_dialog_button_positive");
        else
            return mPositiveBtn;
    }

    public void setPositiveBtn(String positiveBtnMessage) {
        mPositiveBtn = positiveBtnMessage;
    }

    public String getNeutralBtn() {
        if(mNeutralBtn == null)
            return localization.getLanguage("invitation_to_rate_dialog_button_neutral");
        else
            return mNeutralBtn;
    }

    public void setNeutralBtn(String neutralBtnMessage) {
        mNeutralBtn = neutralBtnMessage;
    }

    public String getNegativeBtn() {
        if(mNegativeBtn == null)
            return localization.getLanguage("invitation_to_rate_dialog_button_negative");
        else
            return mNegativeBtn;
    }

    public void setNegativeBtn(String negativeBtnMessage) {
        mNegativeBtn = negativeBtnMessage;
    }

    public void setIcon(int customIcon) {
        mIcon = customIcon;
    }

    public int getIcon() {
        return mIcon;
    }

    /*
     * Sets the requirements for the invitation
     * to be shown.
     * Only the minimum days until the initial prompt
     * and the minimum launches until the next prompt
     * are used.
     */
    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        // Overwrites the values the constructor read from the customization.
        mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
    }

    public void setHandleCancelAsNeutral(Boolean doHandleCancelAsNeutral) {
        mHandleCancelAsNeutral = doHandleCancelAsNeutral;
    }

    public void setAdditionalListener(OnRMMUserChoiceListener listener) {
        mListener = listener;
    }

    /*
     * Lets the invitation run even if
     * the device does not have the
     * Play Store installed.
     */
    public void setRunWithoutPlayStore(Boolean runWithoutStore) {
        mRunWithoutPlayStore = runWithoutStore;
    }

    public void setRunWithoutNetwork(Boolean runWithoutNetwork) {
        mRunWithoutNetwork = runWithoutNetwork;
    }

    /*
     * Use this to manually reset the
     * parameters. Shouldn't be needed
     * for most use cases.
     */
    public void resetData() {
        // A zero timestamp makes the next run record the current time as the first launch, so the
        // day count starts again.
        configuration.setInvitationToRateAlreadyShown(false);
        configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
        configuration.setInvitationToRateTimestampOfAbsoluteFirstLaunch(0);
        if(Log.isLoggable(Log.DEBUG))
            Log.debug(TAG_LOG, "Cleared Invitation to Rate parameter.");
    }

    /**
     * Does nothing if the activity's fragment manager already holds a fragment tagged TAG_LOG.
     * Otherwise it asks the question, then marks the invitation shown and saves. If the display
     * call throws IllegalStateException, the flag is cleared and saved instead, so a later run can
     * try again.
     */
    private void showDialog() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        if(fm.findFragmentByTag(TAG_LOG) == null) {
            try {
                // Each button, and the cancel path, route back to the public handlers below, and
                // those handlers save the user's choice.
                Runnable confirmAction = new Runnable() {
                    public void run() {_handlePositiveChoice();};
                };
                Runnable cancelAction = new Runnable() {
                    public void run() {_handleNegativeChoice();};
                };
                Runnable thirdAction = new Runnable() {
                    public void run() {_handleNeutralChoice();};
                };
                Runnable cancelActionOnCancel = new Runnable() {
                    public void run() {_handleCancel();};
                };
                displayManager.askYesNoNeutralQuestion(
                        mActivity,
                        getDialogTitle(), getDialogMessage(),
                        confirmAction, getPositiveBtn(),
                        cancelAction, getNegativeBtn(),
                        thirdAction, getNeutralBtn(),
                        cancelActionOnCancel);

                // The flag is set as soon as the dialog is requested, which lets run reset the
                // launch counter; a later neutral choice clears it again.
                configuration.setInvitationToRateAlreadyShown(true);
                configuration.save();
            } catch (IllegalStateException e) {
                if(Log.isLoggable(Log.DEBUG))
                    Log.debug(TAG_LOG, e.toString());
                configuration.setInvitationToRateAlreadyShown(false);
                configuration.save();
            }
        }
    }

    /*
     * Shows the dialog right away.
     *
     * NOTE: THIS IGNORES ALL REQUIREMENTS
     */
    public void forceShow() {
        showDialog();
    }

    /*
     * This is the main function
     * Checks if the Play Store and network prerequisites are met
     * Checks if specified requirements are met
     * Calls dialog if all tests are passed
     */
    public void run() {
        // Check if the invitation has already been shown
        if(configuration.isInvitationToRateAlreadyShown()) {
            // When the flag is set, run stops here before it touches the timestamp or the counter,
            // so no launches are counted until a neutral choice or resetData clears the flag.
            if(Log.isLoggable(Log.DEBUG))
                Log.debug(TAG_LOG, "Invitation to Rate is already shown, return with no action");
            return;
        }

        // Check if running without a store (default it fails)
        if(!isPlayStoreInstalled()) {
            if(Log.isLoggable(Log.DEBUG))
                Log.debug(TAG_LOG, "No Play Store installed on device.");
            // A missing store only blocks the prompt when mRunWithoutPlayStore is false, and the
            // network check below follows the same pattern.
            if(!mRunWithoutPlayStore)
                return;
        }

        // Check if running without a network (default it fails)
        NetworkStatus ns = PlatformFactory.createNetworkStatus();
        if(!ns.isConnected()) {
            if(Log.isLoggable(Log.DEBUG))
                Log.debug(TAG_LOG, "No network on device.");
            if(!mRunWithoutNetwork)
                return;
        }

        // Wall-clock milliseconds; a stored value of zero means no first launch has been recorded
        // yet.
        long currentTimeMillis = System.currentTimeMillis();
        long firstLaunch = configuration.getInvitationToRateTimestampOfAbsoluteFirstLaunch();

        // If it's not set, set it to now.
        if(firstLaunch == 0) {
            firstLaunch = currentTimeMillis;
            configuration.setInvitationToRateTimestampOfAbsoluteFirstLaunch(firstLaunch);
        }

        // Increment the launch counter.
        int launchesSinceLastPrompt = configuration.getInvitationToRateNumberOfLaunchesSinceLastPrompt();
        // Counted on every run that passes the checks above, whether or not the dialog then
        // appears.
        launchesSinceLastPrompt += 1;
        configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(launchesSinceLastPrompt);

        // Debugging info.
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invitation to Rate requirements:");
            Log.debug(TAG_LOG, "(" + currentTimeMillis + "-" + firstLaunch + ") >= (" + mMinDaysUntilInitialPrompt + "*" + AlarmManager.INTERVAL_DAY + ")");
            Log.debug(TAG_LOG, "(" + launchesSinceLastPrompt + " >= " + mMinLaunchesUntilNextPrompt + ")");
        }

        // Time or launch count isn't met, return.
        if((currentTimeMillis - firstLaunch) < (mMinDaysUntilInitialPrompt * AlarmManager.INTERVAL_DAY)
                || launchesSinceLastPrompt < mMinLaunchesUntilNextPrompt) {
            // The product is computed as a long because INTERVAL_DAY is a long. Example: with 3
            // days and 5 launches required, the limit is 259,200,000 ms. A run 4 days after the
            // first launch has 345,600,000 ms elapsed, but with the counter at 4 it still stops
            // here; it saves the new count first, so the next run reaches 5 and shows the dialog.
            configuration.save();
            return;
        }

        // The flag was false on entry, so it is true afterwards only if showDialog actually
        // requested the dialog. The counter is reset only in that case; otherwise the incremented
        // count is kept for the next run.
        showDialog();

        // Dialog shown, reset the launch count.
        if (configuration.isInvitationToRateAlreadyShown()) {
            // Reset the launches counter.
            configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
            configuration.save();
        } else
            configuration.save();
    }

    /**
     * Routes a dismissal according to mHandleCancelAsNeutral, which defaults to true.
     */
    public void _handleCancel() {
        if(mHandleCancelAsNeutral)
            _handleNeutralChoice();
        else
            _handleNegativeChoice();
    }

    /**
     * Sets the shown flag permanently, so run never prompts again until resetData; the flag is
     * saved before the listener runs.
     */
    public void _handleNegativeChoice() {
        configuration.setInvitationToRateAlreadyShown(true);
        configuration.save();

        if(mListener != null)
            mListener.handleNegative();
    }

    /**
     * Clears the flag, so a later run that meets both minimums shows the dialog again; the launch
     * counter was reset when the dialog was shown, so the launch minimum counts from that point.
     */
    public void _handleNeutralChoice() {
        configuration.setInvitationToRateAlreadyShown(false);
        configuration.save();

        if(mListener != null)
            mListener.handleNeutral();
    }

    /**
     * Saves the shown flag first, then opens this package's store listing through a market: URI.
     * If no activity handles that URI, a message is shown and the listener is still notified.
     */
    public void _handlePositiveChoice() {
        configuration.setInvitationToRateAlreadyShown(true);
        configuration.save();

        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + mActivity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            displayManager.showMessage(mActivity, "Could not launch Play Store!");
        }

        if(mListener != null)
            mListener.handlePositive();
    }

    /**
     * Looks up the store package by name; NameNotFoundException means the package is absent, so
     * the result is false.
     */
    private Boolean isPlayStoreInstalled() {
        PackageManager pm = mActivity.getPackageManager();
        Boolean app_installed = false;
        try {
            pm.getApplicationInfo("com.android.vending", 0 );
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }
}
