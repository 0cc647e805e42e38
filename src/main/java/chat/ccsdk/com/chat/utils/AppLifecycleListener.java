/*
 * Sends process foreground and background changes to java.util.Observable observers as Boolean
 * TRUE or FALSE. The single instance is created lazily and registers itself with
 * ProcessLifecycleOwner.
 */
package chat.ccsdk.com.chat.utils;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * Tells its observers when the app comes to the foreground (true) or goes to the background
 * (false), following the process lifecycle.
 */
public class AppLifecycleListener extends Observable implements LifecycleObserver {
    private static AppLifecycleListener instance;

    public static synchronized AppLifecycleListener getInstance() {
        if (instance == null) {
            instance = new AppLifecycleListener();
            final AppLifecycleListener listener = instance;
            Runnable register = new Runnable() {
                @Override
                public void run() {
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(listener);
                }
            };
            // The lifecycle must be observed from the main thread. On other threads registration
            // is posted, so events before it runs are not delivered.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                register.run();
            } else {
                new Handler(Looper.getMainLooper()).post(register);
            }
        }
        return instance;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onForeground() {
        // notifyObservers does nothing unless the changed flag is set first; it clears the flag
        // again.
        setChanged();
        notifyObservers(Boolean.TRUE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onBackground() {
        setChanged();
        notifyObservers(Boolean.FALSE);
    }
}
