package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the last activity report of a user.
 * 
 * Here's an example about the content of this object serialized as JSON string:
 * 
 *<blockquote><pre>
 *"data": {
 *    "deviceid": "myphoneid",
 *    "starttime": 1280494668837,
 *    "endtime": 1280494668848,
 *    "status": 200,
 *    "activities": [
 *      {
 *        "activitytype" : "add",
 *        "source" : "contact",
 *        "sent" : 6,
 *        "received" : 0
 *      },
 *      {
 *        "activitytype" : "update",
 *        "source" : "contact",
 *        "sent" : 5,
 *        "received" : 2
 *      },
 *		...
 *    ]
 *  }
 *</pre></blockquote>
 *  
 */
public class LastActivityReport {
    
    /**
     * Used as the log tag for every trace, debug and error entry written by this class.
     */
    private static final String TAG_LOG = LastActivityReport.class.getSimpleName();

    /**
     * Marker for "not yet set", held by both wall-clock and nanoTime fields until a sync is timed.
     */
    public static final long UNDEFINED_TIME = -1;
   
    private long startTime = UNDEFINED_TIME;
    private long endTime = UNDEFINED_TIME;
    /**
     * Starts as success and stays so unless a caller sets a different status before the report is
     * sent.
     */
    private String status = "200";

    // Monotonic timestamps used to compute the sync duration
    private long startNanoTime = UNDEFINED_TIME;
    private long endNanoTime = UNDEFINED_TIME;

    /**
     * Replaced by a new empty Vector on each activityStarted, so an earlier getSyncActivities
     * result does not see later additions.
     */
    private Vector<SyncActivity> syncActivities = new Vector<SyncActivity>();

    private SapiHandler sapiHandler;

    private Configuration configuration;

    // The device identifier of the logged in user
    private String deviceID;

    /**
     * Constructor.
     * 
     * @param controller the {@link Controller} object
     */
    public LastActivityReport(Controller controller) {
        // The configuration is kept so the SapiHandler can be built later from its sync URL and
        // credentials.
        this.configuration = controller.getConfiguration();
        // Read once here; a device ID changed later in the configuration is not picked up unless
        // setDeviceID is called.
        deviceID = controller.getConfiguration().getDeviceId();
    }

    /**
     * Gets the identifier of the device from which the sync activity started.
     * 
     * @return identifier of the device
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Sets the the identifier of the device from which the sync activity started.
     * 
     * @param deviceID identifier of the device to set
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Gets the time the sync actually started at.
     * 
     * @return time the sync actually started as unix timestamp in msec
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Sets the time the sync actually started at.
     * 
     * @param startTime time to set
     */
    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the time the sync actually ended at.
     * 
     * @return time the sync actually ended as unix timestamp in msec
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the time the sync actually ended at.
     * 
     * @param endTime time to set
     */
    private void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the sync status of the sync. If it was successful then status will be 200.
     * 
     * @return sync status of the sync
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the sync status of the sync.
     * 
     * @param status sync status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gets a vector of {@link SyncActivity} objects.
     * 
     * @return a vector of {@link SyncActivity} objects
     */
    public Vector<SyncActivity> getSyncActivities() {
        return syncActivities;
    }

    /**
     * Sets a Vector of {@link SyncActivity} objects.
     * 
     * @param syncActivities the vector of {@link SyncActivity} objects
     */
    public void setSyncActivities(Vector<SyncActivity> syncActivities) {
        this.syncActivities = syncActivities;
    }

    /**
     * Adds the sync activity object.
     * 
     * @param activity object to add
     */
    public void addSyncActivity(SyncActivity activity) {
        syncActivities.add(activity);
    }

