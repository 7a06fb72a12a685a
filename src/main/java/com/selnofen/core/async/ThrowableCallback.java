package com.selnofen.core.async;

/**
 * Represents a basic callback.
 * @param <T> Expected return value.
 */
public abstract class ThrowableCallback<T> implements Callback<T, Throwable> { }
