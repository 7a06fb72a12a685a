package com.selnofen.core.log;

/**
 * The core library's logger type.
 */
public interface Log2 {
}
