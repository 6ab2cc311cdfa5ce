package com.gallavio.android;

/**
 * Store useful build infos.
 *
 */
public class BuildInfo {

    /*
     * Date of the build (YYYYMMDD)
     */
    public static final String DATE = "20150107";

    /*
     * Build in debug (debug) or release (release) mode
     */
    public static final String MODE = "release";

    /*
     * Version of the build
     */
    public static final String VERSION = "1.0.11";

    /*
     * Set this value to true to enable unit test mode
     */
    public static final boolean UNIT_TEST = false;

    /*
     * Set this value to true to enable auto test mode
     */
    public static final boolean AUTO_TEST = false;

    /*
     * Set this value to true to enable the test button for testing purposes
     */
    public static final boolean SPECIAL_TEST_BUTTON_ENABLED = false;

    /**
     * Set this value to true to enable test recording mode.
     */
    public static final boolean TEST_RECORDING_ENABLED = false;

    /*
     * Value of the package attribute of the manifest tag
     */
    public static final String PACKAGE_NAME = "ma.inwi.cloud";


    /**
     * Case-insensitive, so "DEBUG" also counts; with MODE set to "release" this returns false.
     */
    public static final boolean isInDebugMode() {
        return "debug".equalsIgnoreCase(MODE);
    }

}
