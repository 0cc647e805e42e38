/*
 * Reads the active network from the system ConnectivityManager and reports whether it is connected
 * and, if so, which kind of network it is.
 */
package chat.ccsdk.com.chat.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity queries.
 */
public class NetWorkUtils {

    public enum NetType {
        WIFI,
        MOBILE,
        OTHER,
        NONE
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static NetType getNetType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected, for example one still connecting, counts as
        // NONE, the same as having no active network.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetType.MOBILE;
            // Any type other than Wi-Fi or mobile, such as Ethernet or Bluetooth, maps to OTHER.
            default:
                return NetType.OTHER;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager gives null, which both public methods treat as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
