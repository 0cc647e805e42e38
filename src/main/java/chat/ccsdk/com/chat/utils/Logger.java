/*
 * Thin static wrappers over android.util.Log: d and debug both log at debug level, info logs at
 * info level, and log logs at verbose level.
 */
package chat.ccsdk.com.chat.utils;

import android.util.Log;

/**
 * The SDK's log lines.
 */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }
}
