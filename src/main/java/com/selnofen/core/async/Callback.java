package com.selnofen.core.async;

/**
 * Represents a generic callback.
 * @param <T> Return value.
 * @param <E> Error object.
 */
public interface Callback<T, E> {

  /**
   * Handle return value.
   * @param object Operation result.
   */
  void onSuccess(T object);

  /**
   * Handle a failed operation.
   * @param ex Error encountered.
   */
  void onFailure(E ex);
}