    /**
     * Opens a new report window: previous activities are dropped and the monotonic start time is
     * recorded.
     */
    public void activityStarted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "activityStarted");
        }
        syncActivities = new Vector<SyncActivity>();
        startNanoTime = System.nanoTime();
    }

    /**
     * Sends the report only if activityStarted ran before and a device ID is present; with a null
     * or empty ID nothing is computed or sent.
     */
    public void activityCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "activityCompleted");
        }
        // UNDEFINED_TIME is -1, so a start nanoTime equal to -1 also counts as "never started".
        if (startNanoTime == UNDEFINED_TIME) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "activity never started");
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Send sync activities report to server for statistics");
            }

            // Start and end times are computed only on this path, so they stay at UNDEFINED_TIME
            // when nothing is sent.
            if (StringUtil.isNotNullNorEmpty(deviceID)) {
                computeStartEndTime();
                sendActivityReport();
            }
        }
    }

    /**
     * Calculates start and end time of the sync from the elapsed nanosecond time, applying the
     * server delta time when it is defined. A negative elapsed time is treated as zero.
     */
    private void computeStartEndTime() {
        endNanoTime = System.nanoTime();
        // nanoTime is used for the duration because it does not jump when the wall clock is
        // changed.
        long elapsedMillis = nanosToMillis(endNanoTime - startNanoTime);
        // Clamped so the reported start is never later than the reported end.
        if (elapsedMillis < 0) {
            elapsedMillis = 0;
        }

        long now = System.currentTimeMillis();
        long end = now;
        long deltaTime = SapiHandler.getDeltaTime();
        // Delta time is applied only when it differs from the Integer.MAX_VALUE value 2147483647.
        if (deltaTime != 2147483647L) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Applying delta time: " + deltaTime);
            }
            // For example, now = 1000000, delta = 500 and elapsed = 2000 give end 1000500 and
            // start 998500.
            end = end + deltaTime;
        }
        // The start is derived backwards from the end, so both times carry the same delta and
        // their difference always equals the elapsed time.
        long start = end - elapsedMillis;

        setStartTime(start);
        setEndTime(end);
    }

    private long nanosToMillis(long nanos) {
        // Integer division truncates, so 1999999 ns becomes 1 ms.
        return (nanos / 1000000L);
    }

    /**
     * This method process a synchronization report and then add the related info to the
     * LastActivityReport
     * 
     * @param report the {@link GallavioSourceReport} containing sync info
     */
    public void processSyncReport(GallavioSourceReport report) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "processSyncReport");
        }
        // Only the metadata report is counted; a null one adds no activity.
        SyncReport syncReport = report.getMetadataReport();
        if (syncReport == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No report to process");
            }
        } else {
            int sentAddNumber = syncReport.getSentAddNumber();
            int receivedAddNumber = syncReport.getReceivedAddNumber();
            int sentDeleteNumber = syncReport.getSentDeleteNumber();
            int receivedDeleteNumber = syncReport.getReceivedDeleteNumber();
            int sentReplaceNumber = syncReport.getSentReplaceNumber();
            int receivedReplaceNumber = syncReport.getReceivedReplaceNumber();

            // An operation type is reported only if it moved at least one item in either
            // direction, so all-zero types never appear in the JSON.
            if (sentAddNumber > 0 || receivedAddNumber > 0) {
                addActivityToReport("add", sentAddNumber, receivedAddNumber, syncReport);
            }
            if (sentDeleteNumber > 0 || receivedDeleteNumber > 0) {
                addActivityToReport("delete", sentDeleteNumber, receivedDeleteNumber, syncReport);
            }
            if (sentReplaceNumber > 0 || receivedReplaceNumber > 0) {
                // Replace counts are reported under the type name "update".
                addActivityToReport("update", sentReplaceNumber, receivedReplaceNumber, syncReport);
            }
        }
    }

    /**
     * This method create a {@link SyncActivity} object with a given type, the sent and received
     * data and add it to the {@link #syncActivities} vector
     * 
     * @param type the type could be "add", "delete" or "update"
     * @param sent number of items sent
     * @param received number of items received
     * @param syncReport the {@link SyncReport} object retrieved from the sync operation
     */
    private void addActivityToReport(String type, int sent, int received, SyncReport syncReport) {
        // The source name is the report's remote URI, which becomes the "source" field in the
        // JSON.
        SyncActivity activity = new SyncActivity(type, syncReport.getRemoteUri(), sent, received);
        syncActivities.add(activity);
    }

    /**
     * Sends the constructed activity report to server
     */
    private void sendActivityReport() {
        // Every failure, including a null response, is logged and swallowed so that completing an
        // activity never throws.
        try {
            // The handler is created lazily on first send and then reused; a handler given through
            // setSapiHandler takes precedence.
            if (sapiHandler == null) {
                setSapiHandler(new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider()));
            }

            JSONObject request = createLastActivityRequest();
            // The report goes to the "activity" resource with the "save" action as a POST with the
            // JSON body.
            JSONObject response = sapiHandler.query(
                    "activity", 
                    "save",
                    null, null, request, "POST");

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last activity response is: " + response.toString());
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to send activity report", ex);
        }
    }

    public SapiHandler getSapiHandler() {
        return sapiHandler;
    }

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Builds the {"data": {...}} request shown in the class comment, with activities kept in the
     * order they were added.
     */
    private JSONObject createLastActivityRequest() throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray activitiesInfoArray = new JSONArray();

        data.put("deviceid", deviceID);
        data.put("starttime", startTime);
        data.put("endtime", endTime);
        data.put("status", status);

        Enumeration<SyncActivity> activityElems = syncActivities.elements();
        while (activityElems.hasMoreElements()) {
            SyncActivity activity = activityElems.nextElement();

            JSONObject activityInfo = new JSONObject();
            activityInfo.put("activitytype", activity.getActivityType());
            activityInfo.put("source", activity.getSource());
            activityInfo.put("sent", activity.getSent());
            activityInfo.put("received", activity.getReceived());

            activitiesInfoArray.put(activityInfo);
        }
        // The "activities" key is always present and holds an empty array when no activity was
        // recorded.
        data.put("activities", activitiesInfoArray);

        request.put("data", data);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Last activity request is: " + request.toString());
        }

        return request;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("########## START LastActivity Report ############");
        sb.append("\r\ndeviceid:").append(deviceID);
        sb.append("\r\nstarttime:").append(startTime);
        sb.append("\r\nendtime:").append(endTime);
        sb.append("\r\nstatus:").append(status);
        sb.append("\r\n## Activities ##");
        Enumeration<SyncActivity> activityElems = syncActivities.elements();
        while (activityElems.hasMoreElements()) {
            SyncActivity activity = activityElems.nextElement();
            sb.append("\r\n## START Activity ##");
            sb.append("\r\nactivitytype:").append(activity.getActivityType());
            sb.append("\r\nsource:").append(activity.getSource());
            sb.append("\r\nsent:").append(activity.getSent());
            sb.append("\r\nreceived:").append(activity.getReceived());
            sb.append("\r\n## END Activity ##\r\n");
        }
        sb.append("########## END LastActivity Report ############");
        return sb.toString();
    }
}
