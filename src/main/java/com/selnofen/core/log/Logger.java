package com.selnofen.core.log;

/**
 * The core library's own logger, separate from the app's static loggers.
 */
public class Logger implements Log2 {
}
