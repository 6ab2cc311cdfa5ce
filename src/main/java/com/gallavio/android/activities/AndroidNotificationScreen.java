package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidNotificationScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.ui.NotificationScreen;

import java.util.Vector;

/**
 * The notification history (screen NOTIFICATION_SCREEN_ID): the results of syncs, uploads,
 * deletions, shares and errors, newest first, each with its time. Tapping one shows its details;
 * "clear all" empties the history. Opening the screen clears the pending error flag.
 */
public class AndroidNotificationScreen extends BasicActivity implements NotificationScreen {

    private AndroidNotificationScreenController controller;
    private ArrayAdapter<Notification> adapter;
    private Localization localization;
    private boolean clearHistoryVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actnotification);
        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();

        ListView list = (ListView) findViewById(R.id.notification_list);
        list.setEmptyView(findViewById(R.id.notification_lblempty));
        adapter = new ArrayAdapter<Notification>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Notification notification = getItem(position);
                String message = notification.getShortMessage() != null ? notification.getShortMessage() : "";
                if (notification.getActionName() != null) {
                    message = message.replace("${ACTION}", notification.getActionName());
                }
                ((TextView) row.findViewById(android.R.id.text1)).setText(message);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        localization.getDate(notification.getTimestamp()) + " "
                        + localization.getTime(notification.getTimestamp()));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                controller.notificationPressed(adapter.getItem(position));
            }
        });

        controller = new AndroidNotificationScreenController(this, appInitializer.getController());
        controller.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onDestroy() {
        controller.screenDestroyed();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menuid_notification_clearall).setVisible(clearHistoryVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_notification_clearall) {
            controller.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------- NotificationScreen

    /**
     * Called on the UI thread.
     */
    public void setNotifications(Vector notifications) {
        adapter.clear();
        for (Object notification : notifications) {
            adapter.add((Notification) notification);
        }
    }

    public void setClearHistoryVisibility(Boolean visibility) {
        clearHistoryVisible = visibility;
        invalidateOptionsMenu();
    }

    /**
     * Callable from any thread.
     */
    @Override
    public void invalidateOptionsMenu() {
        runOnUiThread(new Runnable() {
            public void run() {
                AndroidNotificationScreen.super.invalidateOptionsMenu();
            }
        });
    }

    public int getScreenId() {
        return Controller.NOTIFICATION_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
