package com.callenia.util;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the application context for the static helpers the native game calls without one.
 */
public class AppUtil {
    private static Context context;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
