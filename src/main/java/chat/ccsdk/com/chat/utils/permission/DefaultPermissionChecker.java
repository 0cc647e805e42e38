package chat.ccsdk.com.chat.utils.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class DefaultPermissionChecker implements PermissionChecker {
    @Override
    public boolean hasPermissions(Context context, String... strArr) {
        return Build.VERSION.SDK_INT >= 23 ? hasPermissions(context, Arrays.asList(strArr)) : true;
    }

    @Override
    public boolean hasPermissions(Context context, List<String> list) {
        // Below API 23 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        AppOpsManager appOpsManager = null;
        for (String str : list) {
            // -1 is PERMISSION_DENIED. An empty list passes.
            if (context.checkPermission(str, Process.myPid(), Process.myUid()) == -1) {
                return false;
            }
            String permissionToOp = AppOpsManager.permissionToOp(str);
            if (!TextUtils.isEmpty(permissionToOp)) {
                // Fetched lazily, at most once, and only when a permission maps to an app op.
                if (appOpsManager == null) {
                    appOpsManager = (AppOpsManager) context.getSystemService("appops");
                }
                int checkOpNoThrow = appOpsManager.checkOpNoThrow(permissionToOp, Process.myUid(), context.getPackageName());
                // Only op modes 0 (allowed) and 4 (foreground) pass. Any other mode fails.
                if (checkOpNoThrow != 0 && checkOpNoThrow != 4) {
                    return false;
                }
            }
        }
        return true;
    }
}
