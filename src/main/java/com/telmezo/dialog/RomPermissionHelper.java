package com.telmezo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Permission quirks of some ROMs: where checkSelfPermission cannot be trusted, and which screen
 * lets the user grant the app's permissions.
 */
public class RomPermissionHelper {
    /**
     * True where the granted state must be checked the hard way (AppOps, opening the camera): before
     * Android 6 and on Meizu and Xiaomi ROMs, whose own permission managers override the answer.
     */
    public static boolean useStrictCheck() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isManufacturer("meizu") || isManufacturer("xiaomi");
    }

    /** Opens the ROM's permission page for this app, else the system's app details page. */
    public static void openPermissionSettings(Activity activity) {
        String pkg = activity.getPackageName();
        Intent intent = null;
        if (isManufacturer("meizu")) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", pkg);
        } else if (isManufacturer("xiaomi")) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg);
        }
        if (intent == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        }
        activity.startActivity(intent);
    }

    private static boolean isManufacturer(String name) {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains(name);
    }
}
