package com.gallavio.android;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.services.Service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Maps share services to share-submenu item ids and back, through a single static table.
 */
public class ShareSubmenuHelper {

    private static final HashMap<String, Integer> menuIdFromServiceName =
            new HashMap<String, Integer>();

    static {
        /* This is a map from service name to menu id used for the share submenu */
        menuIdFromServiceName.put("facebook", R.id.menuid_sent_to_facebook);
        menuIdFromServiceName.put("flickr", R.id.menuid_sent_to_flickr);
        menuIdFromServiceName.put("mail", R.id.menuid_share_via_email);
        menuIdFromServiceName.put("mms", R.id.menuid_share_via_mms);
        menuIdFromServiceName.put("picasa", R.id.menuid_sent_to_picasa);
        menuIdFromServiceName.put("twitter", R.id.menuid_sent_to_twitter);
        menuIdFromServiceName.put("youtube", R.id.menuid_sent_to_youtube);

        /* Add new entries for new share options */
    }

    private ShareSubmenuHelper() {
    }

    public static int getMenuId(Service service) {
        String name = service.getServiceName();
        // A service missing from the table gets the generic share menu id.
        return  menuIdFromServiceName.containsKey(name) ? menuIdFromServiceName.get(name) : R.id.menuid_share;
    }

    /**
     * Find the ShareDialogOption corresponding to the given menuId from an array
     * of ShareDialogOption.
     * @param shareOptions array of ShareDialogOption
     * @param menuId id of the selected submenu item
     * @return ShareDialogOption corresponding to the given menuId or null if not found
     */
    public static ShareDialogOption findShareOptionFromMenuId(ShareDialogOption[] shareOptions,
        int menuId) {
        String serviceName = getServiceNameFromMenuId(menuId);
        if(null != serviceName) {
            // Returns the first option whose service name matches; shareOptions must not be null
            // when the menu id is known.
            for (ShareDialogOption shareDialogOption : shareOptions) {
                if(shareDialogOption.getService().getServiceName().equals(serviceName)) {
                    return shareDialogOption;
                }
            }
            // not found
            return null;
        } else {
            // no service name for this menu id
            return null;
        }
    }

    /**
     * Get the service name corresponding to the given menuId.
     * @param menuId the selected submenu item id
     * @return the corresponding service name or null if not found
     */
    public static String getServiceNameFromMenuId(int menuId) {
        Set<String> keys = menuIdFromServiceName.keySet();
        Iterator<String> i = keys.iterator();
        String key = null;
        while (i.hasNext()) {
            key = i.next();
            // Comparing an Integer with an int unboxes the map value, so this is a numeric
            // comparison. The search is linear; if two names shared an id, which one is returned
            // depends on HashMap iteration order.
            if(menuIdFromServiceName.get(key) == menuId)
                return key;
        }
        return null;
    }

}
