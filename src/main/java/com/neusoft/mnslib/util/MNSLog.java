package com.neusoft.mnslib.util;

import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;

/**
 * Logging util
 */
public class MNSLog {

    /**
     * No log
     */
    public static final int LOG_LEVEL_NONE = 0;

    /**
     * Error log
     */
    public static final int LOG_LEVEL_ERR = 1;

    /**
     * Warning log
     */
    public static final int LOG_LEVEL_WARN = 2;

    /**
     * Info log
     */
    public static final int LOG_LEVEL_INFO = 4;

    /**
     * Debug log
     */
    public static final int LOG_LEVEL_DEBUG = 8;

    /**
     * Verbose log
     */
    public static final int LOG_LEVEL_VERBOSE = 16;

    /**
     * Log level
     */
    private static final int LOG_LEVEL;

    static {
        // The level is read once when the class loads, so the MNSNotifier config must exist before
        // the first log call, and later config changes are not seen.
        LOG_LEVEL = MNSNotifier.getConfig().logLevel();
    }

    /**
     * Log error
     *
     * @param tag Log tag
     * @param msg Message
     */
    public static void e(final String tag, final String msg) {
        // Levels are compared as ordered thresholds, not bit masks. For example, level 4 enables
        // error, warning and info, and level 0 disables all output.
        if (LOG_LEVEL >= LOG_LEVEL_ERR) {
            Log.e(tag, msg);
        }
    }

    /**
     * Log error
     *
     * @param tag Log tag
     * @param msg Message
     * @param tr Throwable
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        if (LOG_LEVEL >= LOG_LEVEL_ERR) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Log warning
     *
     * @param tag Log tag
     * @param msg Message
     */
    public static void w(final String tag, final String msg) {
        if (LOG_LEVEL >= LOG_LEVEL_WARN) {
            Log.w(tag, msg);
        }
    }

    /**
     * Log warning
     *
     * @param tag Log tag
     * @param msg Message
     * @param tr Throwable
     */
    public static void w(final String tag, final String msg, final Throwable tr) {
        if (LOG_LEVEL >= LOG_LEVEL_WARN) {
            Log.w(tag, msg, tr);
        }
    }

    /**
     * Log info
     *
     * @param tag Log tag
     * @param msg Message
     */
    public static void i(final String tag, final String msg) {
        if (LOG_LEVEL >= LOG_LEVEL_INFO) {
            Log.i(tag, msg);
        }
    }

    /**
     * Log info
     *
     * @param tag Log tag
     * @param msg Message
     * @param tr Throwable
     */
    public static void i(final String tag, final String msg, final Throwable tr) {
        if (LOG_LEVEL >= LOG_LEVEL_INFO) {
            Log.i(tag, msg, tr);
        }
    }

    /**
     * Log debug
     *
     * @param tag Log tag
     * @param msg Message
     */
    public static void d(final String tag, final String msg) {
        if (LOG_LEVEL >= LOG_LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log debug
     *
     * @param tag Log tag
     * @param msg Message
     * @param tr Throwable
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        if (LOG_LEVEL >= LOG_LEVEL_DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Log verbose
     *
     * @param tag Log tag
     * @param msg Message
     */
    public static void v(final String tag, final String msg) {
        if (LOG_LEVEL >= LOG_LEVEL_VERBOSE) {
            Log.v(tag, msg);
        }
    }

    /**
     * Log verbose
     *
     * @param tag Log tag
     * @param msg Message
     * @param tr Throwable
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        if (LOG_LEVEL >= LOG_LEVEL_VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }
}
