package com.gallavio.client.notification;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;

/**
 * Simple wrapper class of a text-base notification object.
 */
public class Notification {

    protected long timestamp;
    protected int severity;
    protected String shortMessage;
    protected String detailedMessage;

    // Persistency of the notification.
    protected PersistencyType persistency;

    // The actionName store the name of the action that produced the
    // notification. This is used to build the crouton message.
    protected String actionName;

    // This field is used to choose if the Crouton is going to be displayed or not.
    protected boolean showCrouton;

    // Symbolic constants to represent possible notification severity
    public static final int SEVERITY_OK = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;

    /**
     * Only sets the timestamp; every other field keeps its Java default, so persistency is null
     * and a later getPersistency().equals(...) call in toCroutonContent would throw.
     */
    protected Notification() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Creates a notification with given severity, short and detailed description.
     * The notification is set to have the current time as timestamp.
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     */
    public Notification(int severity,
                        String shortDesc,
                        String detailedDesc) {
        // Uses an empty action name, persistency 0 (TEMPORARY) and a visible crouton by default.
        this(System.currentTimeMillis(), severity, "", shortDesc, detailedDesc, 0, true);
    }

    /**
     * Creates a notification with given timestamp, severity, short and detailed
     * description.
     * @param timestamp the time of the event in millis since epoch
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     */
    public Notification(long timestamp,
            int severity,
            String shortDesc,
            String detailedDesc) {
        this(timestamp, severity, "", shortDesc, detailedDesc, 0, true);
    }

    /**
     * Creates a notification with given action name, severity, short and detailed description.
     * The notification is set to have the current time as timestamp.
     * The action name is the name of the action that creates this notification
     * @param actionName the name of the action that creates this notification
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     */
    public Notification(String actionName,
                        int severity,
                        String shortDesc,
                        String detailedDesc,
                        int persistencyValue) {
        // This overload and the next differ only in the order of the first two parameters, so a
        // call can pick either by the static types of its arguments.
        this(System.currentTimeMillis(), severity, actionName, shortDesc, detailedDesc, persistencyValue, true);
    }

    /**
     * Creates a notification with given action name, severity, short and detailed description.
     * The notification is set to have the current time as timestamp.
     * The action name is the name of the action that creates this notification
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param actionName the name of the action that creates this notification
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     */
    public Notification(int severity,
                        String actionName,
                        String shortDesc,
                        String detailedDesc,
                        int persistencyValue) {
        this(System.currentTimeMillis(), severity, actionName, shortDesc, detailedDesc, persistencyValue, true);
    }

    /**
     * Creates a notification with given action name, severity, short and detailed description.
     * The notification is set to have the current time as timestamp.
     * The action name is the name of the action that creates this notification
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param actionName the name of the action that creates this notification
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     * @param showCrouton boolean true if you want to show the crouton
     */
    public Notification(int severity,
                        String actionName,
                        String shortDesc,
                        String detailedDesc,
                        int persistencyValue,
                        boolean showCrouton) {

        this(System.currentTimeMillis(), severity, actionName, shortDesc, detailedDesc, persistencyValue, showCrouton);
    }

    /**
     * Creates a notification with given timestamp, severity, short (displayed)
     * and detailed (message) description.
     * @param timestamp the time of the event in millis since epoch
     * @param severity the severity of the notification as one of the symbolic
     *        constants: SEVERITY_OK for a regular notification SEVERITY_WARNING
     *        for a notification that deserves to be performed with warning or
     *        SEVERITY_ERROR for an actual error notification.
     * @param shortDesc a short descripition of the notification
     * @param detailedDesc a detailed description of the notification
     */
    public Notification(long timestamp,
            int severity,
            String actionName,
            String shortDesc,
            String detailedDesc,
            int persistency,
            boolean showCrouton) {

        this.timestamp = timestamp;
        this.severity = severity;
        this.actionName = actionName;
        this.shortMessage = shortDesc;
        this.detailedMessage = detailedDesc;
        // Any value other than 1 maps to TEMPORARY, so a stored -1 becomes TEMPORARY and is
        // written back as 0 next time.
        this.persistency = PersistencyType.valueOf(persistency);
        this.showCrouton = showCrouton;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSeverity() {
        return severity;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Get the short message for the current notification.
     * @return the short message
     */
    public String getShortMessage() {
        return shortMessage;
    }

    /**
     * Get the detailed description of the notification.
     * @return the detailed description
     */
    public String getDetailedMessage() {
        return detailedMessage;
    }

    public PersistencyType getPersistency() {
        return persistency;
    }

    public boolean getCroutonVisibility() {
        return showCrouton;
    }

    /**
     * Returns null when the crouton is hidden, so callers must check for null before use.
     */
    public CroutonContent toCroutonContent(Localization localization) {
        CroutonContent croutonContent = null;

        if (getCroutonVisibility()) {
            String text = localization.getLanguage("error_message_generic");
            // The action name replaces every ${ACTION} placeholder; a null action name makes
            // replace throw, so notifications shown as croutons need a non-null name.
            text = text.replace("${ACTION}", getActionName());
            croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
            croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
            // Only PERMANENT yields a permanent crouton; TEMPORARY crouton content is dismissible.
            croutonContent.setPermanent(getPersistency().equals(PersistencyType.PERMANENT));
            croutonContent.setOnClick(CroutonContent.NO_SPECIAL_ACTION);
        }

        return croutonContent;
    }

    /**
     * Enum type for the persistency property.
     */
    public enum PersistencyType {
        /**
         * The int values are what the storage writes to the persistency column, so changing them
         * changes the meaning of stored rows.
         */
        PERMANENT(1),
        TEMPORARY(0);

        private int persistencyValue;

        private PersistencyType(int persistencyValue) {
            this.persistencyValue = persistencyValue;
        }

        public int getValue() {
            return this.persistencyValue;
        }

        /**
         * Unknown values default to TEMPORARY rather than failing, e.g. valueOf(7) and valueOf(-1)
         * both give TEMPORARY.
         */
        static public PersistencyType valueOf(int persistencyValue) {
            PersistencyType persistencyType = TEMPORARY;
            switch(persistencyValue){
                case 1:
                    persistencyType = PERMANENT;
                    break;
                case 0:
                default:
                    persistencyType = TEMPORARY;
            }
            return persistencyType ;
        }
    }
}
