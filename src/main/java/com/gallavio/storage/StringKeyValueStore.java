package com.gallavio.storage;

import java.io.IOException;

/**
 * A persistent map of strings. Changes are kept in memory until save().
 */
public interface StringKeyValueStore {

    /**
     * @return the value of key, null if there is none
     */
    public String get(String key);

    /**
     * put and remove change only memory. Nothing is stored until save(), and load() drops unsaved
     * changes.
     */
    public void put(String key, String value);

    public void remove(String key);

    /**
     * Replaces the values in memory with the stored ones.
     */
    public void load() throws IOException;

    /**
     * Stores the values in memory, dropping stored keys that were removed.
     */
    public void save() throws IOException;

    /**
     * Removes every value, in memory and stored.
     */
    public void reset() throws IOException;
}
