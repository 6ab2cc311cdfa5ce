/*
 * Maps the controller's screen ids and UI requests onto Android: a screen id becomes an activity
 * class name, resolved by reflection into an Intent that startScreen launches. The lifecycle
 * callbacks keep currentActivity, foreground and background, and those three fields decide where
 * screens, dialogs and croutons go. Every dialog gets an id from one counter and is kept in the
 * dialogs map under that id, so callers can later dismiss it by id alone. Croutons, the last
 * hidden crouton and the downloading items are each guarded by the lock of their own collection,
 * while the screen fields use the instance lock.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Android display manager: it starts the activity of each screen id, shows dialogs (as
 * AlertDialogFragments on the current screen, plain dialogs on one that is no FragmentActivity),
 * toasts, croutons and status bar notifications, and keeps track of the current screen, which
 * BasicActivity reports on resume, pause and stop.
 * It can be called from any thread: what touches the UI is posted to the main thread.
 */
public class AndroidDisplayManager implements DisplayManager {

    private static final String TAG_LOG = AndroidDisplayManager.class.getSimpleName();

    /** Extras of the screens started with an item or a source */
    public static final String PARAM_ITEM_ID = "id";
    /**
     * Put by createIntent(int, SourcePlugin) on every screen intent that is given a source,
     * whatever the screen id.
     */
    public static final String PARAM_SOURCE_PLUGIN_ID = "SOURCE_PLUGIN_ID_PARAM";
    /**
     * Holds a long[] that showOpenItemScreen builds from the Long[] it is given.
     */
    public static final String PARAM_MEDIA_SET = "MEDIA_SET_PARAM";
    /**
     * This extra and the next two are put together, and only when showOpenItemScreen gets a label.
     */
    public static final String PARAM_LABEL_ID = "LABEL_ID_PARAM";
    public static final String PARAM_LABEL_NAME = "LABEL_NAME_PARAM";
    public static final String PARAM_LABEL_GUID = "LABEL_GUID_PARAM";

    /**
     * Prefix joined to each simple class name below; a name that does not match a class in this
     * package makes getScreenClass log and return null.
     */
    private static final String ACTIVITIES = "com.gallavio.android.activities.";

    /**
     * The activity of each screen id, by class name, so that the activities that other parts of
     * the program bring in later need no change here. Open item (OPEN_ITEM_SCREEN_ID) uses the
     * class that the source plugin gives and falls back to AndroidOpenItemScreen.
     */
    private static final Map<Integer, String> SCREEN_CLASS_NAMES = new HashMap<Integer, String>();
    static {
        // The splash id also gives the activity that a tapped status bar notification opens in
        // showNotification.
        SCREEN_CLASS_NAMES.put(Controller.SPLASH_SCREEN_ID, ACTIVITIES + "AndroidHomeScreen");
        SCREEN_CLASS_NAMES.put(Controller.LOGIN_SCREEN_ID, ACTIVITIES + "AndroidLoginScreen");
        SCREEN_CLASS_NAMES.put(Controller.SIGNUP_SCREEN_ID, ACTIVITIES + "AndroidSignupScreen");
        SCREEN_CLASS_NAMES.put(Controller.EMAIL_REQUEST_SCREEN_ID, ACTIVITIES + "AndroidEmailRequestScreen");
        SCREEN_CLASS_NAMES.put(Controller.HOME_SCREEN_ID, ACTIVITIES + "AndroidMainScreen");
        SCREEN_CLASS_NAMES.put(Controller.SETTINGS_SCREEN_ID, ACTIVITIES + "AndroidSyncSettingsScreen");
        SCREEN_CLASS_NAMES.put(Controller.ABOUT_SCREEN_ID, ACTIVITIES + "AndroidAboutScreen");
        SCREEN_CLASS_NAMES.put(Controller.OPEN_ITEM_SCREEN_ID, ACTIVITIES + "AndroidOpenItemScreen");
        SCREEN_CLASS_NAMES.put(Controller.SEND_ITEM_SCREEN_ID, ACTIVITIES + "AndroidSendItemScreen");
        SCREEN_CLASS_NAMES.put(Controller.NOTIFICATION_SCREEN_ID, ACTIVITIES + "AndroidNotificationScreen");
        SCREEN_CLASS_NAMES.put(Controller.SELECTIVE_UPLOAD_SCREEN_ID, ACTIVITIES + "AndroidSelectiveUploadScreen");
        SCREEN_CLASS_NAMES.put(Controller.SERVICE_AUTHENTICATOR_SCREEN_ID, ACTIVITIES + "AndroidServiceAuthenticatorScreen");
        SCREEN_CLASS_NAMES.put(Controller.INTRO_SCREEN_ID, ACTIVITIES + "AndroidIntroScreen");
        SCREEN_CLASS_NAMES.put(Controller.WELCOME_SCREEN_ID, ACTIVITIES + "AndroidWelcomeScreen");
        SCREEN_CLASS_NAMES.put(Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID, ACTIVITIES + "AndroidExitFromOldClientScreen");
        SCREEN_CLASS_NAMES.put(Controller.ACCOUNT_SETTINGS_SCREEN_ID, ACTIVITIES + "AndroidAccountSettingsScreen");
        SCREEN_CLASS_NAMES.put(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, ACTIVITIES + "AndroidChooseSubscriptionScreen");
        SCREEN_CLASS_NAMES.put(Controller.SETUP_SCREEN_ID, ACTIVITIES + "AndroidSetupScreen");
        SCREEN_CLASS_NAMES.put(Controller.LABEL_PICKER_SCREEN_ID, ACTIVITIES + "AndroidLabelPickerScreen");
        SCREEN_CLASS_NAMES.put(Controller.SAVE_TO_SCREEN_ID, ACTIVITIES + "AndroidSaveToScreen");
        SCREEN_CLASS_NAMES.put(Controller.RECEIVE_SHARE_SCREEN_ID, ACTIVITIES + "AndroidReceiveShareScreen");
        SCREEN_CLASS_NAMES.put(Controller.OAUTH2_SCREEN_ID, ACTIVITIES + "AndroidOAuth2Screen");
        SCREEN_CLASS_NAMES.put(Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID, ACTIVITIES + "TrackPlaybackQuestion");
        SCREEN_CLASS_NAMES.put(Controller.TERMS_OF_SERVICE_SCREEN_ID, ACTIVITIES + "AndroidTermsOfServiceScreen");
        SCREEN_CLASS_NAMES.put(Controller.DEBUG_TOOL_ID, ACTIVITIES + "AndroidDebugToolScreen");
        SCREEN_CLASS_NAMES.put(Controller.WEB_VIEW_SCREEN_ID, ACTIVITIES + "AndroidWebViewScreen");
    }

