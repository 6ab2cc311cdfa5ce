package com.gallavio.client.controller;

/**
 * This is abstract type for a filter which can be used to show/hide items
 * of a model. Filters should be inherited by the subclasses to add the specific
 * parameters to be used in these filters
 */
public abstract class Filter {

    /**
     * Interface to be implemented by all classes that want to support filter creation.
     */
    public interface FilterableItem {
        /**
         * Checks if this item can pass through the given filter.
         * @param filter
         * @return
         */
        public boolean canPassThrough(Filter filter);
    }

    /**
     * Returns true if the filter A is a subfilter of filter B, false otherwise.
     * To implement this comparison, it can be helpful to know if the filter passed
     * as parameter is an instance of the given class. One use case can be for example
     * the following:
     * 
     * <code>
     * public boolean isSubfilterOf(Filter other) {
     *     if(other instanceof SourceFilter) {
     *         SourceFilter fsf = (SourceFilter)other;
     *         String thisSourceId = getSource().getSourceUri();
     *         String thatSourceId = fsf.getSource().getSourceUri();
     *         return thatSourceId.equals(thisSourceId);
     *     }
     *     return false;
     * }
     * </code>
     *
     * In this example, the SourceFilter returns true if the given parameter is
     * a SourceFilter, too, and the two source ids are equals.
     * @param other
     * @return
     */
    public abstract boolean isSubfilterOf(Filter other);
}
