/*
 * Keeps one connectivity BroadcastReceiver on the application context, shared through a reference
 * count. Each registerReceiver call must be balanced by unregisterReceiver, and the system
 * registration is removed only when the count returns to zero. Listeners sit in a static list that
 * does not depend on registration. On each connectivity broadcast the current network type is
 * queried, and every listener is told either that the network is gone or what the new type is.
 */
package chat.ccsdk.com.chat.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity broadcasts, handed to every registered NetStateListener. One receiver serves the
 * process; it stays registered while any screen has registered it.
 */
public class NetStateReceiver extends BroadcastReceiver {
    private static final List<NetStateListener> listeners = new ArrayList<>();
    private static NetStateReceiver receiver;
    /**
     * Number of registerReceiver calls not yet matched by unregisterReceiver.
     */
    private static int registrations;

    public static void addListener(NetStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(NetStateListener listener) {
        listeners.remove(listener);
    }

    public static void registerReceiver(Context context) {
        registrations++;
        if (receiver == null) {
            receiver = new NetStateReceiver();
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void unregisterReceiver(Context context) {
        // The count is clamped at zero, so an unmatched unregister leaves it at zero rather than
        // negative, and the next register creates a fresh receiver.
        if (registrations > 0) {
            registrations--;
        }
        if (registrations == 0 && receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetWorkUtils.NetType type = NetWorkUtils.getNetType(context);
        // Iterates over a copy, so a listener can add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (NetStateListener listener : new ArrayList<>(listeners)) {
            // NONE means there is no connected active network; every other type, including OTHER,
            // is reported as a type change.
            if (type == NetWorkUtils.NetType.NONE) {
                listener.onNetworkDisconnected();
            } else {
                listener.onNetworkTypeChanged(type);
            }
        }
    }
}
