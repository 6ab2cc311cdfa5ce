package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Display Manager interface. It shows and hides screens, dialogs,
 * notifications and croutons.
 */
public interface DisplayManager {

    /**
     * Pass as the timeout to mean the dialog never times out.
     */
    static final int NO_LIMIT = -1;

    /**
     * Sets the current view to be the screen associated with {@code screenId}.
     * 
     * @param screenId the id of the screen to be shown, one of the constants
     * defined into ScreenIds class.
     */
    void showScreen(int screenId);
    
    /**
     * Sets the current view to be the screen associated with {@code id},
     * the clearHistory flag specifies the back history management:
     * <ul>
     * <li> If clearHistory is true, the history is cleared and it does not contains
     * anymore the previous screens.</li>
     * <li> If clearHistory is false, the screen is added to the history and 
     * the user will be able to go back.</li>
     * </ul>
     * 
     * @param id the id of the screen to be shown, one of the constants
     * defined into ScreenIds class.
     * @param clearHistory if true clear the screen stack, if false it just adds
     * the screen to the stack.
     */
    void showScreen(int id, boolean clearHistory);

    /**
     * Sets the current view to be the screen associated with {@code id},
     * setting the given screen as its parent.
     * 
     * @param id the id of the screen to be shown, one of the constants
     * defined into ScreenIds class.
     * @param parent the parent screen
     * @param extraData extra data passed to the screen
     */
    void showScreenFromParent(int id, Screen parent, Map<String, Object> extraData);

    /**
     * Shows the given screen, setting the given screen as its parent.
     *
     * @param screen the screen to be shown
     * @param parent the parent screen
     * @param extraData extra data passed to the screen
     */
    void showScreenFromParent(Screen screen, Screen parent, Map<String, Object> extraData);
    
    /**
     * Shows the screen with the given id from the given parent, passing
     * the given source plugin to it.
     * 
     * @param screenId
     * @param sourcePlugin
     * @param parent
     */
    void showScreenFromParent(int screenId, SourcePlugin sourcePlugin, Screen parent);

    /**
     * Sets a message to be shown on the current screen (if applicable).
     * @param message the text message to be shown.
     */
    void showMessage(Screen currentScreen, String message);

    /**
     * Hide the passed screen
     * @param screen
     */
    void hideScreen(Screen screen);

    /*
     * Instruct the manager to activate proper notifications when errors
     * happen
     */
    void enableNotifications();

    /*
     * Instruct the manager to not use notifications when errors happen
     */
    void disableNotifications();

    /**
     * Asks a general question and waits for a two answers from the user.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param question the question to be shown.
     * @param positiveText 
     * @return the dialog id
     */
    public int askGeneralTwoAnswersQuestion(
            Screen source,
            String question,
            Runnable positiveAction, String positiveText,
            Runnable negativeAction, String negativeText,
            long timeout);

    /**
     * Same as the variant above, with a custom text for the cancel option.
     */
    public int askGeneralTwoAnswersQuestion(
            Screen source,
            String question,
            Runnable positiveAction, String positiveText,
            Runnable negativeAction, String negativeText,
            String cancelText,
            long timeout);

    /**
     * Three-answer variant with a cancel text.
     */
    public int askGeneralTwoAnswersQuestion(
            Screen source,
            String question,
            Runnable positiveAction, String positiveText,
            Runnable negativeAction, String negativeText,
            Runnable thirdAction, String thirdText,
            String cancelText,
            long timeout);

    /**
     * Three-answer variant without a cancel text.
     */
    public int askGeneralTwoAnswersQuestion(
            Screen source,
            String question,
            Runnable positiveAction, String positiveText,
            Runnable negativeAction, String negativeText,
            Runnable thirdAction, String thirdText,
            long timeout);

