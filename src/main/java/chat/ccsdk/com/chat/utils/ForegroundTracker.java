/*
 * Records the most recently resumed activity through resume and pause calls that callers must
 * forward, and sets an activity's status-bar colour. The activity is held only weakly, so
 * getResumedActivity returns null once that activity is paused or garbage-collected.
 */
package chat.ccsdk.com.chat.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Knows which SDK screen is in front, and colours status bars.
 */
public class ForegroundTracker {
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    public static void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    public static void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the recorded one, so a late pause from an older
        // screen does not erase a newer screen that has already resumed.
        if (resumed.get() == activity) {
            resumed = new WeakReference<>(null);
        }
    }

    /**
     * The SDK screen in front, or null.
     */
    public static Activity getResumedActivity() {
        return resumed.get();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Below Lollipop this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
