package com.gallavio.android.activities;

import android.support.v4.app.Fragment;

/**
 * Creates the fragments that a screen hosts, and names each one with a tag that stays the same
 * when the activity is recreated, so that FragmentHelper can find the fragment again.
 */
public interface FragmentGenerator {

    /**
     * @param id the id of the fragment to create (a widget or source id)
     * @return a new fragment, or null if the id is unknown
     */
    public Fragment createFragment(int id);

    /**
     * @return the tag of the fragment with the given id, or null if the id is unknown
     */
    public String getFragmentUniqueId(int id);

    /**
     * @return the tag of the given fragment, or null for a null fragment
     */
    public String getFragmentUniqueId(Fragment fragment);
}
