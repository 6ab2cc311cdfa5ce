/*
 * Twelve distinct priority values, 1 through 12, one for each kind of engine task; the order in
 * which they run is decided by whatever code consumes them, not here.
 */
package com.gallavio.client.engine;

public class TasksPriorities {

    public static final int REFRESH_SERVICES_PRIORITY = 1;
    public static final int SEND_TO_PRIORITY = 2;
    public static final int MANUAL_DELETE_PRIORITY = 3;
    public static final int DOWNLOAD_PORITY = 4;
    public static final int UPLOAD_PRIORITY = 5;
    public static final int MANUAL_UPLOAD_PRIORITY = 6;
    public static final int PREVIEW_PRIORITY = 7;
    public static final int THUMB_PRIORITY = 8;
    public static final int MANUAL_DOWNLOAD_PRIORITY = 9;
    public static final int ADD_TO_LABEL_PRIORITY = 10;
    public static final int REMOVE_FROM_LABEL_PRIORITY = 11;
    public static final int SYNC_PRIORITY = 12;
}
