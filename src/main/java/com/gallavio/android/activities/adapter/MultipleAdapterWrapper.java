package com.gallavio.android.activities.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper adapter which hides a list of adapter behind its interface.
 */

public class MultipleAdapterWrapper extends BaseAdapter {
    
    private static final String TAG_LOG = MultipleAdapterWrapper.class.getSimpleName();
    
    private Adapters adapters = new Adapters();

    public MultipleAdapterWrapper() {
        super();
    }

    /**
     * Add new adapter.
     * 
     * @param adapter new adapter
     */
    public void addAdapter(ListAdapter adapter) {
        this.adapters.add(adapter);
        // Every change in a sub adapter is forwarded as a change of the whole wrapper.
        DataSetObserver dso = new DataSetObserverWrapper();
        adapter.registerDataSetObserver(dso);
    }
    
    /**
     * Get the adapter an item belongs to
     *
     * @param itemPosition is the 'flattened' item position
     *
     */
    public ListAdapter getAdapterContainginItem(int itemPosition) {
        // The flattened position walks through the active adapters in insertion order. With counts
        // 3 and 4, position 5 falls in the second adapter at offset 2.
        int offset = itemPosition;
        for (ListAdapter adapter : getAdapters()) {
            int count = adapter.getCount();

            // Empty adapters are skipped. A negative position or one past the total finds nothing
            // and returns null.
            if (offset >= 0 && count > 0) {
                if (offset < count) {
                    return adapter;
                }

                offset -= count;
            }
        }
        return null;
    }
    
    /**
     * Get the adapter containing a given child
     *
     * @param position is the 'flattened' children position
     *
     */
    public ListAdapter getAdapter(int position) {
        // This is the same mapping as getAdapterContainginItem.
        int offset = position;
        for (ListAdapter adapter : getAdapters()) {
            int count = adapter.getCount();

            if (offset >= 0 && count > 0) {
                if (offset < count) {
                    return adapter;
                }

                offset -= count;
            }
        }
        return null;
    }
    
    /**
     * Activates/Deactivates a sub adapter
     *
     * @param adapter The adapter to activate/deactivate
     * @param isActive The adapter state
     */
    
    public void setActive(ListAdapter adapter, boolean isActive) {
        adapters.setActive(adapter, isActive);
        // The wrapper is notified because positions and the total count change when an adapter is
        // toggled.
        notifyDataSetChanged();
    }
    
    /**
     * Checks if a given adapter is active
     *
     * @param adapter The adapter to check
     * @return true is the adapter is active, otherwise false.
     */
    public boolean isActive(ListAdapter adapter) {
        return adapters.isActive(adapter);
    }
    
