// Stand-in for the plug-in game SDK's helper: keeps the installed plug-in game's folder and version
// in the host's preferences, records each request it gets, and reports through SDKListener.
package com.sportlottery.sdk.replugin;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDKPluginHelper {
    private static final String PREFS = "sdk_plugin_helper";
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Activity activity;
    private final SDKListener listener;

    public SDKPluginHelper(Activity activity, SDKListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** The requests made so far, one line each, e.g. "update(url,folder,false)". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public void startGame(long uid, String address, String serverName, int serverType, int folder, String token,
                          String user, String other, int gameId, int subType, float versionCode) {
        requests.add("startGame(" + uid + "," + address + "," + serverName + "," + serverType + "," + folder + ","
                + token + "," + user + "," + other + "," + gameId + "," + subType + "," + versionCode + ")");
        if (prefs().getString("folder", null) == null) {
            listener.onError(-1, "game not installed");
            return;
        }
        listener.onComplete(0, "started", false);
    }

    public void update(String url, String folder, boolean isAppUpdate) {
        requests.add("update(" + url + "," + folder + "," + isAppUpdate + ")");
        if (url == null || url.isEmpty()) {
            listener.onError(-2, "no update url");
            return;
        }
        prefs().edit().putString("folder", folder).putString("version", url.substring(url.lastIndexOf('/') + 1))
                .apply();
        listener.onComplete(0, "updated", isAppUpdate);
    }

    public void removeGame() {
        requests.add("removeGame()");
        prefs().edit().clear().apply();
    }

    public String getVersionString() {
        requests.add("getVersionString()");
        return prefs().getString("version", "");
    }

    public void killProcess(Activity activity) {
        requests.add("killProcess()");
    }
}
