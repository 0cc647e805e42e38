/*
 * Contract for testing whether a context holds the given permissions, taking them either as
 * varargs or as a list.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.content.Context;

import java.util.List;

/**
 * Whether permissions are held.
 */
public interface PermissionChecker {
    boolean hasPermissions(Context context, String... permissions);

    boolean hasPermissions(Context context, List<String> permissions);
}
