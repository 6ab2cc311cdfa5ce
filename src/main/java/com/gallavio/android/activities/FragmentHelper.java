package com.gallavio.android.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gallavio.androidsync.R;
import com.gallavio.util.Log;

/**
 * Adds, shows, hides and removes the fragments of a screen in its R.id.common_fragmentcontainer.
 * Each fragment is tagged with the unique id given by its FragmentGenerator, so that the same
 * fragment is found again after the activity is recreated. Transactions are executed at once, so
 * a returned fragment is already attached to the activity.
 */
public class FragmentHelper {

    private static final String TAG_LOG = FragmentHelper.class.getSimpleName();

    private FragmentHelper() {
    }

    /**
     * @return the fragment of the activity with the given tag, or null if there is none
     */
    public static Fragment findFragment(FragmentActivity activity, String tag) {
        // A generator gives a null tag for an unknown id, and then the fragment manager is not
        // asked.
        if (tag == null) {
            return null;
        }
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void hideFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().hide(fragment).commit();
        // Executed now so the fragment is already hidden when this returns.
        fm.executePendingTransactions();
    }

    /**
     * Removes the fragment on the UI thread, also after the activity saved its state: a logout
     * closes the main screen from whatever thread it runs on.
     */
    public static void removeFragment(final FragmentActivity activity, final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fm = activity.getSupportFragmentManager();
                // A plain commit would throw once the activity has saved its state. This removal
                // may then be lost if the activity is restored.
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        });
    }

    /**
     * Shows the fragment with the given id in the activity: the one already there, or a new one
     * made by the generator.
     *
     * @return the fragment shown, or null if the generator knows no such id
     */
    public static Fragment showFragment(int id, FragmentGenerator generator, FragmentActivity activity) {
        return switchFragment(generator, activity, null, id, false);
    }

    /**
     * Hides the current fragment and shows the one with the given id in its place, creating it
     * with the generator when the activity does not hold it yet.
     *
     * @param current the fragment shown now, or null
     * @param addToBackStack true if back must return to the current fragment
     * @return the fragment now shown, or null if the generator knows no such id (then the
     * current fragment stays)
     */
    public static Fragment switchFragment(FragmentGenerator generator, FragmentActivity activity,
            Fragment current, int id, boolean addToBackStack) {

        FragmentManager fm = activity.getSupportFragmentManager();
        String tag = generator.getFragmentUniqueId(id);
        // A recreated activity already holds the fragment under this tag, so a new one is made
        // only when none is found.
        Fragment target = findFragment(activity, tag);
        boolean isNew = false;
        if (target == null) {
            target = generator.createFragment(id);
            if (target == null) {
                Log.error(TAG_LOG, "No fragment for id " + id);
                return null;
            }
            isNew = true;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing fragment " + tag + (isNew ? " (new)" : ""));
        }

        FragmentTransaction ft = fm.beginTransaction();
        // current is hidden only while it is attached and is not the target, so switching to the
        // fragment already shown just shows it again.
        if (current != null && current != target && current.isAdded()) {
            ft.hide(current);
        }
        if (isNew) {
            // Added with its tag so that findFragment finds it on the next switch and after
            // recreation.
            ft.add(R.id.common_fragmentcontainer, target, tag);
        } else {
            ft.show(target);
        }
        if (addToBackStack) {
            // Back undoes the whole transaction: the target is hidden or removed and current is
            // shown again.
            ft.addToBackStack(tag);
        }
        ft.commit();
        fm.executePendingTransactions();
        return target;
    }
}
