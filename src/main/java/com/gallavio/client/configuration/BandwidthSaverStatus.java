package com.gallavio.client.configuration;

/**
 * Defines the possible sync modes based on the current state of the bandwidth
 * manager.
 *
 */
public interface BandwidthSaverStatus {

    /**
     * Values returned by getBandwidthSaverStatus; only one of these applies at a time.
     */
    public static final int BANDWIDTH_SAVER_OFF = 0;
    public static final int BANDWIDTH_SAVER_WIFI_ONLY = 1;
    public static final int BANDWIDTH_SAVER_MANUAL_UPLOAD = 2;

    public int getBandwidthSaverStatus();

}
