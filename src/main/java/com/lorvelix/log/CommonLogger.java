/*
 * Passes messages to android.util.Log at debug, info, warning or error level; only the
 * one-argument debug call uses the shared default tag.
 */
package com.lorvelix.log;

import android.util.Log;

/**
 * App-wide logging front; every call goes to android.util.Log.
 */
public class CommonLogger {
    private static final String DEFAULT_TAG = "lorvelix";

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
