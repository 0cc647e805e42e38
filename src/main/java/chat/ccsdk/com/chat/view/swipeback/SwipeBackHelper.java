package chat.ccsdk.com.chat.view.swipeback;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Window helpers for swipe-back screens.
 */
public class SwipeBackHelper {

    /**
     * Makes the activity's window translucent so the screen below shows while swiping.
     */
    public static void convertToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true);
            return;
        }
        try {
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                    Class.forName("android.app.Activity$TranslucentConversionListener"),
                    Class.forName("android.app.ActivityOptions"));
            method.setAccessible(true);
            method.invoke(activity, null, null);
        } catch (Exception ignored) {
            // The window stays opaque; swiping still works.
        }
    }
}
