package com.gallavio.client.source.local;

/**
 * Interface for classes implementing digital life constraints
 */
public interface DigitalLifeConstraint extends LocalItemsConstraint {
}
