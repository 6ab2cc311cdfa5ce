/*
 * Shows one bar per source, stacked vertically in the summary tab, and lets
 * AllSourcesSummaryController fill and clear them through the AllSourcesSummaryWidget calls. The
 * fragment forwards its resume, pause and destroy calls to the controller. Changes to the layout
 * are posted to the activity's UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AllSourcesSummaryController;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.view.SourceBarView;

/**
 * The summary tab of the home screen: one bar per source, one above the other, loaded by the
 * AllSourcesSummaryController.
 */
public class AllSourcesSummaryFragment extends BasicFragment implements AllSourcesSummaryWidget {

    private LinearLayout bars;
    private AllSourcesSummaryController summaryController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraallsourcessummary, container, false);
        bars = (LinearLayout) view.findViewById(R.id.allsourcessummary_laybars);
        // The controller is created once per fragment instance and kept when the view is
        // recreated. refreshUI runs on every inflation because each new layout starts with no
        // bars.
        if (summaryController == null) {
            summaryController = new AllSourcesSummaryController(
                    AppInitializer.i(getActivity()).getController(), this);
        }
        summaryController.refreshUI();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        summaryController.onResume(this);
    }

    @Override
    public void onPause() {
        // The controller is told first, before the fragment finishes pausing.
        summaryController.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        summaryController.onDestroy();
        super.onDestroy();
    }

    public void resetList() {
        // These calls can come from threads other than the UI thread, so the change is posted
        // there. They rely on bars having been set by onCreateView.
        runOnUiThread(new Runnable() {
            public void run() {
                bars.removeAllViews();
            }
        });
    }

    /**
     * Adds the bar, a view, below the others.
     */
    public void addSourceBarView(final SourceBarView ssv) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The cast requires every SourceBarView passed here to be an Android View.
                bars.addView((View) ssv);
            }
        });
    }

    /**
     * Runs on the UI thread, or not at all once the fragment has left its activity.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getContainerActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
