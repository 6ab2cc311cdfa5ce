package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.LabelsView;

import java.util.Vector;

/**
 * The label picker (screen LABEL_PICKER_SCREEN_ID), started for a result by the screen whose items
 * go into a label: the user picks one of the source's labels (extra "SOURCE_PLUGIN_ID_PARAM") or
 * names a new one. The result goes back to that screen, which hands it to its
 * LabelPickerResultReceiver through {@link #handleResult}.
 */
public class AndroidLabelPickerScreen extends BasicActivity implements LabelPickerScreen, LabelsView {

    /** Extra naming the screen a result comes from */
    static final String RESULT_SCREEN_ID = "SCREEN_ID";
    private static final String RESULT_LABEL_GUID = "LABEL_GUID";
    private static final String RESULT_LABEL_NAME = "LABEL_NAME";

    private ListView list;
    private TextView emptyView;
    private EditText newLabelName;
    private ArrayAdapter<String> adapter;
    private Vector<Label> labels = new Vector<Label>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actlabelpicker);
        list = (ListView) findViewById(R.id.labelpicker_list);
        emptyView = (TextView) findViewById(R.id.labelpicker_lblempty);
        newLabelName = (EditText) findViewById(R.id.labelpicker_txtnewlabel);
        list.setEmptyView(emptyView);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);

        // Leaving the screen in any other way cancels
        setResult(RESULT_CANCELED, createResult());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Label label = labels.elementAt(position);
                Intent result = createResult();
                result.putExtra(RESULT_LABEL_SELECTED, label.getId());
                result.putExtra(RESULT_LABEL_GUID, label.getGuid());
                result.putExtra(RESULT_LABEL_NAME, label.getName());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        ((Button) findViewById(R.id.labelpicker_btncreate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = newLabelName.getText().toString().trim();
                if (name.length() > 0) {
                    Intent result = createResult();
                    result.putExtra(RESULT_CREATE_NEW_LABEL, name);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        AppInitializer appInitializer = AppInitializer.i(this);
        SourcePlugin sourcePlugin = appInitializer.getSourcePluginManager()
                .getSource(getIntent().getIntExtra(AndroidDisplayManager.PARAM_SOURCE_PLUGIN_ID, -1));
        new LabelsViewController(this, sourcePlugin, appInitializer.getLocalization())
                .initScreen(savedInstanceState == null);
    }

    private Intent createResult() {
        return new Intent().putExtra(RESULT_SCREEN_ID, getScreenId());
    }

    /**
     * Hands a result of this screen to the receiver: the label picked, the name of the new label
     * or a cancel.
     *
     * @param data the result data of a screen started for a result from the parent
     * @param parent the screen that started the picker
     * @return false if the data does not come from this screen
     */
    public static boolean handleResult(Intent data, LabelPickerResultReceiver receiver, Screen parent) {
        if (data == null || data.getIntExtra(RESULT_SCREEN_ID, -1) != Controller.LABEL_PICKER_SCREEN_ID) {
            return false;
        }
        if (data.hasExtra(RESULT_LABEL_SELECTED)) {
            Label label = new Label(data.getLongExtra(RESULT_LABEL_SELECTED, -1),
                    data.getStringExtra(RESULT_LABEL_GUID), data.getStringExtra(RESULT_LABEL_NAME));
            receiver.labelPickerResultLabelSelected(label, parent);
        } else if (data.hasExtra(RESULT_CREATE_NEW_LABEL)) {
            receiver.labelPickerResultCreateNewLabel(data.getStringExtra(RESULT_CREATE_NEW_LABEL), parent);
        } else {
            receiver.labelPickerResultCancelled();
        }
        return true;
    }

    public int getScreenId() {
        return Controller.LABEL_PICKER_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }

    // --------------------------------------------------------------- LabelsView

    public void setLabels(final Vector<Label> newLabels) {
        runOnUiThread(new Runnable() {
            public void run() {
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

    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                getSupportActionBar().setTitle(title);
            }
        });
    }

    public boolean isLabelPicker() {
        return true;
    }
}