    private List<ListAdapter> getAdapters() {
        return adapters.getAdapters();
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        int offset = position;
        for (ListAdapter adapter : getAdapters()) {
            int count = adapter.getCount();

            if (offset >= 0 && count > 0) {
                if (offset < count) {
                    return adapter.getItem(offset);
                }

                offset -= count;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : getAdapters()) {
            // Only active adapters are counted, in step with the position mapping.
            count += adapter.getCount();
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // All adapters are counted here, active or not, so the type count stays fixed when
        // adapters are toggled. It is at least 1, as ListView requires.
        int count = 0;
        for (AdapterState adapter : adapters.getAdaptersStateList()) {
            count += adapter.adapter.getViewTypeCount();
        }
        return count > 0 ? count : 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // Type ids are offset by the type counts of all earlier adapters, including inactive ones.
        // With type counts 2 and 3, type 1 of the second adapter becomes 3.
        int typeOffset = 0;
        int result = -1;
        for (AdapterState adapterState : adapters.getAdaptersStateList()) {
            if (adapterState.isActive) {
                int count = adapterState.adapter.getCount();
                // Unlike the other lookups, empty adapters are not skipped here, and the result is
                // -1 when the position is out of range.
                if (position < count) {
                    result = typeOffset + adapterState.adapter.getItemViewType(position);
                    break;
                }
                position -= count;
            }
            typeOffset += adapterState.adapter.getViewTypeCount();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean areAllItemsEnabled() {
        // The answer is false because each sub adapter decides per position whether an item is
        // enabled.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(int position) {
        int offset = position;
        for (ListAdapter adapter : getAdapters()) {
            int count = adapter.getCount();

            if (offset >= 0 && count > 0) {
                if (offset < count) {
                    return adapter.isEnabled(offset);
                }

                offset -= count;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            int offset = position;
            for (ListAdapter adapter : getAdapters()) {
                int count = adapter.getCount();

                if (offset >= 0 && count > 0) {
                    if (offset < count) {
                        // The convertView is handed to the sub adapter as-is, so the type
                        // numbering above is what keeps a reused view with the adapter that
                        // created it.
                        return adapter.getView(offset, convertView, parent);
                    }

                    offset -= count;
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve view", ex);
        }
        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        int offset = position;
        for (ListAdapter adapter : getAdapters()) {
            int count = adapter.getCount();

            if (offset >= 0 && count > 0) {
                if (offset < count) {
                    return adapter.getItemId(offset);
                }

                offset -= count;
            }
        }
        return -1;
    }
    
    private class DataSetObserverWrapper extends DataSetObserver {
        
        /**
         * This method simply forwards the call to 
         * {@link MultipleAdapterWrapper BaseAdapter.notifyDataSetChanged}
         */
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
        
        /**
         * This method simply forwards the call to 
         * {@link MultipleAdapterWrapper BaseAdapter.notifyDataSetInvalidated}
         */
        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
        
    }
    
    /**
     * This class encapsulate a list of ListAdapter and perform administrative
     * tasks and some bookkeeping
     */
    private static class Adapters {
        private ArrayList<AdapterState> adaptersStateList = new ArrayList<AdapterState>();
        /**
         * The active list is cached and rebuilt lazily. It is cleared whenever an adapter's state
         * changes.
         */
        private ArrayList<ListAdapter> active = null;
        
        private Adapters() {
            
        }
        
        /**
         * Add a new adapter to the adapter collection.
         *
         * @param adapter is the adapter to add to this collection
         */
        private void add(ListAdapter adapter) {
            adaptersStateList.add(new AdapterState(adapter, true));
            active = null;
        }
        
        /**
         * Activates/Deactivates a given adapter
         *
         * @param adapter is the adapter to activate/deactivate
         * @param isActive is the adapter state
         */
        private void setActive(ListAdapter adapter, boolean isActive) {
            for (AdapterState state : adaptersStateList) {
                // Adapters are matched by identity, and only the first match is updated.
                if (state.adapter == adapter) {
                    state.isActive = isActive;
                    // Clearing the cache forces getAdapters to rebuild the list of active
                    // adapters.
                    active = null;
                    break;
                }
            }
        }

        /**
         * Checks if a given adapter is active
         *
         * @param adapter is the adapter to check
         * @return true if the adapter is active, otherwise false.
         */
        private boolean isActive(ListAdapter adapter) {
            for (AdapterState state : adaptersStateList) {
                if (state.adapter == adapter) {
                    return state.isActive;
                }
            }
            return false;
        }
        
        /**
         * Returns a list containing only actived adapter(s).
         * 
         * @return a list containing only actived adapter(s).
         */
        private List<ListAdapter> getAdapters() {
            if (active == null) {
                active = new ArrayList<ListAdapter>();

                for (AdapterState state : adaptersStateList) {
                    if (state.isActive) {
                        active.add(state.adapter);
                    }
                }
            }
            
            return active;
        }
        
        /**
         * Returns a list containing all adapter(s).
         * 
         * @return a list containing all adapter(s).
         */
        private List<AdapterState> getAdaptersStateList() {
            return adaptersStateList;
        }
    }
    
    private static class AdapterState {
        boolean isActive = true;
        ListAdapter adapter;
        
        AdapterState(ListAdapter adapter, boolean isActive) {
            this.adapter = adapter;
            this.isActive = isActive;
        }
    }
}
