/*
 * Reports whether the app holds every requested permission. Below Android M, both overloads return
 * true without checking anything. From M on, each permission must pass the runtime check for this
 * process and uid. If the platform maps the permission to an app operation, that operation's mode
 * must also be allowed or foreground. The first failure returns false.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class DefaultPermissionChecker implements PermissionChecker {
    @Override
    public boolean hasPermissions(Context context, String... permissions) {
        // The varargs form wraps the array as a list and delegates to the list overload.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? hasPermissions(context, Arrays.asList(permissions)) : true;
    }

    @Override
    public boolean hasPermissions(Context context, List<String> permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppOpsManager appOpsManager = null;
        for (String permission : permissions) {
            // An empty list passes.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
            // Permissions with no app operation skip the second check; the AppOpsManager is
            // fetched once, on the first permission that has one.
            String permissionToOp = AppOpsManager.permissionToOp(permission);
            if (!TextUtils.isEmpty(permissionToOp)) {
                if (appOpsManager == null) {
                    appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                }
                int checkOpNoThrow = appOpsManager.checkOpNoThrow(permissionToOp, Process.myUid(), context.getPackageName());
                if (checkOpNoThrow != AppOpsManager.MODE_ALLOWED && checkOpNoThrow != AppOpsManager.MODE_FOREGROUND) {
                    return false;
                }
            }
        }
        return true;
    }
}
