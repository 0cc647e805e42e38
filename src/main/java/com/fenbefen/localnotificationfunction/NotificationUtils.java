/*
 * Checks whether notifications are allowed, shows a two-button prompt, and opens the screen where
 * the user can allow them. The three work independently, and callers combine them.
 */
package com.fenbefen.localnotificationfunction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the app may post notifications, and the way to the settings that allow it.
 */
public class NotificationUtils {
    public static boolean isNotificationEnabled(Context context) {
        // False when the user has blocked this app's notifications.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static AlertDialog showDialog(Context context, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create();
        // The dialog is shown before it is returned, so the caller gets a live dialog it can
        // dismiss. A button with a null listener still closes it.
        dialog.show();
        return dialog;
    }

    /** The app's notification settings (Android 8+), else its app details page. */
    public static void openNotificationSettings(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
