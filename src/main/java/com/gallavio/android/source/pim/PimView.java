/*
 * Abstract fragment shared by PIM source screens that wraps a settings view supplied by a subclass
 * in an inflated frame and keeps it in step with the app configuration. On resume it registers on
 * the bus for configuration-change messages and reloads the settings on the UI thread. On pause it
 * unregisters, so change messages only reach it while it is resumed. Sync progress is shown
 * through the activity's indeterminate progress indicators, and the upload item is taken out of
 * the options menu.
 */
package com.gallavio.android.source.pim;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.view.SourceView;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This is the basic view for Pim sources
 *
 * Every Pim source has its view with the same logic (e.g. toolbar, options
 * menu, etc) and the only difference is the settings view.
 */
public abstract class PimView extends BasicFragment implements BusMessageHandler, SourceView {

	private static final String TAG_LOG = PimView.class.getSimpleName();

	protected AndroidSourceSettingsView sourceSettingsView;

	public PimView() {
		// Without this flag onPrepareOptionsMenu is never called, and the upload item would stay
		// in the menu.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause; a second registration without it could deliver
		// each change twice.
		Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
		getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads on every resume because configuration changes made while paused are not
                // delivered to this handler.
                PimView.this.getSourceSettingsView().loadSettings(AppInitializer.i(getSherlockActivity()).getConfiguration(), true);
            }
        });
	}

    @Override
    public void onPause() {
        Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Caches the view in the protected field for subclasses; the methods here call
        // getSourceSettingsView directly instead.
        this.sourceSettingsView = getSourceSettingsView();
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Skips the reload when the fragment has no activity, since the runnable needs it both to
        // post to the UI thread and to fetch the configuration.
        if ((message instanceof Configuration.ConfigurationChangeMessage) && getSherlockActivity() != null) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PimView.this.getSourceSettingsView().loadSettings(AppInitializer.i(getSherlockActivity()).getConfiguration(), true);
                }
            });
        }
    }

    /**
     * Get the settings view for the source.
     */
    protected abstract AndroidSourceSettingsView getSourceSettingsView();


    /**
     * Used to show that the synchronization for this source is in progress or is
     * not in progress
     *
     * @param synchronizing
     *            true if the synchronization process is in progress
     */
    @Override
    public void setSyncInProgress(final boolean synchronizing) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setSyncInProgress " + synchronizing + " sourcePlugin=" + getSourcePlugin().getTag());
        }

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SherlockFragmentActivity activity = getSherlockActivity();
                // The runnable runs later, so the fragment may have lost its activity by then; the
                // null check avoids a crash.
                if (activity != null) {
                    // Both the support and the native indicator are set, so the spinner follows
                    // whichever action bar the activity shows.
                    activity.setSupportProgressBarIndeterminateVisibility(synchronizing);
                    activity.setProgressBarIndeterminateVisibility(synchronizing);
                }
            }
        });
    }

    public void runOnUIThread(Runnable runnable) {
        // When there is no container activity the runnable is dropped, not queued.
        Activity containerActivity = getContainerActivity();
        if (containerActivity != null) {
            getContainerActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
            
        FrameLayout pimView = (FrameLayout)inflater.inflate(R.layout.frapimsource, container, false);
        // The frame is inflated with attachToRoot false, so the caller attaches it; the settings
        // view becomes its child.
        pimView.addView(getSourceSettingsView());
        
        return pimView;
    }

    @Override
     public boolean runOnSeparateThread() {
         return false;
     }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.menuid_mainscreen_upload);
        // Removal is only attempted when the menu actually holds the upload item.
        if(menuItem != null) {
            menu.removeItem(R.id.menuid_mainscreen_upload);
        }
    }

    public boolean backPressed() {
        // Returning false leaves the back press to the caller.
        return false;
    }
}
