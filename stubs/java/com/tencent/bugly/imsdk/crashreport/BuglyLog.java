/*
 * Stand-in for the Bugly logger bundled with Tencent's IM SDK: writes to the Android log
 * (local, in-process).
 */
package com.tencent.bugly.imsdk.crashreport;

import android.util.Log;

public class BuglyLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
