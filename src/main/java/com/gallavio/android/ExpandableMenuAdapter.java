/*
 * Turns an ActionBarSherlock Menu into the two-level data an expandable list needs: each visible
 * top-level item becomes a group, and its visible submenu items become that group's children.
 * rebuild copies the menu into an ordered map, and the position-based getters walk that map, so
 * groups keep menu order. Views are inflated from layouts and then styled per item: disabled
 * groups are faded, the history entry shows an error counter, and the item matching checkedMenuId
 * gets the checked background. setMenu and setCheckedMenuId change this shared state and call
 * notifyDataSetChanged so the list redraws.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

	private static final String TAG_LOG = ExpandableMenuAdapter.class.getName();

	/**
	 * The menu items
	 * 
	 * A LinkedHashMap is used so the order is preserved
	 */
	private LinkedHashMap<MenuItem, Vector<MenuItem>> menuMap;

	/**
	 * The menu instance
	 */
	private Menu menu;

	private Context context;

	/**
	 * Id of the highlighted item. It starts at 0, so a checkable item whose id is 0 is drawn as
	 * checked until another id is set.
	 */
	private int checkedMenuId = 0;

	public ExpandableMenuAdapter(Context ctx, Menu newMenu) {
		menuMap = new LinkedHashMap<MenuItem, Vector<MenuItem>>();
		menu = newMenu;
		context = ctx;

		rebuild();
	}

	/**
	 * Clears and refills menuMap from the current menu. A hidden top-level item is dropped along
	 * with all its children. A visible item without a submenu still gets an empty Vector, so
	 * getChildrenCount returns 0 instead of failing on a missing entry.
	 */
	public void rebuild() {
		menuMap.clear();
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				menuMap.put(item, new Vector<MenuItem>());
				if (item.hasSubMenu()) {
					for (int j = 0; j < item.getSubMenu().size(); ++j) {
						MenuItem submenu = item.getSubMenu().getItem(j);
						if (submenu.isVisible()) {
							menuMap.get(item).add(submenu);
						}
					}
				}
			}
		}
	}

	/**
	 * The map must be rebuilt before notifying, because the list reads menuMap when it redraws.
	 */
	public void setMenu(Menu newMenu) {
		menu = newMenu;
		rebuild();
		notifyDataSetChanged();
	}

	private Context getContext() {
		return context;
	}

	@Override
	public MenuItem getChild(int groupPosition, int childPosition) {
		MenuItem group = getGroup(groupPosition);

		// Children are looked up by their group item. An out-of-range childPosition makes
		// Vector.get throw.
		Vector<MenuItem> subItems = menuMap.get(group);
		return subItems.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getItemId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		MenuItem item = getChild(groupPosition, childPosition);
		// A non-null convertView is a recycled row, so the label, icon and background below must
		// each be set again rather than assumed.
		if (convertView == null) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "convertView was null, inflating it from xml ");
			}
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.slidingmenuchilditem, null);
		}

		TextView sliding_menu_item_label = (TextView) convertView
				.findViewById(R.id.sliding_menu_item_label);
        sliding_menu_item_label.setText(item.getTitle());
        
        ImageView sliding_menu_item_icon = (ImageView)convertView.findViewById(R.id.sliding_menu_item_icon);
        if (item.getIcon() != null) {
            sliding_menu_item_icon.setImageDrawable(item.getIcon());
        } else {
        	sliding_menu_item_icon.setVisibility(View.INVISIBLE);
        }
        // The checked background applies only when the id matches and the item is checkable;
        // otherwise the row falls back to the dark background.
        if (item.getItemId() == checkedMenuId && item.isCheckable()) {
        	convertView.setBackgroundResource(R.drawable.slidingmenu_checked_item);
        } else {
        	convertView.setBackgroundResource(R.drawable.slidingmenu_dark_item);
        }
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		MenuItem item = getGroup(groupPosition);
        return menuMap.get(item).size();
	}

	@Override
	public MenuItem getGroup(int groupPosition) {
		
		// Position lookup is a linear walk over the map's insertion order. A position past the end
		// returns null: with 3 groups and groupPosition 5, the loop stops after 3 steps, hasNext
		// is false, and null comes back.
		Iterator<MenuItem> i = menuMap.keySet().iterator();
		
		for (int p = 0; p < groupPosition && i.hasNext(); ++p) {
			i.next();
		}

		return i.hasNext()?i.next():null;
	}

	@Override
	public int getGroupCount() {
		return menuMap.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroup(groupPosition).getGroupId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		MenuItem item = getGroup(groupPosition);

		if (convertView == null) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "view not found in menuviewmap, generating view for menu item " + item.getTitle());
			}
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.slidingmenuitem, null);
		}

		Localization localization = AppInitializer.i(context).getLocalization();

		// Timestamp of the last counter reset, defaulting to 0 when none was stored. It is passed
		// along so the history error count is taken relative to that reset.
		long resetHistoryCounterTimestamp = context.getSharedPreferences("fnblPref", Context.MODE_PRIVATE).getLong("reset_history_counter_time_stamp", 0);

		TextView slidingMenuCounter = (TextView) convertView
				.findViewById(R.id.sliding_menu_item_counter);

		// The history entry is recognised by comparing its title with the localized history label.
		// The counter is shown only when the count is above 0, and it is hidden on every other row
		// because rows are recycled.
		if(item.getTitle().equals(localization.getLanguage("actionbar_action_history"))) {
			int historyCounter = NotificationStorage.getInstance().getHistoryErrorCounter(resetHistoryCounterTimestamp);
			slidingMenuCounter.setVisibility(historyCounter>0?View.VISIBLE:View.GONE);
			slidingMenuCounter.setText(String.valueOf(historyCounter));
		} else {
			slidingMenuCounter.setVisibility(View.GONE);
		}

		TextView sliding_menu_item_label = (TextView) convertView
				.findViewById(R.id.sliding_menu_item_label);
		sliding_menu_item_label.setText(item.getTitle());

		ImageView sliding_menu_item_icon = (ImageView) convertView
				.findViewById(R.id.sliding_menu_item_icon);
		if (item.getIcon() != null) {
			sliding_menu_item_icon.setImageDrawable(item.getIcon());
		} else {
			sliding_menu_item_icon.setVisibility(View.INVISIBLE);
		}

		// Disabled items are drawn at half opacity. Before Honeycomb, View.setAlpha is
		// unavailable, so the alpha (255*0.5 = 127) is applied to the text colour and to the icon
		// drawable instead. The enabled branch restores full opacity because a recycled row may
		// have been faded.
		if (!item.isEnabled()) {
			float alpha = 0.5f;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				int color = sliding_menu_item_label.getCurrentTextColor();
				sliding_menu_item_label.setTextColor(Color.argb((int) (255*alpha), Color.red(color), Color.green(color), Color.blue(color)));
				Drawable d = sliding_menu_item_icon.getDrawable();
				d.setAlpha((int) (255 * alpha));
				sliding_menu_item_icon.setImageDrawable(d);
			} else {
				sliding_menu_item_label.setAlpha(alpha);
				sliding_menu_item_icon.setAlpha(alpha);
			}
		} else {
			sliding_menu_item_label.setTextColor(context.getResources()
					.getColor(R.color.slidingmenu_text));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Drawable d = sliding_menu_item_icon.getDrawable();
				d.setAlpha(255);
				sliding_menu_item_icon.setImageDrawable(d);
			} else {
				sliding_menu_item_icon.setColorFilter(null);
				sliding_menu_item_label.setAlpha(1f);
				sliding_menu_item_icon.setAlpha(1f);
			}
		}

		// Items backed by a source plugin get the dark background, and other items get the light
		// one. The checked background is set afterwards, so it overrides both.
		AppInitializer appInitializer = AppInitializer.i(context);
		Controller controller = appInitializer.getController();
		// Items backed by a source plugin use the dark background
		if (controller.getSourcePluginManager().getSource(
				item.getItemId()) != null) {
			convertView.setBackgroundResource(R.drawable.slidingmenu_dark_item);
		} else {
			convertView
					.setBackgroundResource(R.drawable.slidingmenu_light_item);
		}
		if (item.getItemId() == checkedMenuId && item.isCheckable()) {
			convertView.setBackgroundResource(R.drawable.slidingmenu_checked_item);
		}
		return convertView;
	}
	
	/**
	 * Matches on group id, not item id, and returns the first group whose group id equals that of
	 * the item found. It returns 0 when no group matches.
	 */
	public int getGroupPositionOfMenuItem(int menuItemId) {
		MenuItem item = getItem(menuItemId);
		for (int i = 0; i < getGroupCount(); i++) {
			if(item.getGroupId() == getGroup(i).getGroupId()) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Searches each group and then that group's children, in map order, stopping at the first item
	 * whose id equals menuId. It returns null when nothing matches.
	 */
	public MenuItem getItem(long menuId) {

		Log.debug(TAG_LOG, "searching item with id " + menuId);

		MenuItem returnValue = null, previousItem = null;

		for (Iterator<MenuItem> i = menuMap.keySet().iterator(); i.hasNext() && returnValue == null;) {
			previousItem = i.next();
			if (menuId == previousItem.getItemId()) {
				returnValue = previousItem;
			}

			Vector<MenuItem> l = menuMap.get(previousItem);
			for (Iterator<MenuItem> j = l.iterator(); j.hasNext()&& returnValue == null;) {
				previousItem = j.next();
				if (menuId == previousItem.getItemId()) {
					returnValue = previousItem;
				}
			}
		}

		if (returnValue != null) {
			Log.debug(TAG_LOG, "returning  " + returnValue);
		} else {
			Log.debug(TAG_LOG, "returning  null :(");
		}

		return returnValue;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (MenuItem i : menuMap.keySet()) {
			if (!i.isEnabled()) {
				return false;
			}

			Vector<MenuItem> l = menuMap.get(i);
			for (Iterator<MenuItem> j = l.iterator(); j.hasNext();) {
				MenuItem c = j.next();
				if (!c.isEnabled()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true only when the id changes to an item that exists and is checkable. Setting the
	 * current id again returns false and skips the redraw.
	 */
	public boolean setCheckedMenuId(int itemId) {
		if (itemId != checkedMenuId) {
			MenuItem found = findItemById(itemId);
			if (found != null && found.isCheckable()) {
				checkedMenuId = itemId;
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	public int getCheckedMenuId() {
		return checkedMenuId;
	}

	/**
	 * Same search order as getItem, but without logging. It returns the first match, or null.
	 */
	private MenuItem findItemById(int itemId) {
		for (MenuItem item : menuMap.keySet()) {
			if (item.getItemId() == itemId) {
				return item;
			}

			Vector<MenuItem> childItems = menuMap.get(item);
			for (MenuItem child : childItems) {
				if (child.getItemId() == itemId) {
					return child;
				}
			}
		}

		return null;
	}

}
