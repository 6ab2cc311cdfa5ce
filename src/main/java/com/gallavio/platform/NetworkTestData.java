/*
 * Holds an item name and a phase label, with setters that return this so calls can be chained. It
 * renders both as a comma-separated key/value string. Static helpers sort a phase string into
 * receiving or sending, ignoring case.
 */
package com.gallavio.platform;

import com.gallavio.util.StringUtil;

public class NetworkTestData {
		
	public static final String PHASE_UPLOAD_ORIGINAL="sending_original";
	
	public static final String PHASE_DOWNLOAD_THUMBNAIL="receiving_thumbnail";
	public static final String PHASE_DOWNLOAD_PREVIEW="receiving_preview";
	public static final String PHASE_DOWNLOAD_ORIGINAL="receiving_original";
	
	public static final String PHASE_UNDEFINED = "undefined";
	
	/* the identifier of the current item */
	private String itemName;
	private String phase = PHASE_UNDEFINED;
	
	
	public NetworkTestData() {
		
	}
	
	public NetworkTestData setItemName(String itemname) {
		this.itemName = itemname;
		return this;
	}
	
	public String getItemName() {
		return this.itemName;
	}
	
	public NetworkTestData setPhase(String phase) {
		this.phase = phase;
		return this;
	}
	
	public String getPhase() {
		return this.phase;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// With item "a" and phase PHASE_UPLOAD_ORIGINAL the result is
		// "key,a,phase,sending_original"; with no item and an undefined phase it is empty.
		if (StringUtil.isNotNullNorEmpty(itemName))
			sb.append("key,").append(itemName);
		// This compares references, so the phase is left out only while the field holds the
		// PHASE_UNDEFINED constant itself; after setPhase(null) it prints "phase,null".
		if (PHASE_UNDEFINED != phase){
			if (sb.length()>0)
				sb.append(",");
			sb.append("phase,").append(this.phase);
		}
		return sb.toString();
	}
	
	/**
	 * A null argument gives false, because equalsIgnoreCase returns false for null.
	 */
	public static boolean isReceivingPhase(String phaseToAnalize){
		return PHASE_DOWNLOAD_THUMBNAIL.equalsIgnoreCase(phaseToAnalize) 
				|| PHASE_DOWNLOAD_PREVIEW.equalsIgnoreCase(phaseToAnalize)
				|| PHASE_DOWNLOAD_ORIGINAL.equalsIgnoreCase(phaseToAnalize);
	}
	
	public static boolean isSendingPhase(String phaseToAnalize){
		return PHASE_UPLOAD_ORIGINAL.equalsIgnoreCase(phaseToAnalize);
	}

}
