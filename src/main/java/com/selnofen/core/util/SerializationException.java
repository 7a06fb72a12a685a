package com.selnofen.core.util;

/**
 * Thrown when stored bytes cannot be turned back into an object.
 */
public class SerializationException extends RuntimeException {
  public SerializationException(Throwable cause) {
    super(cause);
  }
}
