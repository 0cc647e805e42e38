/*
 * Static helpers for an Activity's status bar and window. They make the activity translucent
 * through reflection on non-public Activity members, read the status bar height from the framework
 * dimension, test and set window flags, and read the screen height. The methods share no state.
 */
package chat.ccsdk.com.cc.view.statusbar;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class StatusBarUtils {
    /**
     * 设置activity透明状态栏
     */
    public static void setTranslucent(Activity activity) {
        // API 21 and above use the convertToTranslucent overload that also takes ActivityOptions;
        // older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            setTranslucentLollipop(activity);
        } else {
            setTranslucentLegacy(activity);
        }
    }

    // convertToTranslucent 是隐藏方法，只能通过反射调用
    public static void setTranslucentLegacy(Activity activity) {
        // Any Throwable, including a missing method or class, is swallowed, so on failure the call
        // returns quietly and the caller gets no signal.
        try {
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The listener type is matched by part of its simple name; if several nested classes
            // match, the last one wins.
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz);
            method.setAccessible(true);
            // Wrapping null in an Object array passes one null argument; a bare null would be
            // taken as no arguments at all.
            method.invoke(activity, new Object[]{null});
        } catch (Throwable t) {

        }
    }

    // 反射调用 convertToTranslucent，并传入当前的 ActivityOptions
    private static void setTranslucentLollipop(Activity activity) {
        try {
            // The activity's current ActivityOptions are fetched first so they can be passed back
            // into convertToTranslucent; failures here are swallowed the same way.
            Method activityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            activityOptions.setAccessible(true);
            Object options = activityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            method.setAccessible(true);
            method.invoke(activity, null, options);
        } catch (Throwable t) {

        }
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no such dimension, so the method then
        // returns 0.
        if (resId > 0) {
            statusBarHeight =
                    context.getResources().getDimensionPixelSize(resId);
        }
        return statusBarHeight;
    }

    /**
     * 获取是否全屏
     */
    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager
                .LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams
                .FLAG_FULLSCREEN;
    }

    /**
     * 获取是否透明状态栏
     */
    public static boolean isTranslucentStatus(Activity activity) {
        return (activity.getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager
                .LayoutParams.FLAG_TRANSLUCENT_STATUS;
    }


    /**
     * 设置为全屏
     */
    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setStatusBarTransparent(Activity activity) {
        // On API 21 and above the translucent flag is cleared and the bar color set to
        // transparent; on 19 and 20 the translucent flag is added instead; below 19 nothing
        // changes.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static int getScreenHeight() {
        // Uses the system Resources, so the value comes from the device display metrics rather
        // than any activity or window.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