    /**
     * Id of the notification channel that showNotification creates on first use on Android 8 and
     * later.
     */
    private static final String NOTIFICATION_CHANNEL = "gallavio";

    /** How long a crouton that is not permanent stays, in milliseconds */
    private static final long CROUTON_DURATION = 3000;

    /**
     * The application context, not the given one, so that the manager holds no single screen; it
     * builds intents, reads strings, shows toasts and gets system services.
     */
    private final Context appContext;
    /**
     * Runnables posted here run on the UI thread in posting order, so a dismiss posted after a
     * show always runs after it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The last screen resumed, and whether it is still resumed or already stopped */
    private Activity currentActivity;
    /**
     * Set on resume and cleared on pause of the current screen.
     */
    private boolean foreground = false;
    /**
     * Starts true because no screen has been resumed yet; it becomes true again only when the
     * current screen stops after its own pause.
     */
    private boolean background = true;

    /**
     * Guarded by the instance lock in nextDialogId, not by the dialogs lock.
     */
    private int lastDialogId = 0;
    /** The open dialogs by id: DialogFragments, or Dialogs (multiple choice, screens without fragments) */
    private final Map<Integer, Object> dialogs = new HashMap<Integer, Object>();

    /** The croutons being shown, oldest first, and the last one hidden */
    private final List<CroutonContent> croutons = new ArrayList<CroutonContent>();
    /**
     * Guarded by the croutons lock; showLastCrouton shows it again and clears it.
     */
    private CroutonContent lastHiddenCrouton;

    /**
     * Keys of the form uri + "/" + id, guarded by the set's own lock; a null id gives the key
     * "uri/null".
     */
    private final Set<String> downloadingItems = new HashSet<String>();

    /**
     * Set by showMessage and read once by readAndResetLastMessage.
     */
    private String lastMessage;

