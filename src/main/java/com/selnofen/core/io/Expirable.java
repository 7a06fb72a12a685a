package com.selnofen.core.io;

import java.io.Serializable;

/**
 * Represents an expirable object.
 */
public interface Expirable extends Serializable {
  /**
   * @return Timestamp representing the creation time of this object.
   */
  long getCreatedAt();

  /**
   * @return true if this object is valid at the moment.
   */
  boolean isValid();
}