    /**
     * Asks a yes/no question.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param question the question to be shown.
     * @param timeout the timeout in milliseconds. Use NO_LIMIT if there is no timeout.
     * @return the answer
     */
    int askYesNoQuestion(Screen source, String question, Runnable yesAction, Runnable noAction, long timeout);
    
    /**
     * Asks a yes/no question, providing a cancel option.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param question the question to be shown.
     * @param timeout the timeout in milliseconds. Use NO_LIMIT if there is no timeout.
     * @return the answer
     */
    int askYesNoQuestion(Screen source, String question, Runnable yesAction, Runnable noAction, String cancelText, long timeout);

    /**
     * Shows a dialog with a given message and wait for user to press OK.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param message the message to be shown.
     */
    int showOkDialog(Screen source, String title, String message);

    /**
     * Variant with an action run on OK and a flag controlling whether the dialog can be cancelled.
     */
    int showOkDialog(Screen source, String title, String message, Runnable okAction, boolean cancelable);

    /**
     * Opens the item with the given local id of the given source.
     *
     * @param source the source of the item
     * @param localId the local id of the item
     * @param alternativeIds ids of alternative items
     */
    void showOpenItemScreen(SourcePlugin source, Long localId, Long[] alternativeIds);

    /**
     * Variant that also opens the item within the given label.
     */
    void showOpenItemScreen(SourcePlugin source, Long localId, Long[] alternativeIds, Label label);
    
    /**
     * 
     * Asks for a selection among some options
     * @param title the title of the dialog
     * @param cancel The cancel option. null if it does not exists.
     * @param options The array of labels to be shown
     * @param defaultIndex index of value that must be selected as default
     * @return the selected option, cancel.id if the user cancel the operation
     * for example when the back button is tapped
     */
    int promptSelection(Screen source, String title,DialogOption cancel, DialogOption[] options, int defaultIndex);
    
    /**
     * Variant without a cancel option.
     */
    int promptSelection(Screen source, String title,DialogOption[] options, int defaultIndex);

    /**
     * Asks a multichoice and waits for the user selection
     *
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param positiveText
     * @return the selected option
     */
    public int promptMultiChoiceSelection (
            Screen source,
            String title,
            String message,
            String positiveText,
            String[] items,
            boolean[] checkedItems,
            MultipleSelectionClickListener listener);

    /**
     * The returned type is platform dependent.
     */
    Object getCurrentUiScreen();

    /**
     * Shows the notification.
     * @param notification notification object to display
     */
    void showNotification(NotificationData notification);

    /**
     * Remove/hide the notification.
     * @param notificationId notification id to be removed
     */
    void hideNotification(int notificationId);

    /**
     * Show a progress dialog.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param message the message to be shown
     * @return the progress dialog id
     */
    int showProgressDialog(Screen source, String message);

    /**
     * Show a progress dialog.
     * @param source Screen which have to display dialog, or null if we do not
     *        have a reference screen (usually happens when we show a dialog
     *        when onNewIntent() is called).
     * @param message the message to be shown
     * @param onCancel action triggered when dialog is deleted
     * @return the progress dialog id
     */
    int showProgressDialog(Screen source, String message, Runnable onCancel);

    /**
     * Convenience method used to dismiss the progress dialog with the given id.
     * @param id the id of the progress dialog to be dismissed
     */
    void dismissProgressDialog(Screen source, int id);

    /**
     * Convenience method used to dismiss the selection dialog with the given id.
     * @param id the id of the selection dialog to be dismissed
     */
    void dismissSelectionDialog(Screen source, int id);

    /**
     * Flag to understand the app is running in foreground or background
     * @return true if the app is in background
     */
    boolean isAppInBackground();

    /**
     * Flag to understand the app is running in foreground.
     *
     * Take care, this method and the method isAppInBackground() are NOT opposite.
     *
     * @return true if the app is in foreground, false otherwise
     */
    boolean isInForeground();

    /**
     * Update the ux to bring the ui in background.
     */
    void toBackground();

    /**
     * Update the ux to bring the ui in foreground.
     */
    void toForeground();

