/*
 * A bus message saying that PIM data changed, carrying the source plugin it concerns.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

public class PimChangedMessage extends BusMessage {
    
    private SourcePlugin sourcePlugin;

    public PimChangedMessage(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public SourcePlugin getSource() {
        return sourcePlugin;
    }
    
}
