package com.selnofen.core.storage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps one entry.
 */
public interface EntryStorage<T> {

  /**
   * Stores {@code entry}, replacing the one stored before.
   */
  void newEntry(T entry) throws IOException;

  /**
   * @return the stored entry, or null if it cannot be read.
   * @throws FileNotFoundException If nothing is stored.
   * @throws com.selnofen.core.util.SerializationException If the stored bytes are not an entry.
   */
  T openEntry() throws FileNotFoundException;
}
