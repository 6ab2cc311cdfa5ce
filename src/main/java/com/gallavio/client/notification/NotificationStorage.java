package com.gallavio.client.notification;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Singleton facade object designed to manage the storage (insertion, query,
 * reset) of the notifications objects.
 */
public class NotificationStorage {

    private final static String TAG_LOG = NotificationStorage.class.getSimpleName();

    private static final String NOTIFICATION_ID = "id";
    private static final String NOTIFICATION_TIMESTAMP = "timestamp";
    private static final String NOTIFICATION_SEVERITY = "severity";
    private static final String NOTIFICATION_SHORT_MESSAGE = "short_message";
    private static final String NOTIFICATION_DETAILED_MESSAGE = "detailed_message";

    public static final int PERSISTENCY_NONE = -1;

    /**
     * The misspelled column name is what is stored on disk; correcting it would orphan existing
     * data and break the migration.
     */
    private static final String NOTIFICATION_PERSISTENCY = "percistency";
    private static final String NOTIFICATION_ACTION_NAME = "action_name";

    public static final String NOTIFICATIONS_VERSION_1 = "1"; // Initial version
    public static final String NOTIFICATIONS_VERSION = NOTIFICATIONS_VERSION_1;

    /**
     * Order matters: getColNames joins these base columns before the version 1 columns, and the
     * type arrays must keep the same order and length.
     */
    private static final String[] NOTIFICATION_COL_NAMES = {
        NOTIFICATION_ID,
        NOTIFICATION_TIMESTAMP,
        NOTIFICATION_SEVERITY,
        NOTIFICATION_SHORT_MESSAGE,
        NOTIFICATION_DETAILED_MESSAGE,
    };

    private static final String[] NOTIFICATIONS_COL_NAMES_VERSION_1 = {
        NOTIFICATION_PERSISTENCY,
        NOTIFICATION_ACTION_NAME
    };

    // Column types: 1 for numeric columns, 0 for string columns
    private static final int[] NOTIFICATION_COL_TYPES = {
        1,
        1,
        1,
        0,
        0,
    };

    private static final int[] NOTIFICATION_COL_TYPES_VERSION_1 = {
        1,
        0
    };

    private static NotificationStorage instance = null;

    private SQLTable notificationsTable;

    private final Object notificationsLock = new Object();

    private Vector observers = new Vector();

    private NotificationHistoryCounterListener notificationHistoryCounterListener;

