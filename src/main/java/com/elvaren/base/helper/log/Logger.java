/*
 * Thin wrappers over android.util.Log: each method passes its message through String.valueOf, so a
 * null logs as "null", and forwards it at debug, verbose, info, warning or error level.
 */
package com.elvaren.base.helper.log;

import android.util.Log;

/** The app's debug log: every level goes to android.util.Log under one tag unless a tag is given. */
public class Logger {
    /**
     * The tag used by every method that takes no tag argument.
     */
    public static final String TAG = "gpulumera";

    public static void log(String msg) { Log.d(TAG, String.valueOf(msg)); }
    public static void logDebug(String msg) { Log.d(TAG, String.valueOf(msg)); }
    public static void b(String msg) { Log.d(TAG, String.valueOf(msg)); }
    public static void d(String msg) { Log.d(TAG, String.valueOf(msg)); }
    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void debug(String msg) { Log.d(TAG, String.valueOf(msg)); }
    public static void debug(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    /**
     * Element 1 of a new Throwable's stack trace is the frame that called trace, so this logs the
     * caller's class, method and line.
     */
    public static void trace() { Log.v(TAG, new Throwable().getStackTrace()[1].toString()); }
    public static void verbose(String msg) { Log.v(TAG, String.valueOf(msg)); }
    public static void info(String msg) { Log.i(TAG, String.valueOf(msg)); }
    public static void warn(String msg) { Log.w(TAG, String.valueOf(msg)); }
    public static void e(String msg) { Log.e(TAG, String.valueOf(msg)); }
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    public static void error(String msg) { Log.e(TAG, String.valueOf(msg)); }
    public static void clear() { }
}
