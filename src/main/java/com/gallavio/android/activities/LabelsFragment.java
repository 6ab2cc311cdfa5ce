/*
 * Shows the labels of one source in a plain list and passes a tapped label to the target fragment.
 * onCreateView builds the list, finds the source by the id in its arguments and starts a
 * LabelsViewController, which fills the view through setLabels, setEmptyText and setTitle. Those
 * setters may be called from any thread: each posts its work to the UI thread, or drops it when
 * the fragment has no activity.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerCallback;
import com.gallavio.client.ui.view.LabelsView;

import java.util.Vector;

/**
 * The list of the labels of a source (argument SOURCE_PLUGIN_ID_PARAM), shown over the source
 * view. Tapping a label hands it to the target fragment, a LabelPickerCallback.
 */
public class LabelsFragment extends BasicFragment implements LabelsView {

    private ListView list;
    private TextView emptyView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept parallel to the adapter, row i showing labels[i], so the click handler can map a
     * position back to its Label.
     */
    private Vector<Label> labels = new Vector<Label>();
    private LabelsViewController controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fralabels, container, false);
        list = (ListView) view.findViewById(R.id.labels_list);
        emptyView = (TextView) view.findViewById(R.id.labels_lblempty);
        list.setEmptyView(emptyView);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With no target, or one that is not a LabelPickerCallback, a tap does nothing.
                if (getTargetFragment() instanceof LabelPickerCallback) {
                    ((LabelPickerCallback) getTargetFragment()).onLabelSelected(labels.elementAt(position));
                }
            }
        });

        AppInitializer appInitializer = AppInitializer.i(getActivity());
        SourcePlugin sourcePlugin = appInitializer.getSourcePluginManager()
                .getSource(getArguments().getInt("SOURCE_PLUGIN_ID_PARAM"));
        // The list, adapter and empty view are ready before the controller starts, because the
        // setters it drives use them.
        controller = new LabelsViewController(this, sourcePlugin, appInitializer.getLocalization());
        // True only on a fresh creation, false when the fragment is rebuilt from saved state.
        controller.initScreen(savedInstanceState == null);
        return view;
    }

    /**
     * @return true if the list is shown to the user now
     */
    public boolean isVisibleToUser() {
        return isVisible();
    }

    public void setLabels(final Vector<Label> newLabels) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null list counts as empty; the field is replaced on the UI thread together
                // with the adapter, so the click handler never sees the two out of step.
                labels = newLabels != null ? newLabels : new Vector<Label>();
                adapter.clear();
                for (Label label : labels) {
                    adapter.add(label.getDisplayName());
                }
            }
        });
    }

    public void setEmptyText(final String emptyText) {
        runOnUiThread(new Runnable() {
            public void run() {
                emptyView.setText(emptyText);
            }
        });
    }

    /**
     * The title goes in the action bar.
     */
    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                SherlockFragmentActivity activity = getSherlockActivity();
                // The fragment may be detached between posting and running, leaving no activity.
                if (activity != null) {
                    activity.getSupportActionBar().setTitle(title);
                }
            }
        });
    }

    public boolean isLabelPicker() {
        return false;
    }

    private void runOnUiThread(Runnable runnable) {
        // Checked when the call is made, so updates sent before attach or after detach are lost,
        // not queued.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
