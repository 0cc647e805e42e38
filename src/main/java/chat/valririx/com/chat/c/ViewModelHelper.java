/*
 * Builds ViewModelProviders that all share one lazily created static ViewModelStore, so ViewModels
 * obtained through it outlive any single Activity or Fragment and stay for the whole process,
 * since nothing here clears the store.
 */
package chat.valririx.com.chat.c;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

/**
 * @description：用于创建ViewModel
 */
public class ViewModelHelper {
    private static ViewModelStore viewModelStore;

    /**
     * The lazy creation is not synchronized; the MainThread annotations on the callers are what
     * keep it to a single instance.
     */
    private static ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            viewModelStore = new ViewModelStore();
        }
        return viewModelStore;
    }

    @MainThread
    public static ViewModelProvider forApplication(@NonNull Application application) {
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory
                .getInstance(application);
        return create(factory);
    }

    @MainThread
    public static ViewModelProvider create(@NonNull ViewModelProvider.Factory factory) {
        return new ViewModelProvider(getViewModelStore(), factory);
    }
}
