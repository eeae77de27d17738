/*
 * Thin static wrappers over android.util.Log. One-argument forms log under the fixed tag
 * "lordavia", and two-argument forms log under the caller's tag. d, log and debug make the same
 * debug-level call; print and info write at info level; verbose, error and warn write at their own
 * levels.
 */
package com.lordavia.lib.util;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class Logger {
    private static final String TAG = "lordavia";

    public static void d(String msg) { Log.d(TAG, msg); }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void log(String msg) { Log.d(TAG, msg); }

    public static void log(String tag, String msg) { Log.d(tag, msg); }

    public static void debug(String msg) { Log.d(TAG, msg); }

    public static void debug(String tag, String msg) { Log.d(tag, msg); }

    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void print(String msg) { Log.i(TAG, msg); }

    public static void verbose(String tag, String msg) { Log.v(tag, msg); }

    public static void error(String msg) { Log.e(TAG, msg); }

    public static void warn(String msg) { Log.w(TAG, msg); }
}