    public AndroidDisplayManager(Context context) {
        // Falls back to the given context when it has no application context.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // --------------------------------------------------------------- Current screen

    /** Called by BasicActivity when the screen is resumed */
    synchronized void screenResumed(Activity activity) {
        // The new screen replaces the old one at once; the pause and stop checks compare against
        // it, so late callbacks from an older screen change nothing.
        currentActivity = activity;
        foreground = true;
        background = false;
        // The host gets a copy, so later changes to the list reach it only through updateCroutons.
        if (activity instanceof CroutonBar.Host) {
            ((CroutonBar.Host) activity).showCroutons(new ArrayList<CroutonContent>(croutons));
        }
    }

    /** Called by BasicActivity when the screen is paused */
    synchronized void screenPaused(Activity activity) {
        // When screen A starts B, A pauses first (foreground false) and then B resumes (true
        // again), so the pause of a screen that is no longer current is ignored.
        if (activity == currentActivity) {
            foreground = false;
        }
    }

    /** Called by BasicActivity when the screen is stopped */
    synchronized void screenStopped(Activity activity) {
        // A's stop comes after B's resume, when B is current, so it leaves background false; only
        // the current screen stopping after its pause marks the app as in the background.
        if (activity == currentActivity && !foreground) {
            background = true;
        }
    }

    /**
     * Null until the first resume; it is not cleared on stop, so it can be a screen that is
     * already stopped.
     */
    public synchronized Object getCurrentUiScreen() {
        return currentActivity;
    }

    public synchronized boolean isInForeground() {
        return foreground;
    }

    public synchronized boolean isAppInBackground() {
        return background;
    }

    /**
     * Read under the lock, then used on the UI thread; moveTaskToBack(true) moves the whole task,
     * even when this activity is not its root.
     */
    public void toBackground() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    activity.moveTaskToBack(true);
                }
            });
        }
    }

    /**
     * Does nothing while a screen is in the foreground or before any screen has been resumed.
     */
    public void toForeground() {
        Activity activity = getCurrentActivity();
        if (activity != null && !isInForeground()) {
            // Restarts the class of the last resumed screen; REORDER_TO_FRONT brings an existing
            // instance in the task to the front instead of adding one.
            Intent intent = new Intent(appContext, activity.getClass());
            // NEW_TASK is needed because the start goes through the application context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appContext.startActivity(intent);
        }
    }

    /**
     * Synchronized so callers on other threads see the screen that the lifecycle callbacks last
     * set.
     */
    private synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    // --------------------------------------------------------------- Screens

    /**
     * @return the activity class of the screen with the given id, or null if the program has none
     */
    public Class<?> getScreenClass(int screenId) {
        // An id with no entry gives null, which turns into a null intent that startScreen ignores.
        String name = SCREEN_CLASS_NAMES.get(screenId);
        if (name == null) {
            return null;
        }
        try {
            // Resolved on every call.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Log.error(TAG_LOG, "No activity " + name + " for screen " + screenId);
            return null;
        }
    }

    public void showScreen(int screenId) {
        // A null intent from an unmapped id goes through to startScreen, which ignores it.
        startScreen(createIntent(screenId), null);
    }

    public void showScreen(int id, boolean clearHistory) {
        Intent intent = createIntent(id);
        if (intent != null && clearHistory) {
            // CLEAR_TASK with NEW_TASK removes the task's other activities, so the new screen is
            // the only one; NEW_TASK also makes startScreen start it from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startScreen(intent, null);
    }

    /**
     * Shows the screen with the given extras (e.g. settings with the "layout" to show).
     */
    public void showScreen(int screenId, Bundle extras) {
        Intent intent = createIntent(screenId);
        if (intent != null && extras != null) {
            intent.putExtras(extras);
        }
        startScreen(intent, null);
    }

    public void showScreen(int screenId, Map<String, Object> extraData) {
        startScreen(putExtras(createIntent(screenId), extraData), null);
    }

    public void showScreen(int screenId, Hashtable<String, String> extraData) {
        Intent intent = createIntent(screenId);
        if (intent != null && extraData != null) {
            // Each value goes in as a String extra under its own key.
            for (Map.Entry<String, String> entry : extraData.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        startScreen(intent, null);
    }

    public void showScreen(int screenId, SourcePlugin sourcePlugin) {
        startScreen(createIntent(screenId, sourcePlugin), null);
    }

    /**
     * The key goes in the Intent action (e.g. the subscription screen's "updatePlan" or
     * "paymentRequired"), and the items, if any, in a string list extra named by the key.
     */
    public void showScreen(int screenId, String key, Set<String> items) {
        Intent intent = createIntent(screenId);
        if (intent != null) {
            // The action is set even when the items are null, so the screen can still tell which
            // request it got.
            intent.setAction(key);
            if (items != null) {
                // The set is copied into a list in the set's iteration order, which may differ
                // from the order the items were added.
                intent.putStringArrayListExtra(key, new ArrayList<String>(items));
            }
        }
        startScreen(intent, null);
    }

    public void showScreenFromParent(int id, Screen parent, Map<String, Object> extraData) {
        startScreen(putExtras(createIntent(id), extraData), parent);
    }

    public void showScreenFromParent(Screen screen, Screen parent, Map<String, Object> extraData) {
        // Uses only the screen's id, so the activity comes from the mapping like any other screen.
        showScreenFromParent(screen.getScreenId(), parent, extraData);
    }

    public void showScreenFromParent(int screenId, SourcePlugin sourcePlugin, Screen parent) {
        startScreen(createIntent(screenId, sourcePlugin), parent);
    }

    public void showOpenItemScreen(SourcePlugin source, Long localId, Long[] alternativeIds) {
        showOpenItemScreen(source, localId, alternativeIds, null);
    }

    public void showOpenItemScreen(SourcePlugin source, Long localId, Long[] alternativeIds, Label label) {
        // Goes through the source-aware createIntent, so a source with its own open item activity
        // uses that activity.
        Intent intent = createIntent(Controller.OPEN_ITEM_SCREEN_ID, source);
        if (intent != null) {
            intent.putExtra(PARAM_ITEM_ID, localId);
            if (alternativeIds != null) {
                long[] ids = new long[alternativeIds.length];
                for (int i = 0; i < ids.length; i++) {
                    // Each element is unboxed, so every alternative id must be non-null or a
                    // NullPointerException is thrown before the screen starts.
                    ids[i] = alternativeIds[i];
                }
                intent.putExtra(PARAM_MEDIA_SET, ids);
            }
            if (label != null) {
                intent.putExtra(PARAM_LABEL_ID, label.getId());
                intent.putExtra(PARAM_LABEL_NAME, label.getName());
                intent.putExtra(PARAM_LABEL_GUID, label.getGuid());
            }
        }
        startScreen(intent, null);
    }

    public void hideScreen(Screen screen) {
        // A screen whose UI object is not an Activity, or a null screen, is left as it is.
        if (screen != null && screen.getUiScreen() instanceof Activity) {
            final Activity activity = (Activity) screen.getUiScreen();
            mainHandler.post(new Runnable() {
                public void run() {
                    // finish is posted to the UI thread, so the screen closes only after the work
                    // already queued there.
                    activity.finish();
                }
            });
        }
    }

    public void loadBrowser(Screen screen, String urlString) {
        // ACTION_VIEW lets the system pick an app for the URL; with a screen backed by an Activity
        // it starts for a result, and with no app that can handle the URL Android throws
        // ActivityNotFoundException.
        startScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)), screen);
    }

    private Intent createIntent(int screenId) {
        Class<?> screenClass = getScreenClass(screenId);
        // A null class gives a null intent instead of an exception.
        return screenClass == null ? null : new Intent(appContext, screenClass);
    }

    /**
     * The intent of a screen about a source: open item uses the source's own activity.
     */
    private Intent createIntent(int screenId, SourcePlugin sourcePlugin) {
        Intent intent = null;
        // The source's own open item class takes the place of the mapped AndroidOpenItemScreen,
        // which stays as the fallback when the source or its controller is null.
        if (screenId == Controller.OPEN_ITEM_SCREEN_ID && sourcePlugin != null && sourcePlugin.getOpenItemScreenController() != null) {
            intent = new Intent(appContext, sourcePlugin.getOpenItemScreenController().getOpenItemScreenClass());
        } else {
            intent = createIntent(screenId);
        }
        if (intent != null && sourcePlugin != null) {
            // A null source plugin adds no extra, and an unmapped id gives null with nothing
            // added.
            intent.putExtra(PARAM_SOURCE_PLUGIN_ID, sourcePlugin.getId());
        }
        return intent;
    }

    private Intent putExtras(Intent intent, Map<String, Object> extraData) {
        if (intent != null && extraData != null) {
            for (Map.Entry<String, Object> entry : extraData.entrySet()) {
                Object value = entry.getValue();
                // The order of the checks matters: Boolean, Integer, Long and String are all
                // Serializable, so they must be tested before the Serializable branch.
                if (value instanceof Boolean) {
                    intent.putExtra(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(entry.getKey(), (Long) value);
                } else if (value instanceof String) {
                    intent.putExtra(entry.getKey(), (String) value);
                } else if (value instanceof Serializable) {
                    intent.putExtra(entry.getKey(), (Serializable) value);
                } else if (value != null) {
                    // Any other non-null value goes in as its toString text; entries with a null
                    // value are skipped.
                    intent.putExtra(entry.getKey(), value.toString());
                }
            }
        }
        return intent;
    }

    /**
     * Starts the activity from the parent screen (for a result, with the screen id as request
     * code), else from the current screen while it is in the foreground, else as a new task.
     */
    private void startScreen(Intent intent, Screen parent) {
        // An unmapped screen id ends here, so every showScreen variant silently does nothing for
        // it.
        if (intent == null) {
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting " + intent);
        }
        // The request code is the parent's screen id, so the result comes back in the parent's
        // onActivityResult with that code.
        if (parent != null && parent.getUiScreen() instanceof Activity) {
            ((Activity) parent.getUiScreen()).startActivityForResult(intent, parent.getScreenId());
            return;
        }
        // A screen that is paused or stopped, or no screen at all, is not used as the starting
        // point.
        Activity activity = isInForeground() ? getCurrentActivity() : null;
        // An intent already carrying NEW_TASK, such as one from showScreen with clearHistory,
        // always goes through the application context.
        if (activity != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            activity.startActivity(intent);
        } else {
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    // --------------------------------------------------------------- Messages

    public void showMessage(Screen currentScreen, String message) {
        // The screen is not used: the toast always goes through the application context.
        showMessage((Activity) null, message);
    }

    /**
     * Shows the message as a toast.
     */
    public void showMessage(Activity activity, final String message) {
        // Stored before the toast is posted, so readAndResetLastMessage returns it even before the
        // toast appears.
        lastMessage = message;
        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the message once; later calls return null until showMessage runs again.
     */
    public String readAndResetLastMessage() {
        String message = lastMessage;
        lastMessage = null;
        return message;
    }

    public boolean isConnectionAvailableOrDisplayMessage(Screen screen, String errorMessage) {
        // The network is checked on each call; when it is down the message is shown as a toast and
        // false is returned.
        if (PlatformFactory.createNetworkStatus().isConnected()) {
            return true;
        }
        showMessage(screen, errorMessage);
        return false;
    }

    // --------------------------------------------------------------- Dialogs

    public int askGeneralTwoAnswersQuestion(Screen source, String question,
            Runnable positiveAction, String positiveText, Runnable negativeAction, String negativeText,
            long timeout) {
        // Not cancelable, so back and outside touches leave the dialog open; a timeout above zero
        // closes it.
        return showQuestion(source, question, positiveAction, positiveText, negativeAction, negativeText,
                null, null, false, timeout);
    }

    /**
     * The cancel text is a third button that only closes the dialog.
     */
    public int askGeneralTwoAnswersQuestion(Screen source, String question,
            Runnable positiveAction, String positiveText, Runnable negativeAction, String negativeText,
            String cancelText, long timeout) {
        // The cancel text becomes a third button with a null action, so pressing it only closes
        // the dialog.
        return showQuestion(source, question, positiveAction, positiveText, negativeAction, negativeText,
                null, cancelText, false, timeout);
    }

    /**
     * Three answers; back works as cancel and runs no action.
     */
    public int askGeneralTwoAnswersQuestion(Screen source, String question,
            Runnable positiveAction, String positiveText, Runnable negativeAction, String negativeText,
            Runnable thirdAction, String thirdText, String cancelText, long timeout) {
        // The third text labels the neutral button, which runs the third action.
        return showQuestion(source, question, positiveAction, positiveText, negativeAction, negativeText,
                thirdAction, thirdText, true, timeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen source, String question,
            Runnable positiveAction, String positiveText, Runnable negativeAction, String negativeText,
            Runnable thirdAction, String thirdText, long timeout) {
        // Same three buttons as above, but not cancelable.
        return showQuestion(source, question, positiveAction, positiveText, negativeAction, negativeText,
                thirdAction, thirdText, false, timeout);
    }

    public int askYesNoQuestion(Screen source, String question, Runnable yesAction, Runnable noAction,
            long timeout) {
        // A null cancel text leaves out the third button, so only yes and no are shown.
        return askYesNoQuestion(source, question, yesAction, noAction, null, timeout);
    }

    public int askYesNoQuestion(Screen source, String question, Runnable yesAction, Runnable noAction,
            String cancelText, long timeout) {
        // The button texts come from the platform's yes and no strings, in the device's language.
        return showQuestion(source, question, yesAction, appContext.getString(android.R.string.yes),
                noAction, appContext.getString(android.R.string.no), null, cancelText, false, timeout);
    }

    /**
     * A question with up to three buttons (the third is left out when its text is null).
     */
    private int showQuestion(Screen source, String question, Runnable positiveAction, String positiveText,
            Runnable negativeAction, String negativeText, Runnable thirdAction, String thirdText,
            boolean cancelable, long timeout) {
        // No title; listener turns a null action into a null listener, so that button closes the
        // dialog and runs nothing.
        DialogFragment dialog = AlertDialogFragment.Factory.createYesNoNeutralDialog(null, question,
                positiveText, listener(positiveAction), negativeText, listener(negativeAction),
                thirdText, listener(thirdAction), null);
        // Cancelable decides whether back and outside touches close the dialog without any
        // button's action.
        dialog.setCancelable(cancelable);
        return showDialog(source, dialog, timeout);
    }

    /**
     * A question with a title, three answers and an action for cancel (back). It is shown at once,
     * so it must be called on the UI thread; a fragment transaction that is not allowed any more
     * throws IllegalStateException.
     */
    public int askYesNoNeutralQuestion(FragmentActivity activity, String title, String message,
            Runnable positiveAction, String positiveText, Runnable negativeAction, String negativeText,
            Runnable neutralAction, String neutralText, final Runnable onCancel) {
        // Unlike showDialog, this always uses the fragment manager of the given activity and posts
        // nothing to the handler.
        DialogFragment dialog = AlertDialogFragment.Factory.createYesNoNeutralDialog(title, message,
                positiveText, listener(positiveAction), negativeText, listener(negativeAction),
                neutralText, listener(neutralAction), new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });
        dialog.setCancelable(true);
        // The id is registered only after show returns, so a show that throws leaves nothing in
        // the map.
        int id = nextDialogId();
        dialog.show(activity.getSupportFragmentManager(), "dialog" + id);
        synchronized (dialogs) {
            dialogs.put(id, dialog);
        }
        return id;
    }

    /**
     * Shows a message with an OK button. The callers pass the message and the button text.
     */
    public int showOkDialog(Screen source, String message, String okText) {
        return showOkDialog(source, message, okText, null, true);
    }

    public int showOkDialog(Screen source, String message, String okText, Runnable okAction, boolean cancelable) {
        DialogFragment dialog = AlertDialogFragment.Factory.createYesNoNeutralDialog(null, message,
                okText, listener(okAction), null, null, null, null, null);
        dialog.setCancelable(cancelable);
        return showDialog(source, dialog, 0);
    }

    public int promptSelection(Screen source, String title, DialogOption[] options, int defaultIndex) {
        return promptSelection(source, title, null, options, defaultIndex);
    }

    /**
     * Shows the title and one button per option. Picking an option runs it (which dismisses the
     * dialog unless the option says otherwise); with a cancel option, back runs that option.
     */
    public int promptSelection(Screen source, final String title, final DialogOption cancel,
            final DialogOption[] options, final int defaultIndex) {
        // The id is taken before the dialog exists so that every option already knows its dialog
        // when its button is pressed.
        final int id = nextDialogId();
        for (DialogOption option : options) {
            option.setDialogId(id);
        }
        if (cancel != null) {
            cancel.setDialogId(id);
        }
        // Without a FragmentActivity (a plain dialog) the views go on the screen of the selection
        final Activity screen = getActivity(source);
        AlertDialogFragment.RawDialogViewsFactory views = new AlertDialogFragment.RawDialogViewsFactory() {
            public View createTitleView(FragmentActivity fragmentActivity) {
                // plainDialog calls the factory with null, and then the selection's own screen
                // supplies the views' context.
                Activity activity = fragmentActivity != null ? fragmentActivity : screen;
                TextView titleView = new TextView(activity);
                // 16 dp in pixels: at a density of 2.0 the padding is 32 px on every side.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                titleView.setPadding(padding, padding, padding, padding);
                titleView.setText(title);
                return titleView;
            }

            public View createBodyView(FragmentActivity fragmentActivity) {
                Activity activity = fragmentActivity != null ? fragmentActivity : screen;
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < options.length; i++) {
                    final DialogOption option = options[i];
                    Button button = new Button(activity);
                    button.setText(option.getDescription());
                    // A disabled option still shows its button, but the button cannot be pressed.
                    button.setEnabled(option.isEnabled());
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            option.run();
                        }
                    });
                    body.addView(button);
                    // A default index outside 0 to options.length - 1 gives no button the focus.
                    if (i == defaultIndex) {
                        button.requestFocus();
                    }
                }
                return body;
            }

            public View createBodyView(FragmentActivity activity, EditText edittext) {
                // The EditText is not used; the body is the same list of buttons.
                return createBodyView(activity);
            }
        };
        // With no cancel option there is no cancel listener.
        DialogInterface.OnCancelListener onCancel = cancel == null ? null : new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel.run();
            }
        };
        DialogFragment dialog = AlertDialogFragment.Factory.createRawDialog(views, onCancel);
        // Back closes the dialog only when there is a cancel option to run.
        dialog.setCancelable(cancel != null);
        // Passes the id given to the options, so the map key and the options' ids are the same.
        return showDialog(source, dialog, id, 0);
    }

    /**
     * Shows the title, the items with check boxes and two buttons. The callers pass the title,
     * the positive and the negative button texts.
     */
    public int promptMultiChoiceSelection(Screen source, final String title, final String positiveText,
            final String negativeText, final String[] items, final boolean[] checkedItems,
            final MultipleSelectionClickListener listener) {
        // The id is returned even when nothing is shown; a later dismiss of it finds nothing in
        // the map and does nothing.
        final int id = nextDialogId();
        final Activity activity = getActivity(source);
        if (activity == null) {
            Log.error(TAG_LOG, "No screen to show the selection on");
            return id;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                // Always a plain AlertDialog on the UI thread, even when the screen is a
                // FragmentActivity.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                listener.onSelectionClick(dialog, which, isChecked);
                            }
                        })
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onPositiveButtonClick(dialog);
                            }
                        })
                        .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onNegativeButtonClick(dialog);
                            }
                        })
                        .create();
                // Registered on the UI thread before show; a dismissDialog called after this
                // method returns is posted after this runnable, so it finds the dialog.
                synchronized (dialogs) {
                    dialogs.put(id, dialog);
                }
                dialog.show();
            }
        });
        return id;
    }

    public int showProgressDialog(Screen source, String message) {
        return showProgressDialog(source, message, null);
    }

    public int showProgressDialog(Screen source, String message, final Runnable onCancel) {
        DialogInterface.OnCancelListener onCancelListener = onCancel == null ? null
                : new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        onCancel.run();
                    }
                };
        // An indeterminate progress; the message is its only text.
        DialogFragment dialog = AlertDialogFragment.Factory.createProgressDialog(null, message, true, onCancelListener);
        // Back cancels the progress only when there is an action to run for it.
        dialog.setCancelable(onCancel != null);
        return showDialog(source, dialog, 0);
    }

    public void dismissProgressDialog(Screen source, int id) {
        // The screen is not needed: the dialog is found by id alone.
        dismissDialog(id);
    }

    public void dismissSelectionDialog(Screen source, int id) {
        dismissDialog(id);
    }

    private int showDialog(Screen source, DialogFragment dialog, long timeout) {
        // Each call gets a new id, starting from 1.
        return showDialog(source, dialog, nextDialogId(), timeout);
    }

    /**
     * Shows the dialog on the source screen (or the current one) on the UI thread. A timeout
     * greater than zero dismisses it after that many milliseconds.
     */
    private int showDialog(Screen source, final DialogFragment dialog, final int id, long timeout) {
        final Activity activity = getActivity(source);
        if (activity == null) {
            Log.error(TAG_LOG, "No screen to show the dialog on");
            // The id is returned but never registered, so dismissing it does nothing.
            return id;
        }
        // Registered before posting, so a dismissDialog made right after this method returns finds
        // the entry when its runnable runs.
        synchronized (dialogs) {
            dialogs.put(id, dialog);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (activity instanceof FragmentActivity) {
                        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog" + id);
                    } else {
                        // The login, sign-up and OAuth2 screens have no fragments: a plain dialog
                        Dialog plain = plainDialog(activity, (AlertDialogFragment) dialog);
                        synchronized (dialogs) {
                            // Replaces the fragment in the map with the dialog actually shown, so
                            // dismissDialog closes that one.
                            dialogs.put(id, plain);
                        }
                        plain.show();
                    }
                } catch (IllegalStateException e) {
                    Log.error(TAG_LOG, "Cannot show dialog", e);
                    synchronized (dialogs) {
                        dialogs.remove(id);
                    }
                }
            }
        });
        // A timeout of zero or less leaves the dialog open until it is dismissed by id or by the
        // user.
        if (timeout > 0) {
            // With a timeout of 5000 the dismiss runs 5 seconds after the post; if the dialog was
            // already dismissed, the map gives null and nothing happens.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    dismissDialog(id);
                }
            }, timeout);
        }
        return id;
    }

    /**
     * The dialog that the fragment would show, as a plain one on the given activity: a progress,
     * or an alert with the fragment's title, message, buttons and (for a selection) views.
     */
    private static Dialog plainDialog(Activity activity, AlertDialogFragment fragment) {
        // The arguments are read by key; a key that is absent gives a null string.
        Bundle args = fragment.getArguments();
        Dialog dialog;
        // An argument named indeterminateProgress marks the fragment as a progress dialog rather
        // than an alert.
        if (args.containsKey("indeterminateProgress")) {
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(args.getString("message"));
            progress.setIndeterminate(true);
            dialog = progress;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("positiveLabel"), fragment.positiveClickListener)
                    .setNegativeButton(args.getString("negativeLabel"), fragment.negativeClickListener)
                    .setNeutralButton(args.getString("neutralLabel"), fragment.neutralClickListener);
            // Only promptSelection sets views on the fragment; a plain alert has only title,
            // message and buttons.
            if (fragment.viewsFactory != null) {
                // promptSelection's views go on the screen they were made for
                builder.setCustomTitle(fragment.viewsFactory.createTitleView(null))
                        .setView(fragment.viewsFactory.createBodyView(null));
            }
            dialog = builder.create();
        }
        // The fragment's cancelable flag and cancel listener are copied, so back behaves the same
        // on a plain dialog.
        dialog.setCancelable(fragment.isCancelable());
        dialog.setOnCancelListener(fragment.onCancelListener);
        return dialog;
    }

    /**
     * Posted so that it runs after any show posted earlier; the entry is removed inside the
     * runnable, so a second dismiss of the same id finds nothing.
     */
    private void dismissDialog(final int id) {
        mainHandler.post(new Runnable() {
            public void run() {
                Object dialog;
                synchronized (dialogs) {
                    dialog = dialogs.remove(id);
                }
                if (dialog instanceof DialogFragment) {
                    // A fragment that is not attached has no FragmentManager, and calling dismiss
                    // on it is skipped.
                    if (((DialogFragment) dialog).getFragmentManager() != null) {
                        ((DialogFragment) dialog).dismiss();
                    }
                } else if (dialog instanceof Dialog) {
                    ((Dialog) dialog).dismiss();
                }
            }
        });
    }

    /**
     * Pre-increment gives 1, 2, 3 and so on; the lock keeps two threads from getting the same id.
     */
    private synchronized int nextDialogId() {
        return ++lastDialogId;
    }

    /**
     * The source screen's activity if it has one, else the current screen, which may be null.
     */
    private Activity getActivity(Screen source) {
        if (source != null && source.getUiScreen() instanceof Activity) {
            return (Activity) source.getUiScreen();
        }
        return getCurrentActivity();
    }

    /**
     * A null action gives a null listener, which the dialog code treats as a button that only
     * closes.
     */
    private static DialogInterface.OnClickListener listener(final Runnable action) {
        return action == null ? null : new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        };
    }

    // --------------------------------------------------------------- Croutons

    /**
     * Shows the crouton on the current screen, if it shows croutons, and on each screen resumed
     * while it lasts. One that is not permanent goes away after a few seconds.
     */
    public void showCrouton(final CroutonContent content) {
        synchronized (croutons) {
            // Added at the end, so the list keeps croutons oldest first and hideLastCrouton takes
            // the newest.
            croutons.add(content);
        }
        updateCroutons();
        // A crouton that is not permanent is hidden 3000 ms later, unless it was hidden before
        // then.
        if (!content.isPermanent()) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    hideCrouton(content);
                }
            }, CROUTON_DURATION);
        }
    }

    public void hideCrouton(CroutonContent crouton) {
        synchronized (croutons) {
            // remove uses equals; a crouton that was already gone returns false and leaves
            // lastHiddenCrouton unchanged.
            if (croutons.remove(crouton)) {
                lastHiddenCrouton = crouton;
            }
        }
        // The screen is refreshed even when nothing was removed.
        updateCroutons();
    }

    public void hideLastCrouton() {
        CroutonContent last = null;
        synchronized (croutons) {
            if (!croutons.isEmpty()) {
                // The last element is the crouton added most recently.
                last = croutons.get(croutons.size() - 1);
            }
        }
        if (last != null) {
            hideCrouton(last);
        }
    }

    public void hideAllCroutons() {
        hideAllCroutons(null);
    }

    public void hideAllCroutons(CroutonContent.CroutonCategory category) {
        synchronized (croutons) {
            Iterator<CroutonContent> it = croutons.iterator();
            while (it.hasNext()) {
                CroutonContent content = it.next();
                // A null category matches every crouton; the last match in list order becomes
                // lastHiddenCrouton.
                if (category == null || content.getCategory() == category) {
                    lastHiddenCrouton = content;
                    it.remove();
                }
            }
        }
        updateCroutons();
    }

    /**
     * Called by a sign-in screen that finishes: its error croutons (the warning of a forced
     * logout) go with it, and showLastCrouton does not bring them back.
     */
    void signInScreenFinished() {
        CroutonContent last;
        synchronized (croutons) {
            // Saved before hiding, because hideAllCroutons records the last error crouton it
            // removes as the last hidden one.
            last = lastHiddenCrouton;
        }
        hideAllCroutons(CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        synchronized (croutons) {
            // Restored so that showLastCrouton brings back what was hidden before, not the error
            // croutons of this screen.
            lastHiddenCrouton = last;
        }
    }

    public void showLastCrouton() {
        CroutonContent last;
        synchronized (croutons) {
            last = lastHiddenCrouton;
            // Cleared before showing again; a crouton that is not permanent is hidden again after
            // 3000 ms and becomes the last hidden one once more.
            lastHiddenCrouton = null;
        }
        if (last != null) {
            showCrouton(last);
        }
    }

    private void updateCroutons() {
        // Only the current screen is refreshed; a screen resumed later gets the list in
        // screenResumed.
        final Activity activity = getCurrentActivity();
        if (activity instanceof CroutonBar.Host) {
            final List<CroutonContent> shown;
            synchronized (croutons) {
                // The copy is taken under the lock so the UI thread works on a list that later
                // changes cannot touch.
                shown = new ArrayList<CroutonContent>(croutons);
            }
            mainHandler.post(new Runnable() {
                public void run() {
                    ((CroutonBar.Host) activity).showCroutons(shown);
                }
            });
        }
    }

    // --------------------------------------------------------------- Notifications

    /**
     * Shows the notification in the status bar; tapping it opens the application. A notification
     * that is not persistent goes away when tapped.
     */
    public void showNotification(NotificationData notification) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26; older versions build without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created once and found on every later call.
            if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                        appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(appContext, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(appContext);
        }
        // Tapping opens the splash screen's activity in a new task.
        Intent intent = new Intent(appContext, getScreenClass(Controller.SPLASH_SCREEN_ID));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code, so each notification gets its own
        // PendingIntent; UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notification.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_logo_notify)
                .setTicker(notification.getTicker())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setPriority(notification.getPriority() > 0 ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setAutoCancel(!notification.isPersistent())
                .setContentIntent(contentIntent);
        // Showing a notification with an id already in use replaces the old one in the status bar.
        nm.notify(notification.getId(), builder.build());
    }

    public void hideNotification(int notificationId) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that showNotification passed to notify.
        nm.cancel(notificationId);
    }

    /**
     * Nothing to do: NotificationController decides which notifications are shown.
     */
    public void enableNotifications() {
    }

    /**
     * Removes the notifications being shown, which no longer apply.
     */
    public void disableNotifications() {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this application has posted, whatever its id.
        nm.cancelAll();
    }

    // --------------------------------------------------------------- Downloads

    /**
     * Adds the item to the items being downloaded.
     */
    public void addToDownloadingList(String syncSourceUri, Long itemId) {
        synchronized (downloadingItems) {
            // A set, so adding the same uri and id twice keeps one entry.
            downloadingItems.add(syncSourceUri + "/" + itemId);
        }
    }

    public void removeFromDownloadingList(String syncUrl, Long localId) {
        synchronized (downloadingItems) {
            // Must build the same key as addToDownloadingList; removing a key that is absent does
            // nothing.
            downloadingItems.remove(syncUrl + "/" + localId);
        }
    }

    public boolean isItemDownloading(String syncUrl, Long localId) {
        synchronized (downloadingItems) {
            // True only between an add and a remove with the same uri and id.
            return downloadingItems.contains(syncUrl + "/" + localId);
        }
    }

    /**
     * Forgets the items that the setup chose for the initial import of each media source.
     */
    public void clearInitialImportItemsList(Controller controller) {
        // Goes through every registered source and clears the list only for media sources; the
        // others have none.
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                ((MediaSourcePlugin) source).getInitialImportItems().clear();
            }
        }
    }
}
