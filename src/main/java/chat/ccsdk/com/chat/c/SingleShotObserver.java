/*
 * Observer that subscribes itself to a LiveData when constructed and unsubscribes after its first
 * onChanged delivery or on detach, whichever comes first. Clearing source afterwards turns both
 * paths into no-ops on repeat calls.
 */
package chat.ccsdk.com.chat.c;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

/**
 * Auto remove from LiveData after onChanged called first time.
 * Attach to owner; if owner is null, it observes forever.
 */
public class SingleShotObserver<T> implements Observer<T> {

    private LiveData<T> source;

    /**
     * With observeForever, a LiveData that already holds a value delivers it during this call, so
     * onChanged can run before the constructor returns.
     */
    @MainThread
    public SingleShotObserver(LiveData<T> source, @Nullable LifecycleOwner owner) {
        this.source = source;
        if (owner != null) {
            this.source.observe(owner, this);
        } else {
            this.source.observeForever(this);
        }
    }

    @Override
    @CallSuper
    public void onChanged(@Nullable T t) {
        if (source != null) {
            source.removeObserver(this);
            source = null;
        }
    }

    public void detach() {
        if (source != null) {
            source.removeObserver(this);
            source = null;
        }
    }
}
