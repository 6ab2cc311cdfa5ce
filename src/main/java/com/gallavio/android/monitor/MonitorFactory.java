package com.gallavio.android.monitor;

/**
 *
 * This factory is used to initialize monitoring solutions in applications
 */
public class MonitorFactory {

    public static final String MONITOR_CAPPTAIN = "capptain";
    public static final String MONITOR_EMPTY = "";

    /**
     * This method is used to init a suitable object Monitor according to Customization
     *
     * @param monitorType the monitoring framework to initialize
     *
     * @return a initialized object Monitor
     */
    public Monitor getMonitorByFactory(String monitorType) {
        // A null type yields null rather than EmptyMonitor, so callers must check the result.
        Monitor readyMonitor;
        readyMonitor = null;

        if (monitorType == null) {
            return readyMonitor;
        }

        // Matching ignores case; any other value, the empty string included, disables monitoring.
        if (monitorType.equalsIgnoreCase("capptain")) {
            readyMonitor = new CapptainMonitor();
        } else {
            readyMonitor = new EmptyMonitor();
        }

        return readyMonitor;
    }
}
