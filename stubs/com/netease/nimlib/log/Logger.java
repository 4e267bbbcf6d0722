package com.netease.nimlib.log;

import android.util.Log;

/**
 * Stand-in for the host messaging SDK's Logger: hands on to android.util.Log.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
