/*
 * Bus message that carries a scan event code together with the source plugin it concerns; both are
 * fixed at construction and can only be read afterwards.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

public class ScanMessage extends BusMessage {

    /**
     * Scan started
     */
    public static final int SCAN_STARTED = 0;
    /**
     * Scan completed
     */
    public static final int SCAN_COMPLETED = 1;
    /**
     * First import completed
     */
    public static final int FIRST_IMPORT_COMPLETED = 2;

    private int code;
    private SourcePlugin sourcePlugin;

    /**
     * The code is meant to be one of the three constants above, but any int is stored without a
     * check.
     */
    public ScanMessage(int code, SourcePlugin sourcePlugin) {
        this.code = code;
        this.sourcePlugin = sourcePlugin;
    }

    public int getCode() {
        return code;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }
}
