/*
 * Holds a string key and value with a use counter, and is valid only while its expiry timestamp is
 * in the future and its use limit, if set, is not yet reached.
 */
package com.selnofen.core.io;

import com.selnofen.core.log.Logger;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A serializable key/value entry that expires by time or by number of uses.
 */
public class CachedEntry implements Expirable {
  private String key;
  private String value;
  private int useCount;
  private int maxUses;
  private long createdAt;
  private long expiresAt;

  static {
    new Logger();
  }

  public CachedEntry(String key, String value, long expiresAt) {
    this(key, value, System.currentTimeMillis(), expiresAt);
  }

  public CachedEntry(String key, String value, long createdAt, long expiresAt) {
    // Applies a default limit of 3 uses.
    this(key, value, createdAt, expiresAt, 3);
  }

  public CachedEntry(String key, String value, long createdAt, long expiresAt, int maxUses) {
    this.key = key;
    this.value = value;
    this.useCount = 0;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
    this.maxUses = maxUses;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  /**
   * Pre-increments and returns the new count, so the first call returns 1; it does not check
   * validity.
   */
  public int recordUse() {
    return ++this.useCount;
  }

  @Override
  public long getCreatedAt() {
    return createdAt;
  }

  @Override
  public boolean isValid() {
    // Strictly greater, so an entry expiring exactly now is already invalid.
    boolean validByDate = expiresAt > System.currentTimeMillis();
    // A maxUses of zero or less disables the limit; with 3 the entry stays valid after two uses
    // and fails once the third recordUse makes the count 3.
    boolean validByUsage = maxUses <= 0 || maxUses > this.useCount;
    return validByDate && validByUsage;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }
}