    private NotificationStorage() {
        notificationsTable = (SQLTable) PlatformFactory.createTable(
                "notifications",
                getColNames(),
                getColTypes(),
                0,
                true
        );
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances with separate tables.
     */
    public synchronized static NotificationStorage getInstance() {
        if (instance == null) {
            instance = new NotificationStorage();
        }
        return instance;
    }

    public void setNotificationHistoryCounterListener(NotificationHistoryCounterListener notificationHistoryCounterListener) {
        this.notificationHistoryCounterListener = notificationHistoryCounterListener;
    }

    /**
     * A null version means the pre-persistency schema and is migrated; version "1" needs nothing;
     * any other string is ignored silently.
     */
    public void upgradeNotifications(String fromVersion) {
        if (NOTIFICATIONS_VERSION_1.equals(fromVersion)) {
            // nothing to do
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade notification storage");
            }
        } else {
            // upgrading from a null version is the only scenario available
            if (fromVersion == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Migrating notification storage from version " +
                            fromVersion + " to version " + NOTIFICATIONS_VERSION_1);
                }
                migrateNotificationFromVersion0ToVersion1(notificationsTable);
            }
        }
    }

    /**
     * Schema change and data fill run as separate steps; the data fill runs even if adding the
     * columns failed, and then logs the failure.
     */
    private void migrateNotificationFromVersion0ToVersion1(SQLTable notificationsTable) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateNotificationFromVersion0ToVersion1: " + notificationsTable.getName());
        }

        synchronized (notificationsLock) {
            try {
                notificationsTable.open();

                // Both columns are added in one transaction so they are committed together.
                notificationsTable.beginTransaction();

                // Add columns
                addColumn(notificationsTable,
                        NOTIFICATION_PERSISTENCY,
                        "integer");
                addColumn(notificationsTable,
                        NOTIFICATION_ACTION_NAME,
                        "string");

                // mark transaction successful so that all queries are committed at once
                notificationsTable.setTransactionSuccessful();

            } catch (Exception ex) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Cannot migrate notification schema for table " +
                            notificationsTable.getName(), ex);
                }
            } finally {
                try {
                    // endTransaction without setTransactionSuccessful, reached after an exception,
                    // leaves the added columns uncommitted.
                    notificationsTable.endTransaction();
                    notificationsTable.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        migrateDataFromVersion0ToVersion1(notificationsTable);
    }

    private void migrateDataFromVersion0ToVersion1(Table notificationsTable) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateDataFromVersion0ToVersion1: " + notificationsTable.getName());
        }

        QueryResult queryResult = null;
        Vector bulkOps = new Vector();

        synchronized (notificationsLock) {
            try {
                notificationsTable.open();

                // First step: retrieve all data
                queryResult = notificationsTable.query();

                // Second step: update data
                int percistencyCol = notificationsTable.getColIndexOrThrow(NOTIFICATION_PERSISTENCY);
                int actionNameCol = notificationsTable.getColIndexOrThrow(NOTIFICATION_ACTION_NAME);

                while (queryResult.hasMoreElements()) {
                    Tuple row = queryResult.nextElement();

                    Tuple updatedRow = notificationsTable.createNewRow(row.getKey());
                    // Existing rows get PERSISTENCY_NONE (-1), which Notification later reads back
                    // as TEMPORARY, and an empty action name.
                    updatedRow.setField(percistencyCol, (long) PERSISTENCY_NONE);
                    updatedRow.setField(actionNameCol, "");

                    // 1 is the update operation
                    Table.BulkOperation op = notificationsTable.new BulkOperation(1, updatedRow);
                    bulkOps.addElement(op);
                }

                if (bulkOps.size() > 0) {
                    try {
                        notificationsTable.bulkOperations(bulkOps);
                    } catch (Exception ex) {
                        if (Log.isLoggable(Log.ERROR)) {
                            Log.error(TAG_LOG, "Cannot migrate data for table " + notificationsTable.getName(), ex);
                        }
                    }
                }
            } catch (Exception ex) {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Cannot migrate data for table " + notificationsTable.getName(), ex);
                }
            } finally {
                try {
                    notificationsTable.close();
                } catch (Exception ex) {
                    // ignore
                }
                try {
                    if (queryResult != null) {
                        queryResult.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
    /**
     * Failures are logged and swallowed so that a column that already exists does not abort the
     * migration.
     */
    private void addColumn(SQLTable table, String columnName, String columnType) {
        try {
            table.addColumn(columnName, columnType);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Failed to add column: " + columnName, e);
            }
            // ignore
        }
    }

    /**
     * Get the column of the storage table
     *
     * @return the column for the table
     */
    protected String[] getColNames() {
        return join(
                NOTIFICATION_COL_NAMES,
                NOTIFICATIONS_COL_NAMES_VERSION_1
        );
    }

    /** 
     * Get the column type of the storage table
     *
     * @return the column type for the table
     */
    protected int[] getColTypes() {
        return join(
                NOTIFICATION_COL_TYPES,
                NOTIFICATION_COL_TYPES_VERSION_1
        );
    }

    /**
     * Null arrays are skipped; e.g. five base names plus two version 1 names give a seven element
     * array.
     */
    private String[] join(String[]... arrays) {
        int length = 0;
        for (String[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }

        List list = new ArrayList(length);
        for (String[] array : arrays) {
            if (array != null) {
                list.addAll(Arrays.asList(array));
            }
        }

        return (String[]) list.toArray(new String[length]);
    }

    /**
     * Same concatenation as the String version; e.g. {1,1,1,0,0} and {1,0} give {1,1,1,0,0,1,0}.
     */
    private int[] join(int[]... arrays) {
        int length = 0;

        for (int[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }

        int[] result = new int[length];
        int pos = 0;
        for (int[] set : arrays) {
            if (set != null) {
                for (int val : set) {
                    result[pos++] = val;
                }
            }
        }

        return result;
    }


    /**
     * Adds a new notification to the storage of notifications.
     */
    public void addNotification(Notification notification) {
        synchronized (notificationsLock) {
            try {
                notificationsTable.open();

                Tuple tuple = createTupleFromNotification(notification);
                notificationsTable.insert(tuple);
                // Observers are notified while the lock is held and the table is open, so an
                // observer calling back into this storage on another thread will wait.
                notifyObservers();
            } catch (Exception ex) {
                // Insert failures are only logged; the caller cannot tell whether the notification
                // was stored.
                Log.error(TAG_LOG, "Failed to add notification", ex);
            } finally {
                try {
                    notificationsTable.close();
                } catch (Exception e) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Retrieves the most recent notification stored in the notification storage.
     */
    public Notification getMostRecentNotification() {
        Notification res = null;
        synchronized (notificationsLock) {
            try {
                notificationsTable.open();
                QueryFilter filter = notificationsTable.createQueryFilter();
                QueryResult queryResult = notificationsTable.query(filter,
                                                                   notificationsTable.getColIndexOrThrow(NOTIFICATION_TIMESTAMP),
                                                                   false);
                if (queryResult.hasMoreElements()) {
                    Tuple latest = queryResult.nextElement();
                    res = createNotificationFromTuple(latest);
                }
                queryResult.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to get most recent notification from storage", ex);
            } finally {
                try {
                    notificationsTable.close();
                } catch (Exception e) {
                    //Ignore
                }

            }
        }
        return res;
    }

    /**
     * Return all stored notifications in an ordered sequence.
     * @param reverseSort true to return the most recent notifications first.
     * @return a Vector with all notifications.
     */
    public Vector getAllNotifications(boolean reverseSort) {
        Vector result = new Vector();
        synchronized (notificationsLock) {
            try {
                notificationsTable.open();
                QueryFilter filter = notificationsTable.createQueryFilter();
                QueryResult queryResult = notificationsTable.query(
                        filter,
                        notificationsTable.getColIndexOrThrow(NOTIFICATION_TIMESTAMP),
                        !reverseSort);

                while (queryResult.hasMoreElements()) {
                    Tuple current = queryResult.nextElement();
                    result.add(createNotificationFromTuple(current));
                }
                queryResult.close();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to retrieve notifications from storage", ex);
            } finally {
                try {
                    notificationsTable.close();
                } catch (Exception e) {
                    //Ignore
                }
            }
        }
        return result;
    }

    /**
     * Counts error or warning notifications newer than the given timestamp that no later success
     * for the same action has cleared. The listener is told only when the count reaches zero.
     */
    public int getHistoryErrorCounter(long resetCounterTimeStamp) {
        Vector notifications = getAllNotifications(true);
        Vector latestNotifications = new Vector();
        for (int i = 0; i < notifications.size(); i++) {
            Notification notification = (Notification) notifications.get(i);
            if (notification.getTimestamp() > resetCounterTimeStamp) {
                latestNotifications.add(notification);
            }
        }
        int noOfUnreadErrors = getUnreadErrorNotificationCounter(getNotificationBySeverity(true, latestNotifications),
                                                                  getNotificationBySeverity(false, latestNotifications));
        if (noOfUnreadErrors == 0 && notificationHistoryCounterListener != null) {
            notificationHistoryCounterListener.onCounterChanged();
        }
        return noOfUnreadErrors;
    }

    /**
     * Each success clears at most one earlier error of the same action and is then removed from
     * okNotifications, which changes the caller's vector. E.g. two errors of action A followed by
     * one success of A leave a count of 1.
     */
    private int getUnreadErrorNotificationCounter(Vector okNotifications, Vector errorNotifications) {
        int counter = errorNotifications.size();
        for (int i = 0; i < errorNotifications.size(); i++) {
            for (int j = 0; j < okNotifications.size(); j++) {
                if (counter > 0 && ((Notification) errorNotifications.get(i)).getTimestamp() < ((Notification) okNotifications.get(j)).getTimestamp()
                         && ((Notification) errorNotifications.get(i)).getActionName().equals(((Notification) okNotifications.get(j)).getActionName())) {
                    counter--;
                    okNotifications.remove(j);
                    break;
                }
            }
        }
        return counter;
    }

    private Vector getNotificationBySeverity(boolean success, Vector allNotifications) {
        Vector notifications = new Vector();
        for (int i = 0; i < allNotifications.size(); i++) {
            Notification notification = (Notification) allNotifications.get(i);
            if (success) {
                if (notification.getSeverity() == Notification.SEVERITY_OK) {
                    notifications.add(notification);
                }
            } else {
                // Warnings count as errors here, since anything that is not SEVERITY_OK is
                // included.
                if (notification.getSeverity() != Notification.SEVERITY_OK) {
                    notifications.add(notification);
                }
            }
        }
        return notifications;
    }

    /**
     * Resets (removes all records) the notification storage.
     */
    public void reset() {
        synchronized (notificationsLock) {
            try {
                notificationsTable.open();
                notificationsTable.reset();
                notifyObservers();
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to reset notifications storage", ex);
            } finally {
                try {
                    notificationsTable.close();
                } catch (Exception e) {
                    //Ignore
                }
            }
        }
    }

    public void registerObserver(NotificationStorageObserver observer) {
        // Duplicates are ignored, so each observer is notified once per change.
        if(!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public void removeObserver(NotificationStorageObserver observer) {
        observers.removeElement(observer);
    }

    private void notifyObservers() {
        NotificationStorageObserver observer;
        for(int i=0; i<observers.size(); i++) {
            observer = (NotificationStorageObserver)observers.elementAt(i);
            observer.notifyChange();
        }
    }

    private Tuple createTupleFromNotification(Notification notification) {
        Tuple tuple = notificationsTable.createNewRow();

        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_TIMESTAMP), notification.getTimestamp());
        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_SEVERITY), notification.getSeverity());
        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_SHORT_MESSAGE), notification.getShortMessage());
        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_DETAILED_MESSAGE), notification.getDetailedMessage());
        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_PERSISTENCY), notification.getPersistency().getValue());
        tuple.setField(notificationsTable.getColIndexOrThrow(NOTIFICATION_ACTION_NAME), notification.getActionName());

        return tuple;
    }

    private Notification createNotificationFromTuple(Tuple tuple) {
        long timestamp = tuple.getLongField(notificationsTable.getColIndexOrThrow(NOTIFICATION_TIMESTAMP));
        int severity = (int)tuple.getLongField(notificationsTable.getColIndexOrThrow(NOTIFICATION_SEVERITY)).longValue();
        String shortMessage = tuple.getStringField(notificationsTable.getColIndexOrThrow(NOTIFICATION_SHORT_MESSAGE));
        String detailedMessage = tuple.getStringField(notificationsTable.getColIndexOrThrow(NOTIFICATION_DETAILED_MESSAGE));
        int persistency = (int)tuple.getLongField(notificationsTable.getColIndexOrThrow(NOTIFICATION_PERSISTENCY)).longValue();
        // The action name may come back null for rows where it was never set.
        String actionName =  tuple.getStringFieldOrNullIfUndefined(notificationsTable.getColIndexOrThrow(NOTIFICATION_ACTION_NAME));

        // Stored notifications always come back with the crouton visible; the stored visibility is
        // not kept.
        return new Notification(timestamp, severity, actionName, shortMessage, detailedMessage, persistency,true);
    }

    public interface NotificationStorageObserver {
        public void notifyChange();
    }

    public interface NotificationHistoryCounterListener {
        public void onCounterChanged();
    }
}
