/*
 * Shows a source's icon and title and a checkbox for whether the source is enabled. setSource must
 * come before loadSettings or saveSettings, which read and write that source's config.
 * loadSettings records the stored value as a baseline; hasChanges compares the checkbox with it,
 * and saveSettings writes and saves the config only when they differ, then takes the new value as
 * the baseline.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.SourceSettingsView;

/**
 * The settings panel of one source: its icon and title, and whether the source is enabled.
 */
public class AndroidSourceSettingsView extends LinearLayout implements SourceSettingsView {

    private final ImageView icon;
    private final TextView title;
    private final CheckBox enabled;

    private SourcePlugin source;
    /**
     * Starts false, so before loadSettings a checked box already counts as a change.
     */
    private boolean originalEnabled;

    public AndroidSourceSettingsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.vwsourcesettings, this);
        icon = (ImageView) findViewById(R.id.sourcesettings_imgicon);
        title = (TextView) findViewById(R.id.sourcesettings_lbltitle);
        enabled = (CheckBox) findViewById(R.id.sourcesettings_chkenabled);
    }

    public SourcePlugin getSource() {
        return source;
    }

    public void setSource(SourcePlugin source) {
        this.source = source;
    }

    public void setTitle(String name) {
        title.setText(name);
    }

    /**
     * @param icon a box holding the drawable resource id
     */
    public void setIcon(Box icon) {
        // A null box or a content that is not an Integer leaves the current image as it is.
        if (icon != null && icon.getContent() instanceof Integer) {
            this.icon.setImageResource((Integer) icon.getContent());
        }
    }

    /**
     * Sets whether the user can change the settings of this source.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // The checkbox is disabled as well, since disabling a layout does not disable its
        // children.
        enabled.setEnabled(isEnabled);
    }

    public void layout() {
        requestLayout();
    }

    public boolean hasChanges() {
        return enabled.isChecked() != originalEnabled;
    }

    public void loadSettings(Configuration configuration, boolean isCustomization) {
        // The value comes from the source's own config; neither argument is used.
        originalEnabled = source.getConfig().getEnabled();
        enabled.setChecked(originalEnabled);
    }

    /**
     * Saves the source's configuration when the user changed it.
     */
    public void saveSettings(Configuration configuration) {
        if (hasChanges()) {
            originalEnabled = enabled.isChecked();
            source.getConfig().setEnabled(originalEnabled);
            source.getConfig().save();
        }
    }
}