    /**
     * Remove the item from the list of downloading items
     * @param syncUrl SyncItem syncUrl
     * @param localId item localId
     */
    void removeFromDownloadingList(String syncUrl, Long localId);

    /**
     * Checks whether the item is in the list of downloading items
     * @param syncUrl SyncItem syncUrl
     * @param localId item localId
     */
    boolean isItemDownloading(String syncUrl, Long localId);

    /**
     * Hide at most one crouton.
     * If there is a crouton that is being shown it will be hidden.
     *
     * If there is no crouton being shown then nothing is done and this call
     * is ignored.
     *
     * At most it will hide one crouton. Thus, if there are many croutons
     * being shown only one will be hidden, the rest will remain visible
     *
     */
    void hideLastCrouton();

    /**
     * Hide the given crouton
     *
     * @param crouton instance that was created and given to showCrouton
     */
    void hideCrouton(CroutonContent crouton);

    /**
     * Hide all croutons.
     *
     * If there is a crouton that is being shown it will be hidden.
     *
     * If there is no crouton being shown then nothing is done.
     */
    void hideAllCroutons();

    /**
     * Hide all croutons that have a given category.
     *
     * If there is a crouton that is being shown it will be hidden.
     * The category of the crouton must match the given category.
     *
     * If there is no crouton being shown then nothing is done.
     * If there is a crouton with another category then it will not be hidden.
     */
    void hideAllCroutons(CroutonContent.CroutonCategory category);

    /**
     * Shows a crouton in the screen with the given content. If any of the
     * colors is CroutonContent.DEFAULT_COLOR then the default color is used.
     *
     * @param content the content to be shown
     */
    void showCrouton(CroutonContent content);

    /**
     * Shows the last crouton that was shown but has been hidden.
     */
    void showLastCrouton();

    /**
     * Read the last error message. Once called the message is reset and next call with return null.
     * @return {@code String} the last error message reported.
     */
    String readAndResetLastMessage();

    /**
     * Clear the hash table of processed items. Used on first import completed.
     * @param controller the controller
     */
    void clearInitialImportItemsList(Controller controller);

    /**
     * Load browser at given urlString
     * @param urlString url to open
     */
    public void loadBrowser(Screen screen, String urlString);
    
    /**
     * Check if connection is available or display an error message
     * @param screen the current screen
     * @param errorMessage the error message to show if the connection is not available
     * @return true if the connection is available, false otherwise
     */
    boolean isConnectionAvailableOrDisplayMessage(Screen screen, String errorMessage);

    /**
     * Shows the screen with the given id, passing the given extra data.
     * @param screenId
     * @param extraData
     */
    public void showScreen(int screenId, Map<String, Object> extraData);
    /**
     * Variant that passes string-only extra data.
     */
    public void showScreen(int screenId, Hashtable<String,String> extraData);

    /**
     * Variant that passes a source plugin to the screen.
     */
    public void showScreen(int screenId, SourcePlugin sourcePlugin);

    /**
     * View interface for the multiple choice list
     *
     */
    public static interface MultipleSelectionClickListener {
        /**
         * This method will be invoked when an item in the dialog is clicked.
         * @param item the item clicked
         * @param index index of the item clicked
         * @param isChecked true if item checked, otherwise false
         */
        void onSelectionClick(Object item, int index, boolean isChecked);

        /**
         * Called when the positive button is clicked
         * @param item the item clicked
         */
        void onPositiveButtonClick(Object item);

        /**
         * Called when the negative button is clicked
         * @param item the item clicked
         */
        void onNegativeButtonClick(Object item);
    }

    /**
     * Shows the screen with the given id, passing the given items under the given key.
     * @param screenId the id of the screen to be shown
     * @param key a non-<code>null</code> <code>String</code>
     * @param items the items to be passed
     */
    void showScreen(int screenId, String key, Set<String> items);

}
