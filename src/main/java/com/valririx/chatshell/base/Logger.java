package com.valririx.chatshell.base;

import android.util.Log;

/**
 * Log output of the chat core.
 */
public class Logger {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
