// Stand-in for TedPermission's transparent activity: requests the permissions, remembers that
// they were asked for, hands the answer to the waiting listener and closes.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TedPermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_KEY = "listener_key";
    private static final Map<Integer, PermissionListener> listeners = new HashMap<>();
    private static int nextKey;

    static synchronized void start(Context context, String[] permissions, PermissionListener listener) {
        int key = nextKey++;
        listeners.put(key, listener);
        Intent intent = new Intent(context, TedPermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_KEY, key);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Asks for every permission passed, with no rationale dialog; TedPermission asks only
            // for those not yet granted and can show a rationale first.
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener;
        synchronized (TedPermissionActivity.class) {
            listener = listeners.remove(getIntent().getIntExtra(EXTRA_KEY, -1));
        }
        SharedPreferences.Editor asked = getSharedPreferences(TedPermission.PREFS, MODE_PRIVATE).edit();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            asked.putBoolean(permissions[i], true);
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        asked.apply();
        finish();
        overridePendingTransition(0, 0);
        if (listener != null) {
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                // TedPermission can first show a deny dialog pointing to settings; this stub
                // reports at once.
                listener.onPermissionDenied(denied);
            }
        }
    }
}
