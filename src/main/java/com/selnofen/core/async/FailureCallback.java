package com.selnofen.core.async;

/**
 * ThrowableCallback that forwards failures to {@link #handleFailure(Throwable)}.
 */
public abstract class FailureCallback<T> extends ThrowableCallback<T> {

  /**
   * Failures go to handleFailure, which does nothing unless a subclass overrides it.
   */
  @Override
  public void onFailure(Throwable e) {
    handleFailure(e);
  }

  /**
   * Handle an exception occurring during async operation.
   * @param ex Error encountered.
   */
  public void handleFailure(Throwable ex) { }
}
