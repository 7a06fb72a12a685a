/*
 * Contract for a store that creates, opens, keys and looks up Expirable entries.
 */
package com.selnofen.core.io;

import java.io.FileNotFoundException;

public interface EntryStore<T extends Expirable> {

  T newEntry();

  T openEntry(String key);

  String keyOf(T entry);

  String resolveKey(T entry, String path) throws FileNotFoundException;

  boolean hasEntry(String key);

  T defaultEntry();
}
