/*
 * Binds device rows from a cursor to device views, numbering Windows and Mac devices separately so
 * each view knows its place among devices of the same kind. bindView collects the names it sees
 * into two sorted sets that live as long as the adapter. It passes the device's 1-based rank in
 * its set, the set's size and a tuple built from the cursor with the stored schema to the binder.
 * newView creates a view through the factory and binds it right away.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.source.Device;
import com.gallavio.client.ui.view.DeviceView;
import com.gallavio.client.ui.view.DeviceViewBinder;
import com.gallavio.client.ui.view.DeviceViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceAdapter extends CursorAdapter {
    
    private static final String TAG_LOG = DeviceAdapter.class.getSimpleName();
    
    private DeviceViewFactory factory;
    private DeviceViewBinder binder;
    /**
     * Kept sorted by name and only ever added to, so a device's position is its alphabetical rank
     * among all names of that type bound so far.
     */
    private SortedSet<String> winDevices = new TreeSet<String>();
    private SortedSet<String> macDevices = new TreeSet<String>();
    
    private Context context;
    
    private TableSchema s;
    
    public DeviceAdapter(Context context, DeviceViewFactory factory, DeviceViewBinder binder, TableSchema s) {
        // Starts with no cursor and with auto-requery off, so rows appear only once a cursor is
        // supplied.
        super(context, null, false);
        this.context = context;
        this.factory = factory;
        this.binder = binder;
        this.s = s;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int idx = cursor.getColumnIndexOrThrow("device_name");
        String name = cursor.getString(idx);
        Device d = new Device(name);
        // These defaults, position -1 and size 1, stay in place for devices that are neither
        // Windows nor Mac.
        int position = -1;
        int size = 1;
        
        if (d.getDeviceType() == Device.DeviceType.WINDOWS_PC) {
            if (!winDevices.contains(d.getName())) {
                winDevices.add(d.getName());
            }    
            // The name is added before the lookup, so it is always found. For example, with A and
            // C already held, binding B gives position 2 and size 3.
            position = findPositionInSet(d.getName(), winDevices);
            size = winDevices.size();
        } else if (d.getDeviceType() == Device.DeviceType.MAC_PC) {
            if (!macDevices.contains(d.getName())) {
                macDevices.add(d.getName());
            }
            size = macDevices.size();
            position = findPositionInSet(d.getName(), macDevices);
        }
        
        Log.debug(TAG_LOG, "FRA - getting device name " + name);
        
        if (view instanceof DeviceView) {
            DeviceView dv = (DeviceView) view;
            // The tuple is built from the cursor's current row using the schema given to the
            // constructor.
            Tuple t = CursorQueryResult.createTuple(cursor, s);
            binder.bindDeviceView(dv, t, position, size);
            dv.setDevice(d);
        } else {
            Log.error(TAG_LOG, "FRA - error binding view, expected DeviceView it is " + view.getClass().getSimpleName());
        }
    }

    /**
     * Returns the 1-based position of name in the set, or -1 if absent.
     */
    private int findPositionInSet(String name, SortedSet<String> set) {
        // Counts from 1 while walking the set in sorted order, so the first name yields 1.
        int count = 0;
        int position = -1;
        
        for (String device : set) {
            count++;
            if (device.equals(name)) {
                position = count;
                break;
            }
        }
        
        return position;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.debug(TAG_LOG, "FRA - creating new view ");
        View v = (View)factory.createDeviceView();
        bindView(v, context, cursor);
        return v;
    }

}
