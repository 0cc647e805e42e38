/*
 * Checks the three permissions in PERMISSIONS and, if any is missing, asks PermissionHelper for
 * just the missing ones, then turns the helper's three outcomes into the two methods of the nested
 * PermissionCallback. If everything is already granted, onGranted is called at once and no helper
 * is created. A rationale outcome maps to onDenied. A denied outcome first opens this app's system
 * details page and then reports onDenied.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks again for the camera, microphone and storage permissions the chat screens need, after the
 * user agreed in the rationale dialog. When one can no longer be asked for, the app's settings
 * page opens and the request counts as denied.
 */
public class PermissionRequester {
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * When nothing is missing, onGranted runs synchronously, before request returns.
     */
    public static void request(final Activity activity, final PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // The nested PermissionCallback shadows the package's top-level type of the same name, so
        // that type has to be written fully qualified here.
        new PermissionHelper(activity).request(missing.toArray(new String[0]),
                new chat.ccsdk.com.chat.utils.permission.PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        callback.onGranted();
                    }

                    @Override
                    public void onRationale(List<String> denied) {
                        callback.onDenied();
                    }

                    @Override
                    public void onDenied(List<String> denied) {
                        // The package URI makes the details-settings action show this app's own
                        // page rather than a list.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                        callback.onDenied();
                    }
                });
    }
}
