package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

public class BandwidthSaverController {

    private static final String TAG_LOG = BandwidthSaverController.class.getSimpleName();

    private boolean largeItemCheckNeeded = false;

    private final Configuration configuration;

    private final Customization customization;

    private final DialogController dialogController;

    private final Localization localization;

    public BandwidthSaverController (Configuration configuration,
            Customization customization,
            DialogController dialogController,
            Localization localization) {
        this.configuration = configuration;
        this.customization = customization;
        this.dialogController = dialogController;
        this.localization = localization;
    }

    /**
     * This method executes the task if the bandwidth saver (BWS) isn't needed or the network usage
     * is accepted by the user otherwise it will be canceled.
     * 
     * @param screen a screen for showing a BWS dialog or null if user interaction isn't possible.
     * @param taskForContinue the task that can be executed
     * @param download true if the task contains a download transfer
     * @param upload true if the task contains a upload operation
     * @param metadataRefresh true if the task contains metadata sync operations
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask taskForContinue,
        boolean download, boolean upload, boolean metadataRefresh) {
        // Without a cancel task, a declined or blocked task only writes a debug log.
        performTaskUnderBandwidthSaverControl(screen, taskForContinue, doNothingTask, download, upload, metadataRefresh);
    }

    /**
     * This method executes the run on task if the bandwidth saver (BWS) isn't needed or the network
     * usage is accepted by the user, otherwise it will be canceled calling cancelTask run.
     * 
     * @param screen a screen for showing a BWS dialog or null if user interaction isn't possible.
     * @param taskForContinue the task that need to be executed
     * @param taskForCancel a task that is executed if the user decline the BWS. Used mainly in case
     *        of manual sync, since in this case the user clicking on cancel can show an synching
     *        error message.
     * @param download true if the task contains a download transfer
     * @param upload true if the task contains a upload operation
     * @param metadataRefresh true if the task contains metadata sync operations
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask taskForContinue,
        CancelTask taskForCancel, boolean download, boolean upload, boolean metadataRefresh) {

        if (!isBandwidthSaverNeeded()) {
            taskForContinue.run();
            return;
        }
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "BWS is needed.");
        }

        // With a threshold of 0, any item with a size counts as too big, so a task with items
        // always needs confirmation. Only the large item mode uses the customized threshold.
        long maxSize = 0;
        if(largeItemCheckNeeded) {
            maxSize = customization.getMaxAllowedFileSizeThresholdForBWS();
        }
        //Execute the task when it doesn't contain any item bigger then the threshold
        if(! taskForContinue.transfersItemsBiggerThan(maxSize)){
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Task accepted");
            }
            taskForContinue.run();
            return;
        }
        // With no screen, the user cannot be asked, so the task is cancelled instead of run.
        if (screen == null) {
            //No user interaction is possible so cancel the task.
            taskForCancel.run();
            return;
        }

        String question;
        if (download && !upload){
            if(configuration.getBandidthSaverLargeItemCheckBoxStatus()) {
                question =
                        localization
                        .getLanguage("dialog_network_usage_for_large_items_warning_question_download");
            } else {
                question =
                        localization.getLanguage("dialog_network_usage_warning_question_download");
            }
        } else if (upload && !download){
            if(configuration.getBandidthSaverLargeItemCheckBoxStatus()) {
                question =
                        localization
                        .getLanguage("dialog_network_usage_for_large_items_warning_question_upload");
            } else {
                question =
                        localization.getLanguage("dialog_network_usage_warning_question_upload");
            }
        } else {
            question = localization.getLanguage("dialog_network_usage_warning_question");
        }
        String answerForContinue =
                localization.getLanguage("dialog_network_usage_warning_answer_continue");
        String answerForCancel;
        if (!metadataRefresh) {
            answerForCancel =  localization.getLanguage("dialog_network_usage_warning_answer_cancel");
        } else {
            // For a metadata refresh, the question is replaced here only in large item mode;
            // otherwise the direction-based question is kept.
            if(configuration.getBandidthSaverLargeItemCheckBoxStatus()) {
                question =
                        localization
                        .getLanguage("dialog_network_usage_for_large_items_warning_question_refresh");
                answerForCancel =
                        localization
                        .getLanguage("dialog_network_usage_warning_answer_refresh_without_large_items");
            } else {
                answerForCancel =
                        localization
                        .getLanguage("dialog_network_usage_warning_answer_refresh_without_uploading");
            }
        }
        // The continue option has value 1 and the cancel option value 0. The last argument of
        // promptSelection is 1, which matches the continue option.
        DialogOption[] options = new DialogOption[]{
                new DialogController.RunnableDialogOption(
                        dialogController.displayManager,
                        screen,
                        answerForContinue,
                        1,
                        taskForContinue),
                        new DialogController.RunnableDialogOption(
                                dialogController.displayManager,
                                screen,
                                answerForCancel,
                                0,
                                taskForCancel)
        };
        options[1].setDark(true);
        dialogController.promptSelection(screen, question, options, 1);
    }


    /**
     * Determines if the Bandwidth consumption should be limited.
     *
     * The decision is based on the user Bandwidth Saver configuration and the current
     * internet connection. For more information see {@link Configuration#isBandwidthSaverDisabled()}.
     *
     * @return true if the bandwidth consumption should be limited, false otherwise
     */
    public boolean isBandwidthSaverNeeded() {
        boolean needed = false;
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        if(configuration.isBandwidthSaverDisabled()){
            if(configuration.getBandidthSaverLargeItemCheckBoxStatus()) {
                if (networkStatus.isWiFiConnected()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(
                                TAG_LOG,
                                "BWS is Wi-Fi + Mobile, Large item check is not needed because the connection is on wifi data.");
                    }
                } else if (networkStatus.isMobileConnected()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(
                                TAG_LOG,
                                "BWS is Wi-Fi + Mobile, Large item check is active and the connection is on mobile data.");
                    }
                    largeItemCheckNeeded = true;
                    needed = true;
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Connection is not available, BWS is not needed.");
                    }
                }
            }
        } else if (networkStatus.isWiFiConnected()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "BWS is Wifi-Only or Manual and the connection is on wi-fi.");
            }
        } else if (networkStatus.isMobileConnected()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "BWS is Wifi-Only or Manual and the connection is on mobile data.");
            }
            largeItemCheckNeeded = false;
            needed = true;
        } else if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Connection is not available, BWS is needed.");
        }
        return needed;
    }

    /**
     * Indicates if the bandwidth saver checks for large items.
     * @return true if active
     */
    public boolean getLargeItemCheckNeeded() {
        return largeItemCheckNeeded;
    }

    /**
     * This method checks if the sync passed as a parameter has been denied by the bandwidth saver.
     */
    public boolean isSyncDenied(String syncType, boolean isMediaSyncSource) {
        boolean denied = false; //default is false to not impact manual sync of other sources

        //Bandwidth saver is applied to scheduled sync and the global flag is checked before even asking the bandwidth state
        //For all the media source and files, we always check if in the current configuration we can consume BW
        boolean isForegroundSync = !"scheduled".equals(syncType);

        if(!isForegroundSync) {
            // A scheduled sync is denied for every source when global auto sync is off; non-media
            // sources are never limited by the bandwidth saver.
            if(!PlatformEnvironment.isGlobalAutoSyncEnabled() ) {
                denied = true;
            } else if(isMediaSyncSource) {
                denied = isBandwidthSaverNeeded();
            }
        }

        return denied;
    }

    /**
     * An interface to define the action to be performed if the task is accepted to continue the operation.
     */
    public static interface ContinueTask extends Runnable {
        /**
         * Compares the items in the task with the value returned by the
         * {@link Customization#getMaxAllowedFileSizeThresholdForBWS()}.
         *
         * This method is used by the Bandwidth Saver once it is decided that the
         * operation has to be blocked, in order to find out if there are items
         * bigger than the specified size in the current transfer. Basically it
         * has to decide if the operation can start since only small items are
         * expected to be transferred.
         *
         * @param thresholdSize per picture size above which the picture is
         *                      considered large and blocking the operation
         * @return true the task contains some item larger than the supplied threshold.
         */
        public boolean transfersItemsBiggerThan(long thresholdSize);

    }

    /** Interface for classes implementing Task to be used when the user cancels the operation. */
    public static interface CancelTask extends Runnable {
    };

    /** Task that does nothing */
    private CancelTask doNothingTask = new CancelTask() {

        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User decline the task");
            }
        };
    };
}
