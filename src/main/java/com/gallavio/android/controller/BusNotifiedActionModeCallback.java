package com.gallavio.android.controller;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * A callback to be passed to the action mode in order to react to these events, i.e. creating and
 * destroying the action mode. The events are forwarded to the bus.
 */
public class BusNotifiedActionModeCallback implements ActionMode.Callback {

    /**
     * Returning false aborts the action mode, yet the created message has already been posted on
     * the bus.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Bus.getInstance().sendMessage(new ActionModeCreatedBusMessage(mode));
        return false;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Listeners can match this message with the earlier created message through the ActionMode it
     * carries.
     */
    public void onDestroyActionMode(ActionMode mode) {
        Bus.getInstance().sendMessage(new ActionModeDestroyedBusMessage(mode));
    }

    /**
     * Private base class, so bus handlers tell the two events apart by their public subclasses.
     */
    private class ActionModeBusMessage extends BusMessage {
        private ActionMode mode;

        public ActionModeBusMessage(ActionMode mode) {
            this.mode = mode;
        }

        public ActionMode getActionMode() {
            return mode;
        }
    }

    public class ActionModeCreatedBusMessage extends ActionModeBusMessage {
        public ActionModeCreatedBusMessage(ActionMode mode) {
            super(mode);
        }
        // No other information required to send
    }

    public class ActionModeDestroyedBusMessage extends ActionModeBusMessage {
        public ActionModeDestroyedBusMessage(ActionMode mode) {
            super(mode);
        }
        // No other information required to send
    }
}
