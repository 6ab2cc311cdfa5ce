/*
 * Fills a LabelsView with its title, its empty-state text and the label list from the source
 * plugin, picking the localized keys by whether the view acts as a label picker. initScreen runs
 * the three update steps in turn. Each update method can also be called alone to refresh only that
 * part of the view.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class LabelsViewController {

    private static final String TAG_LOG = LabelsViewController.class.getSimpleName();

    private LabelsView labelsView;
    protected SourcePlugin sourcePlugin;
    protected Localization localization;

    public LabelsViewController(LabelsView labelsView,
                                SourcePlugin sourcePlugin,
                                Localization localization) {
        this.labelsView = labelsView;
        this.sourcePlugin = sourcePlugin;
        this.localization = localization;
    }

    public void initScreen(boolean firstStartOfScreen) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }

        updateTitle();
        updateEmptyText();
        updateLabels();
    }

    public void updateTitle() {
        labelsView.setTitle(computeTitle());
    }

    public void updateEmptyText() {
        labelsView.setEmptyText(computeEmptyViewText());
    }

    /**
     * Reads the plugin's labels at call time and passes that collection straight to the view.
     */
    public void updateLabels() {
        Vector<Label> labels = sourcePlugin.getLabelsForSource();
        labelsView.setLabels(labels);
    }

    private String computeTitle() {
        String language;
        if (labelsView.isLabelPicker()) {
            language = localization.getLanguage("add_to_label_picker_screen_title");
        } else {
            // The title counts the labels the plugin returns right now. With 3 labels, ${N} in the
            // localized text becomes "3".
            int tableSize = sourcePlugin.getLabelsForSource().size();
            if (tableSize == 0) {
                // Without labels the counter part of the title is cut away
                String title = localization.getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag());
                // Keeps only the text before the first "(", so a text shaped like "Labels (${N})"
                // turns into "Labels " and shows no counter.
                language = title.substring(0, title.indexOf("("));

            } else {
                language = StringUtil.replaceAll(localization.getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag()),
                        "${N}", String.valueOf(tableSize));
            }
        }
        return language;
    }

    /**
     * The picker and the plain label list use different localized keys, and both are resolved with
     * the source tag.
     */
    private String computeEmptyViewText() {
        return (labelsView.isLabelPicker())? localization.getLanguageWithSource("label_picker_empty_text", sourcePlugin.getTag()):
                localization.getLanguageWithSource("labels_empty_text", sourcePlugin.getTag());
    }
}
