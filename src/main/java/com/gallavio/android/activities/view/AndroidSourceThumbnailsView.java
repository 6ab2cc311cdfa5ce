/*
 * Shows one source as a header (title, counter, sync indicator) above one of four content views: a
 * horizontal strip of thumbnails or a placeholder for the disabled, empty and very-first-empty
 * states. The status field decides which of statusViews is visible, and updateContentView enforces
 * that only that one is shown. Public mutators post their work to the activity's UI thread and
 * move status between the empty states and POPULATED as thumbnails come and go. Thumbnail size and
 * padding are computed lazily and cached in fields where -1 means "not computed", and a
 * configuration change clears the size cache and reapplies it after the next layout.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.DisplayUtil;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;

public class AndroidSourceThumbnailsView extends LinearLayout implements SourceThumbnailsView {
	
	
	/**
	 * Each constant's ordinal indexes statusViews, so the constant order also fixes the order of
	 * the content views added in the constructor.
	 */
	private enum Status {
		POPULATED,
		DISABLED,
		EMPTY,
		VERY_FIRST_EMPTY
	}
	
	private static final String TAG_LOG = AndroidSourceThumbnailsView.class.getSimpleName();
	
	private Widget widget;
	private SourcePlugin sourcePlugin;
	private Activity activity;
	private Localization localization;
	private Customization customization;
	private Configuration configuration;	
	private LinkToMoreView more = null;
    /**
     * -1 means not yet computed; the getters fill these on first use and onConfigurationChanged
     * resets the two sizes to -1.
     */
    private int thumbnailPadding = -1;
    private int thumbnailWidth = -1; 
    private int thumbnailHeight = -1;
	private HorizontalScrollView scrollView;
	private LinearLayout thumbsContainer;

    // It contains the label to display the title and the counter.
    final View bucketSeparatorView;
    
    // Label fields
    private TextView titleView;
    private TextView counterView;
    private View syncProgressView;
    /**
     * After construction this is only read and changed inside runnables posted to the UI thread.
     */
    private Status status;
    
    /**
     * Content status views
     */
    private View[] statusViews = new View[Status.values().length];

	public AndroidSourceThumbnailsView(Widget widget, SourcePlugin source) {
		// The widget's screen must be an Activity, since it is cast both to Context here and to
		// Activity below.
		super((Context)widget.getContainerUiScreen());
		
		this.sourcePlugin = source;
		this.widget = widget;
		this.activity = (Activity)widget.getContainerUiScreen();        
        
        // Initialize the services
        AppInitializer appInitializer = AppInitializer.i(activity.getApplicationContext());
        localization  = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();
        configuration = appInitializer.getConfiguration();        		
		
        scrollView = new HorizontalScrollView(getContext());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        thumbsContainer = (LinearLayout)inflate(getContext(), R.layout.vwallsourcesthumbnailscontainer, null);
        scrollView.addView(thumbsContainer);
		
	    setOrientation(LinearLayout.VERTICAL);
	    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    
	    // Initialize the bucket separator
	    bucketSeparatorView = View.inflate(getContext(), R.layout.vwbucketseparator, null);
        titleView = (TextView) bucketSeparatorView.findViewById(R.id.bucketseparator_lbltitle);
        counterView = (TextView) bucketSeparatorView.findViewById(R.id.bucketseparator_lblcounter);
        syncProgressView = bucketSeparatorView.findViewById(R.id.bucketseparator_syncprogress);

        // Fill status views
        for (Status currentStatus : Status.values()) {
        	// POPULATED reuses the scroll view as its content; every other state gets its own
        	// placeholder whose text depends on that state.
        	if (currentStatus == Status.POPULATED) {
        		statusViews[currentStatus.ordinal()] = scrollView;
        	} else {
        		statusViews[currentStatus.ordinal()] = createPlaceHolderView(activity, currentStatus);
        	}
        }
        
        // Add views to layout
	    addView(bucketSeparatorView);
	    // Children are the separator, then one view per status in ordinal order; all stay attached
	    // and only their visibility changes.
	    for (View v : statusViews) {
	    	addView(v);
	    }       
        
	    // Empty or disabled?
        if (!sourcePlugin.getConfig().getEnabled()) {
            this.status = Status.DISABLED;
        } else if (configuration.getMediaVeryFirstSync()) {
        	this.status = Status.VERY_FIRST_EMPTY;
        } else {
        	this.status = Status.EMPTY;
        }
        
        updateContentView(this.status);
	}
	
	private int getThumbnailPadding() {
		if (thumbnailPadding == -1) {
			thumbnailPadding = customization.getMinSummaryThumbnailPadding();
		}
		return thumbnailPadding;
	}

	/**
	 * Index 0 puts the thumbnail first; on an empty strip 0 is not below the child count, so it is
	 * appended.
	 */
	public void addThumbnail(ThumbnailView thumb, final String newTitle, final String newCounter) {
		addThumbnail(thumb, 0, newTitle, newCounter);
	}
	
	public void addThumbnail(final ThumbnailView thumb, final int index, final String newTitle, final String newCounter) {
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG, "Adding thumbnail to source view");
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View thumbView = (View)thumb.getThumbnailView();
				adjustThumbnailViewProperties(thumbView);
				// Out-of-range indexes append instead of throwing: index 5 with 3 children lands
				// at position 3.
				if (index < 0 || index >= thumbsContainer.getChildCount()) {
					thumbsContainer.addView(thumbView);
				} else {
					thumbsContainer.addView(thumbView, index);
				}
				if (newTitle != null) {
					titleView.setText(newTitle);
				}
				mySetCounter(newCounter);
				
				// The first thumbnail replaces an empty placeholder with the strip; a DISABLED
				// view stays disabled.
				if (status == Status.VERY_FIRST_EMPTY || status == Status.EMPTY) {
					status = Status.POPULATED;
					updateContentView(status);
				}
			}
		});
		// Runs on the calling thread right after posting, not after the runnable; saving false
		// makes later views start in EMPTY instead of VERY_FIRST_EMPTY.
		if (configuration.getMediaVeryFirstSync()) {
			configuration.setMediaVeryFirstSync(false);
			configuration.save();
		}
	}
	
    protected LinearLayout.LayoutParams getThumbnailViewLayoutParams() {
    	// Computed once and reused for every thumbnail until onConfigurationChanged clears the
    	// cache.
    	if (thumbnailHeight == -1 || thumbnailWidth == -1) {
    		thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width);
    		thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_height);
    		
         	int containerWidth = getContainerWidth();
         	if (containerWidth > thumbnailWidth) {
         		// width is how many maximum-size thumbnails fit across, widthPar its fraction.
         		// Screen 1080 with max 200 gives 5.4, fraction 0.4, sizes unchanged. Screen 1020
         		// gives 5.1, fraction 0.1 <= 0.15, norm = 1 - 0.15/5 = 0.97, so width becomes 194
         		// and height shrinks by the same factor; the int compound assignment truncates.
         		float width = containerWidth * 1f / thumbnailWidth * 1f; 
         		float widthPar = width % 1f;
         		
         		// add a margin (15%) if there is space empty at the right
         		float marginPercentage = 0.15f;
         		if (widthPar <= marginPercentage) {
         			// thumbnail sizes will be reduced to fill all the space 
         			// also considering the margin
             		double norm = 1 - marginPercentage / Math.floor(width);
             		thumbnailWidth *= norm; 
             		thumbnailHeight *= norm; 
         		}
         	} 
    	}
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);        
        return lp;
    }

	/**
	 * Uses the full screen width from DisplayUtil, so the result does not depend on this view
	 * having been laid out.
	 */
	private int getContainerWidth() {
		Point size = DisplayUtil.getScreenSize(getContext().getApplicationContext());
        return size.x;
    }
	
	public void showLinkToMore(final OnMoreListener listener) {				
		Log.debug(TAG_LOG, "Showing link to more in source bar");			
		activity.runOnUiThread(new Runnable() {
			public void run() {				
				// The link view is created once and reused; its listener is replaced on each call,
				// and the indexOfChild check keeps it from being added twice.
				if(more == null) {
					more = new LinkToMoreView(getContext(), listener);
					adjustThumbnailViewProperties(more);
				}
				more.setOnMoreListener(listener);
				if (thumbsContainer.indexOfChild(more) == -1) {
					thumbsContainer.addView(more);
				}
			}
		});
		
	}
	
	public void hideLinkToMore() {					
		Log.debug(TAG_LOG, "Hiding link to more in source bar");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(more != null) {
					// The view is kept in more, so a later showLinkToMore reattaches the same
					// instance.
					thumbsContainer.removeView(more);
				}
			}
		});
	}	

	public void replaceThumbnail(final ThumbnailView thumb, final int index) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View thumbView = (View)thumb.getThumbnailView();
				adjustThumbnailViewProperties(thumbView);
                // A NullPointerException during the swap is logged and swallowed so the status
                // update below still runs.
                try {
					thumbsContainer.removeViewAt(index);        	
					thumbsContainer.addView(thumbView, index);
                } catch (NullPointerException npe) {
                	Log.error(TAG_LOG, "Null pointer catched, crash avoided. Replacing thumbnail at position " + index);
                }
                
				if (status == Status.EMPTY || status == Status.VERY_FIRST_EMPTY) {
					status = Status.POPULATED;
					updateContentView(status);
				}                
			}
		});
	}	

	public void removeThumbnail(final int index, final String newTitle, final String newCounter) {		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (index >= 0 && index < thumbsContainer.getChildCount()) {
					thumbsContainer.removeViewAt(index);
				}
				mySetCounter(newCounter);
				
				// Only POPULATED falls back, and always to EMPTY. The child count includes the
				// link-to-more view, so a strip holding only that link stays POPULATED.
				if (status == Status.POPULATED && thumbsContainer.getChildCount() == 0) {
					status = Status.EMPTY;
					updateContentView(status);
				}
				
				if (newTitle != null) {
					// setTitle posts another runnable, so the title changes after this one
					// finishes.
					setTitle(newTitle);
				}
			}
		});
	}
	
	public void setTitle(final String title) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Just update the field
				titleView.setText(title);
			}
		});
	}
	
	/**
	 * Must run on the UI thread. A null counter keeps the old text and shows the label; a blank or
	 * whitespace-only one hides it; anything else is shown as given.
	 */
	private void mySetCounter(String counter) {
		boolean hideCounter = false;
		
		if (counter != null) {
			// Trim the counter and set the status accordingly
			if("".equals(counter.trim())) {
				hideCounter = true;
			} else {
				counterView.setText(counter);
			}							
		}
		counterView.setVisibility(hideCounter ? View.GONE : View.VISIBLE);
	}

	public void setCounter(final String counter) {			
		activity.runOnUiThread(new Runnable() {
			public void run() {				
				mySetCounter(counter);				
			}
		});
	}

	public ThumbnailView createThumbnailView() {
		// The widget's screen is cast to Screen here, so it must implement that as well as being
		// an Activity.
		return sourcePlugin.createSummaryThumbnailView((Screen) widget.getContainerUiScreen());
	}
	
	public void destroy() {
	}
	
	public void resume() {
	}
	
	public void pause() {
	}
	
	public Object getContainerUiScreen() {
		return activity;
	}
	
    public void setEnabled(final boolean enabled) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Re-enabling picks POPULATED or EMPTY by whether the strip has children, never
				// VERY_FIRST_EMPTY; calls that would not change the state do nothing.
				if (enabled && status == Status.DISABLED) {
					if (thumbsContainer.getChildCount() > 0) {
						status = Status.POPULATED;
					} else {
						status = Status.EMPTY;
					}
					updateContentView(status);
				} else if (!enabled && status != Status.DISABLED) {
					status = Status.DISABLED;
					updateContentView(status);
				}
			}
		});
    }
    
    /**
     * The parameter shadows the status field and only toggles the header's progress indicator.
     */
    public void setSyncInProgress(final boolean status) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				syncProgressView.setVisibility(status ? View.VISIBLE : View.GONE);
			}
		});
    }
    
    private void updateContentView(Status newStatus) {    	
    	// Hiding every view before showing one keeps exactly one content view visible.
    	for (View view : statusViews) {
    		view.setVisibility(View.GONE);
    	}
    	statusViews[newStatus.ordinal()].setVisibility(View.VISIBLE);
    }
    
    /**
     * Placeholder is shown when there are no items to present to the user.
     * It contains just some text which depends on the status
     */
	private LinearLayout createPlaceHolderView(Context context, Status status) {
		LinearLayout placeHolder = new LinearLayout(context);
    	inflate(getContext(), R.layout.vwsourceviewplaceholder, placeHolder);    	
    	
    	TextView textView = (TextView)placeHolder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
    	ImageView imageView = (ImageView)placeHolder.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);    	
    	
    	String text;
    	// EMPTY falls through to the last branch; POPULATED never reaches here.
    	if (status == Status.VERY_FIRST_EMPTY) {
			text = localization.getLanguageWithSource("placeholder_empty_view", sourcePlugin.getTag());
    	} else if (status == Status.DISABLED) {
    		text = localization.getLanguageWithSource("source_placeholder_disabled_text", sourcePlugin.getTag());
    	} else {
    		text = localization.getLanguageWithSource("source_placeholder_text", sourcePlugin.getTag());
    	}
		textView.setText(text);
		
		// The customization content is used as an Integer drawable resource id, and the same icon
		// serves every placeholder state.
		int resId = (Integer)customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent();
		imageView.setImageResource(resId);
		return placeHolder;
	}

	public void setSourceOpener(final SourceOpener opener) {
		// The listener goes on the title container only if the separator layout has one; a second
		// call replaces the first listener.
		if (bucketSeparatorView != null) {
		    View titleContainer = bucketSeparatorView.findViewById(R.id.bucketseparator_title_container);
		    if (titleContainer != null) {
		    	titleContainer.setClickable(true); 
		    	titleContainer.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			        	opener.openSource(sourcePlugin);					
					}
				});
		    }		    
		}
	}
	
	private void adjustThumbnailViewProperties(View view) {
		// Each side gets half the padding, so two neighbours are separated by the full amount: 8dp
		// at density 2 is 16px, 8px per side.
		view.setPadding(
				AndroidUtils.dipToPx(getThumbnailPadding(), getContext()) / 2,
				AndroidUtils.dipToPx(getThumbnailPadding(), getContext()) / 2, 
				AndroidUtils.dipToPx(getThumbnailPadding(), getContext()) / 2, 
				AndroidUtils.dipToPx(getThumbnailPadding(), getContext()) / 2);
		
		view.setLayoutParams(getThumbnailViewLayoutParams());
	}
	
	@Override
	protected void onConfigurationChanged(
			android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Waits for the scroll view's next global layout, then clears the cached size and
        // reapplies it to each child that implements ThumbnailView.
        final View view = scrollView;
        ViewTreeObserver vto = view.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override 
            public void onGlobalLayout() { 
            	if (Log.isLoggable(Log.TRACE)) {
            		Log.trace(TAG_LOG, String.format("new width=%d; new height=%d", view.getWidth(), view.getHeight()));
            	}
            	thumbnailWidth = -1;
            	thumbnailHeight = -1;
            	
            	for (int i=0; i<thumbsContainer.getChildCount(); ++i) {
            		View v = thumbsContainer.getChildAt(i);
            		if (v instanceof ThumbnailView) {
            			adjustThumbnailViewProperties(v);
            		}
            	}
            	
                // Both calls remove this listener so it runs once per configuration change; the
                // first is the name used before Jelly Bean.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { 
            	   view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            	} else { 
            	   view.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
            	} 
            } 
        }); 		
	}
	
}
