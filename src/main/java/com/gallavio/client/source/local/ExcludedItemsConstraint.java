package com.gallavio.client.source.local;

/**
 * Interface for classes implementing excluded items constraints
 */
public interface ExcludedItemsConstraint extends LocalItemsConstraint {
}
