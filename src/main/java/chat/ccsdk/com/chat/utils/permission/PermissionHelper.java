/*
 * Requests runtime permissions for one activity. If the checker reports the permissions are
 * already held, the callback's all-granted methods run at once. Otherwise a headless
 * RequestFragment is added; it asks the system in onCreate, then on the result removes itself,
 * splits the answers into granted and denied, and calls back. The permissions and callback live
 * only in the fragment's fields, so a fragment the system recreates finds them null and removes
 * itself without calling back.
 */
package chat.ccsdk.com.chat.utils.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests of one activity; the result comes through a headless fragment.
 */
public class PermissionHelper {
    private static final String TAG = "chat_permission_helper";
    private final Activity activity;
    private final PermissionChecker checker = new DefaultPermissionChecker();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void request(String[] permissions, PermissionCallback callback) {
        if (checker.hasPermissions(activity, permissions)) {
            callback.onGranted();
            callback.onAllGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Headless fragment that asks for the permissions and reports the answer. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // The request code is fixed and is not checked in onRequestPermissionsResult, since
            // each fragment makes only one request.
            requestPermissions(permissions, 2);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            // Removal comes first, so the fragment is detached whatever the callback does.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean rationale = false;
            for (int i = 0; i < results.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                    // If any denied permission may still be asked for again, rationale becomes
                    // true, and the whole denied list then goes to onRationale instead of
                    // onDenied.
                    rationale |= shouldShowRequestPermissionRationale(names[i]);
                }
            }
            // Success requires at least one result and no denial.
            if (results.length > 0 && denied.isEmpty()) {
                callback.onGranted();
                callback.onAllGranted();
                return;
            }
            if (results.length == 0) {
                // An empty results array, which the system can deliver when the request is
                // interrupted, reports every requested permission as denied. The callback then
                // gets an empty granted list and onDenied, because rationale stays false.
                denied.addAll(Arrays.asList(permissions));
            }
            callback.onGranted(granted);
            if (rationale) {
                callback.onRationale(denied);
            } else {
                callback.onDenied(denied);
            }
        }
    }
}
