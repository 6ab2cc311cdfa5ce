/*
 * Exercises AndroidDisplayManager under Robolectric against real activities. It covers permanent
 * croutons that follow the screens able to show them and are hidden by category, a selection
 * dialog that runs only the chosen option and then closes, and a progress dialog dismissed before
 * the main looper runs. setUp clears the AppInitializer singleton by reflection so each test gets
 * a fresh display manager. Each test idles the main looper before checking, so work posted to the
 * UI thread has run.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.ui.CroutonContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The display manager's croutons and selection dialogs on the application's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDisplayManagerTest {

    private AndroidDisplayManager dm;

    @Before
    public void setUp() throws Exception {
        // Resets the static instance so that state from an earlier test cannot carry into this
        // test's display manager.
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dm = AppInitializer.i(RuntimeEnvironment.getApplication()).getDisplayManager();
    }

    @Test
    public void croutonsShowOnTheScreensThatShowThemUntilHidden() {
        ActivityController<AndroidAboutScreen> about = Robolectric.buildActivity(AndroidAboutScreen.class).setup();
        CroutonContent offline = new CroutonContent("offline", CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        // Permanent, so the crouton does not time out while the test switches screens.
        offline.setPermanent(true);
        dm.showCrouton(offline);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(about.get(), "offline"));

        // The memory screen shows no croutons; back on the about screen the crouton is still there
        about.pause();
        ActivityController<AndroidMemoryScreen> memory = Robolectric.buildActivity(AndroidMemoryScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(memory.get(), "offline"));
        memory.pause();
        about.resume();
        assertNotNull(find(about.get(), "offline"));

        // Hiding another category leaves the connectivity crouton in place; only its own category
        // removes it.
        dm.hideAllCroutons(CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(about.get(), "offline"));
        dm.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(about.get(), "offline"));
    }

    @Test
    public void aChosenOptionRunsAndClosesTheSelection() {
        final AndroidAboutScreen about = Robolectric.buildActivity(AndroidAboutScreen.class).setup().get();
        // One flag per option, set only by that option's onClick.
        final boolean[] run = new boolean[2];
        DialogOption[] options = new DialogOption[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            options[i] = new DialogOption(dm, about, "option " + i, i) {
                public void onClick() {
                    run[n] = true;
                }
            };
        }
        dm.promptSelection(about, "question", options, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((Button) find(dialog.getWindow().getDecorView(), "option 1")).performClick();
        // After the second option is clicked, only its action has run and the dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(run[0]);
        assertTrue(run[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aProgressDialogClosedRightAfterOpeningDoesNotStayOnTheScreen() {
        AndroidAboutScreen about = Robolectric.buildActivity(AndroidAboutScreen.class).setup().get();
        // Dismissed before the looper runs, so both the show and the dismiss are still pending;
        // the dialog must not end up showing.
        int id = dm.showProgressDialog(about, "working");
        dm.dismissProgressDialog(about, id);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes whether no dialog was made at all or the one made is closed.
        assertFalse("the progress dialog is still showing", dialog != null && dialog.isShowing());
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The text view showing the text in the view's tree, null if none; the other tests use it too */
    public static View find(View view, String text) {
        // A depth-first search where the first match wins. Buttons match too, since they extend
        // TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
