/*
 * Adapts a vector of contacts, each a name plus a phone number or email attribute, to a drop-down
 * list and filters it as the user types. The constructor and setContactList keep two vectors:
 * contactList, which getCount, getItem and getView read, and cloneContactList, a shallow copy that
 * filtering searches. The filter's background step builds a new vector of matches from the copy.
 * Its result step then swaps that vector into contactList and notifies observers, so the full list
 * survives repeated filtering.
 */
package com.gallavio.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.services.ContactShareViaService;

import java.util.Vector;

public class ContactPickerAdapter extends ArrayAdapter<ContactShareViaService> implements Filterable {

    /**
     * Vector currently shown; filter results replace it, so it may hold only a subset of
     * cloneContactList.
     */
    private Vector<ContactShareViaService> contactList;
    /**
     * Full snapshot that filtering searches; only the constructor and setContactList refresh it.
     */
    private Vector<ContactShareViaService> cloneContactList;
    private LayoutInflater layoutInflater;

    /**
     * View holder kept as the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class Holder {
        public TextView name;
        public TextView attribute;
    }

    public ContactPickerAdapter(Context context, int textViewResourceId,
                                Vector<ContactShareViaService> contactList) {
        // No objects are passed to the superclass, so its own storage stays empty; this is why
        // getCount and getItem are overridden to read contactList.
        super(context, textViewResourceId);
        this.contactList = contactList;

        // Vector.clone copies the element references, so a later swap of contactList for filter
        // results does not shrink this copy.
        cloneContactList = (Vector<ContactShareViaService>) this.contactList.clone();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public ContactShareViaService getItem(int i) {
        return contactList.get(i);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row is available, so a row is inflated and its two
        // TextViews are cached in a Holder.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.chipsmultiautocompleteviewdropdownlistitems, null);

            holder = new Holder();

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.attribute = (TextView) convertView.findViewById(R.id.attribute);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ContactShareViaService contactShareViaService =  getItem(position);

        holder.name.setText(contactShareViaService.getName());
        holder.attribute.setText(contactShareViaService.getAttribute());

        return convertView;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Values is null when the constraint was blank, and in that case whatever list is
                // currently shown stays on screen.
                if (filterResults.values != null) {
                    contactList = (Vector<ContactShareViaService>) filterResults.values;
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString ="";

                if (constraint == null) {
                    filterString = "";
                } else {
                    filterString = constraint.toString().toLowerCase();
                }

                FilterResults results = new FilterResults();

                // Only a non-blank constraint filters, and the match ignores case because both
                // sides are lowercased; for example, typing "Ann" becomes "ann" and matches the
                // name "Joanna" or any attribute containing "ann".
                if (!TextUtils.isEmpty(filterString.trim())) {

                    Vector<ContactShareViaService> filterList = new Vector<ContactShareViaService>();

                    // Searches the full copy rather than contactList, so each new constraint is
                    // tested against every contact.
                    for (ContactShareViaService c : cloneContactList) {

                        ContactShareViaService contact = c;

                        // search by name or by attribute (phone number or email)
                        if (contact.getName().toLowerCase().contains(filterString) || contact.getAttribute().toLowerCase().contains(filterString)) {
                            filterList.add(contact);
                        }
                    }

                    results.values = filterList;
                    results.count = filterList.size();

                }

                return results;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((ContactShareViaService)resultValue).getName();
            }

        };

        return filter;
    }


    /**
     * Replaces both vectors and refreshes the view; any current filter result is dropped until the
     * next filtering pass.
     */
    public void setContactList(Vector<ContactShareViaService> contactList) {

        this.contactList = contactList;
        cloneContactList = (Vector<ContactShareViaService>) this.contactList.clone();
        notifyDataSetChanged();

    }


}
