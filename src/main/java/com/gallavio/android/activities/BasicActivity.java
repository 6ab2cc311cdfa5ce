package com.gallavio.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.androidsync.R;
import com.gallavio.client.ui.CroutonContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the application's screens. On resume and pause it tells the display manager which
 * screen is current and reports the visit to the monitor. A screen whose showCrouton() is true
 * shows the croutons (notice banners) of the display manager at the top of its content.
 */
public class BasicActivity extends SherlockFragmentActivity {

    private static final String TAG_LOG = BasicActivity.class.getSimpleName();

    private static MonitorHelper monitorHelper;

    /** The banners shown on this screen, by crouton id */
    private final Map<Long, View> croutonViews = new HashMap<Long, View>();
    private LinearLayout croutonBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer.i(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppInitializer.i(this).getDisplayManager().screenResumed(this);
        Monitor monitor = getMonitor();
        if (monitor != null) {
            monitor.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        AppInitializer.i(this).getDisplayManager().screenPaused(this);
        Monitor monitor = getMonitor();
        if (monitor != null) {
            monitor.onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppInitializer.i(this).getDisplayManager().screenStopped(this);
    }

    /**
     * @return true if this screen shows croutons
     */
    protected boolean showCrouton() {
        return false;
    }

    private Monitor getMonitor() {
        synchronized (BasicActivity.class) {
            if (monitorHelper == null) {
                monitorHelper = new MonitorHelper(AppInitializer.i(this).getCustomization());
            }
            return monitorHelper.getMonitor();
        }
    }

    /**
     * Makes the banners on this screen match the given croutons (none if the screen does not
     * show croutons). Must run on the UI thread.
     */
    void showCroutons(List<CroutonContent> croutons) {
        if (!showCrouton()) {
            return;
        }
        Map<Long, CroutonContent> wanted = new HashMap<Long, CroutonContent>();
        for (CroutonContent content : croutons) {
            wanted.put(content.getId(), content);
        }
        Iterator<Map.Entry<Long, View>> it = croutonViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, View> entry = it.next();
            if (!wanted.containsKey(entry.getKey())) {
                croutonBar.removeView(entry.getValue());
                it.remove();
            }
        }
        for (CroutonContent content : croutons) {
            if (!croutonViews.containsKey(content.getId())) {
                View banner = createCroutonView(content);
                getCroutonBar().addView(banner);
                croutonViews.put(content.getId(), banner);
            }
        }
    }

    private LinearLayout getCroutonBar() {
        if (croutonBar == null) {
            croutonBar = new LinearLayout(this);
            croutonBar.setOrientation(LinearLayout.VERTICAL);
            addContentView(croutonBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return croutonBar;
    }

    private View createCroutonView(final CroutonContent content) {
        TextView banner = new TextView(this);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setText(content.getText());
        boolean error = content.getCategory() == CroutonContent.CroutonCategory.ERROR_NOTIFICATION;
        banner.setBackgroundColor(content.getBackgroundColor() != CroutonContent.DEFAULT_COLOR
                ? content.getBackgroundColor() : (error ? Color.rgb(204, 0, 0) : Color.DKGRAY));
        banner.setTextColor(content.getForegroundColor() != CroutonContent.DEFAULT_COLOR
                ? content.getForegroundColor() : Color.WHITE);
        if (content.getImage() != CroutonContent.NO_IMAGE) {
            Object image = content.getImage().getContent();
            int imageId = image instanceof Integer ? (Integer) image : R.drawable.notification_warning;
            banner.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
            banner.setCompoundDrawablePadding(padding);
        }
        banner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content.onClick();
            }
        });
        return banner;
    }
}
