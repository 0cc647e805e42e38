/*
 * Shows short toasts from either a string or a string resource; show is another name for the
 * resource form.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        // Uses the application context, so the toast does not keep a reference to the caller's
        // activity.
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }
}
