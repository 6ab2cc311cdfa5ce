package com.gallavio.android.source;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceBarView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * Base class of the Android source plugins. It gives the plugins the application context (already
 * available while {@link SourcePlugin#init} runs, since it comes from the platform environment),
 * the URI of the platform content provider holding the source items, and builds the Android
 * views of the source.
 */
public abstract class AndroidSourcePlugin extends SourcePlugin {

    /**
     * The platform content provider URI of the items of this source, null if there is none.
     */
    private Uri providerUri;

    public AndroidSourcePlugin(int id, String tag) {
        super(id, tag);
    }

    /**
     * @return the application context
     */
    public Context getAppContext() {
        // This cast holds only when the Android platform environment is the one installed.
        return ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).getAppContext();
    }

    public Uri getProviderUri() {
        return providerUri;
    }

    protected void setProviderUri(Uri providerUri) {
        this.providerUri = providerUri;
    }

    /**
     * The items open in the platform app that shows them (an external viewer or player); the
     * player starts idle.
     */
    @Override
    protected ItemPlayer createItemPlayer() {
        return new AndroidItemPlayer(controller, this, ItemPlayer.STATUS_IDLE);
    }

    /**
     * The source bar views are built with the parent widget and this plugin.
     */
    @Override
    protected SourceBarView createSourceBarViewNewInstance(Class sourceBarViewClass, Widget parent)
    throws Exception {
        // Each source bar view class needs a public (Widget, SourcePlugin) constructor. Otherwise
        // getConstructor throws NoSuchMethodException, which reaches the caller.
        return (SourceBarView)sourceBarViewClass.getConstructor(Widget.class, SourcePlugin.class)
                .newInstance(parent, this);
    }

    /**
     * The thumbnail views are built with the screen's activity, the summary flag (true) and the
     * rounded corners flag.
     */
    @Override
    protected ThumbnailView createSummaryThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailedView) throws Exception {
        return createThumbnailView(thumbnailViewClass, screen, true, useRoundedCornersInDetailedView);
    }

    /**
     * The thumbnail views are built with the screen's activity, the summary flag (false) and the
     * rounded corners flag.
     */
    @Override
    protected ThumbnailView createDetailedThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailedView) throws Exception {
        return createThumbnailView(thumbnailViewClass, screen, false, useRoundedCornersInDetailedView);
    }

    private ThumbnailView createThumbnailView(Class thumbnailViewClass, Screen screen,
            boolean summary, boolean rounded) throws Exception {
        // The screen's UI object must be an Activity, as BasicAccountActivity's own getUiScreen
        // returns.
        Activity activity = (Activity)screen.getUiScreen();
        // getConstructor matches parameter types exactly, so the view class needs a constructor
        // with boxed Boolean parameters. One declared with primitive boolean is not found.
        return (ThumbnailView)thumbnailViewClass
                .getConstructor(Activity.class, Boolean.class, Boolean.class)
                .newInstance(activity, Boolean.valueOf(summary), Boolean.valueOf(rounded));
    }
}
