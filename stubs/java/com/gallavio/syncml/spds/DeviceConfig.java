/*
 * Stand-in for the SyncML library: the description of this device for SyncML sessions. This
 * program has no SyncML source; the SAPI sync only reads the device id from it.
 */
package com.gallavio.syncml.spds;

public class DeviceConfig {

    private String devID;
    private boolean wbxml;

    public DeviceConfig() {
    }

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public void setWBXML(boolean wbxml) {
        this.wbxml = wbxml;
    }
}
