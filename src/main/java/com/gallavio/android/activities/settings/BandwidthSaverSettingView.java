/*
 * Presents a bandwidth-saver setting as a spinner with three modes (config values 0, 1 and 2), a
 * description line and, for mode 0 only, a large-item checkbox. The constructor inflates the
 * layout, builds the localized entries and attaches a selection listener that refreshes the
 * description and the checkbox. loadSettings has to run before hasChanges or saveSettings give
 * meaningful results, because it records the stored values as the originals and selects the
 * matching entry. saveSettings writes the chosen mode, and writes the checkbox state only when
 * mode 0 is selected.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {

    private Spinner bandwidthSaverSpinner;
    private TextView bandwithSaverDescription;
    private CheckBox bandwithSaverLargeFile;
    private BandwidthAdapter adapter;

    /**
     * Snapshots taken in loadSettings; hasChanges compares the current UI state against them.
     */
    private int originalBandwidthStatus;
    private boolean originalBandwidthLargeItemCheckBoxStatus;
    /**
     * Customization switch: when false, showLargeItemCheckBox keeps the checkbox hidden and
     * unchecked for every mode.
     */
    private boolean bandwidthLargeItemCheckBoxEnabled;

    public BandwidthSaverSettingView(Context context) {
        super(context);

        Localization loc = AppInitializer.i(getContext()).getLocalization();
        Customization customization = AppInitializer.i(getContext()).getCustomization();
        Configuration configuration = AppInitializer.i(getContext()).getConfiguration();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bwSaverView = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(bwSaverView);

        bandwithSaverDescription = (TextView) findViewById(R.id.settings_lblbandwidthitemdescription);
        bandwithSaverLargeFile = (CheckBox) findViewById(R.id.settings_lblbandwidthlargeitem);

        bandwidthSaverSpinner = (Spinner) bwSaverView.findViewById(R.id.settings_spibandwidthsaver);
        bandwidthSaverSpinner.setPrompt(loc.getLanguage("settings_spibandwidthprompt"));
        // Built from the customization portal URL and its protocol, this value replaces
        // ${PORTAL_URL} in each mode description.
        String portalUrl = StringUtil.extractAddressFromUrl(customization.getPortalURL(),StringUtil.getProtocolFromUrl(customization.getPortalURL()));
        
        List<BandwidthItem> listItems = new ArrayList<BandwidthItem>();

        // The integers 0, 1 and 2 are the values that getBandwidthSaverStatus returns and
        // saveSettings stores, and setBandwidthSaverValue matches stored statuses against them.
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifimobile"),
        		StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifimobile_desc"),"${PORTAL_URL}",portalUrl) , 0));
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifionly"),
        		StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthwifionly_desc"),"${PORTAL_URL}",portalUrl), 1)); 
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthmanualupload"),
        		StringUtil.replaceAll(loc.getLanguage("settings_spibandwidthmanualupload_desc"),"${PORTAL_URL}",portalUrl), 2));
        
        /** Calculate bandwidthLargeItemCheckBox status and translate the checkbox text */
        bandwidthLargeItemCheckBoxEnabled = customization.getBandwidthSaverLargeItemCheckBoxEnabled();
        String bandwithSaverLargeItemText = loc.getLanguage("settings_lblbandwidthlargeitem");
        // The size threshold is formatted with the localized MB/GB unit labels and then
        // substituted for ${N} in the checkbox text.
        String maxVideoSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeThresholdForBWS(),
                loc.getLanguage("accountsettings_unitsMB"),loc.getLanguage("accountsettings_unitsGB")) ;
        bandwithSaverLargeItemText=StringUtil.replaceAll(bandwithSaverLargeItemText,"${N}",maxVideoSizeFormatted);
        bandwithSaverLargeFile.setText(bandwithSaverLargeItemText);

        adapter = new BandwidthAdapter(context, R.layout.vwspinner_item, listItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandwidthSaverSpinner.setAdapter(adapter);
        bandwidthSaverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				BandwidthItem item = (BandwidthItem) parent.getItemAtPosition(position);
				showItemDescription(item);
				// Uses the configuration captured in the constructor, so the checkbox default
				// depends on the stored mode rather than on the previous UI choice.
				showLargeItemCheckBox(item,configuration);	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
    }

    /**
     * The non-short-circuit | evaluates both comparisons; the result is true if either the mode or
     * the checkbox differs from the loadSettings snapshot.
     */
    public boolean hasChanges() {
        return originalBandwidthLargeItemCheckBoxStatus != getBandwidthSaverLargeItemCheckBoxStatus() 
        | originalBandwidthStatus != getBandwidthSaverStatus();
    }

    public void loadSettings(Configuration configuration, boolean fromScratch) {
        originalBandwidthStatus = configuration.getBandwidthSaverStatus();
        setBandwidthSaverValue(originalBandwidthStatus);
        // This is the stored checkbox value, which showLargeItemCheckBox below may override for
        // the current mode.
        originalBandwidthLargeItemCheckBoxStatus = configuration.getBandidthSaverLargeItemCheckBoxStatus();
        setBandwidthSaverLargeItem(originalBandwidthLargeItemCheckBoxStatus);
        
        // Load initial ui status
        BandwidthItem item = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
    	showItemDescription(item);
    	showLargeItemCheckBox(item,configuration);
    	// Re-reads the checkbox after the UI adjustment so hasChanges does not report a change the
    	// user never made; for example, with stored mode 1 and checkbox true, the box is hidden
    	// and unchecked, so the original becomes false.
    	originalBandwidthLargeItemCheckBoxStatus = getBandwidthSaverLargeItemCheckBoxStatus();
    	
    }

    public void saveSettings(Configuration conf) {
    	int bandwidthSaverStatus= getBandwidthSaverStatus();
        conf.setBandwidthSaverStatus(bandwidthSaverStatus);
        // For modes 1 and 2 the stored checkbox value is left untouched, which keeps it available
        // if mode 0 is chosen later.
        if (bandwidthSaverStatus == 0)
        	conf.setBandidthSaverLargeItemCheckBoxStatus(getBandwidthSaverLargeItemCheckBoxStatus());
    }
    
    public int getBandwidthSaverStatus() {
        BandwidthItem selectedMode = (BandwidthItem)bandwidthSaverSpinner.getSelectedItem();
        return selectedMode.configValue;
    }
    
    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwithSaverLargeFile.isChecked();	
    }

    /**
     * Linear search over the three entries; if no entry has the given value, the spinner keeps its
     * current selection.
     */
    private void setBandwidthSaverValue(int originalBandwidthStatus) {
    	for (int i = 0; i < adapter.getCount(); i++) {
    		if ( adapter.getItem(i).configValue == originalBandwidthStatus) {
    	    	bandwidthSaverSpinner.setSelection(i);
    	        break;
    		}
    	}
    }
    
    private void setBandwidthSaverLargeItem(boolean bandwidthLargeItemCheckBoxNewStatus) {
    	bandwithSaverLargeFile.setChecked(bandwidthLargeItemCheckBoxNewStatus);
    }

    /**
     * An empty or null description hides the label; the text is taken from the spinner's current
     * selection rather than from the item parameter.
     */
    private void showItemDescription(BandwidthItem item) {
    	if(StringUtil.isNotNullNorEmpty(item.description)) {
    		bandwithSaverDescription.setVisibility(VISIBLE);
    		BandwidthItem currentBwItem = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition()); 
        	bandwithSaverDescription.setText(currentBwItem.description);
    	} else {
    		bandwithSaverDescription.setVisibility(GONE);
    	}
    }
    
    private void showLargeItemCheckBox( BandwidthItem item, Configuration configuration ) {
    	if ( item.configValue == 0 && bandwidthLargeItemCheckBoxEnabled ) {
    		bandwithSaverLargeFile.setVisibility(VISIBLE);
			// Checked when the stored mode is not 0 (so switching into mode 0 defaults to checked)
			// or when the stored checkbox is true; for example, stored mode 2 with mode 0 picked
			// gives checked, while stored mode 0 with the checkbox false gives unchecked.
			if (( item.configValue != configuration.getBandwidthSaverStatus()) | configuration.getBandidthSaverLargeItemCheckBoxStatus())
            	bandwithSaverLargeFile.setChecked(true);
        	else 
            	bandwithSaverLargeFile.setChecked(false);
    	} else {
    		// Hiding the box also unchecks it, so modes 1 and 2 always report false from
    		// getBandwidthSaverLargeItemCheckBoxStatus.
    		bandwithSaverLargeFile.setVisibility(GONE);
        	bandwithSaverLargeFile.setChecked(false);
    	}
    	
    }
    
    
    /**
     * Holds one spinner entry: the visible label, the description text and the config value that
     * is persisted.
     */
    private class BandwidthItem {
        public final String spinnerItemValue;
        public final String description;
        public final int configValue;
        public BandwidthItem(String spinnerItemValue, String description, int configValue) {
            this.spinnerItemValue = spinnerItemValue;
            this.description = description;
            this.configValue = configValue;
        }
        
        /**
         * ArrayAdapter shows toString() in the spinner, so only the label appears.
         */
        public String toString() {
            return spinnerItemValue;
        }
    }
       
    /**
     * Typed ArrayAdapter, so getItem returns BandwidthItem directly for the lookups in this class.
     */
    private class BandwidthAdapter extends ArrayAdapter<BandwidthItem> {
        
        public BandwidthAdapter(Context context, int textViewResourceId, List<BandwidthItem> objects) {
            super(context, textViewResourceId, objects);
        }
    }

}
