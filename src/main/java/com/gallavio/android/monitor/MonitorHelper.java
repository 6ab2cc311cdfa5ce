/*
 * Lazily builds and caches a Monitor that MonitorFactory chooses from the framework name supplied
 * by Customization.
 */
package com.gallavio.android.monitor;

import com.gallavio.client.customization.Customization;

/**
 *
 * Helper for monitoring solutions
 */
public class MonitorHelper {

    private static final String TAG_LOG = MonitorHelper.class.getSimpleName();

    private Monitor monitor;

    private final Customization customization;

    public MonitorHelper(Customization customization) {
        this.customization = customization;
    }

    public Monitor getMonitor() {
        // When the framework name is null, the factory returns null, so monitor stays null and
        // every call repeats the lookup and returns null.
        if (monitor == null) {
            setMonitor();
        }
        return monitor;
    }

    public void setMonitor() {
        MonitorFactory monitorFactory = new MonitorFactory();
        monitor = monitorFactory.getMonitorByFactory(customization.getMonitorFramework());
    }
}
