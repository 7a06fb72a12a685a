package com.selnofen.core.Exceptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports exceptions that the core library handles without passing them on.
 */
public final class ExceptionReporter {
  private static final Logger LOG = Logger.getLogger("com.selnofen.core");

  private ExceptionReporter() { }

  /**
   * Logs the exception with its stack trace.
   */
  public static void report(Throwable thrown) {
    LOG.log(Level.WARNING, String.valueOf(thrown), thrown);
  }
}
