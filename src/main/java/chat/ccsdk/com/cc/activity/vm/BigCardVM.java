package chat.ccsdk.com.cc.activity.vm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

public class BigCardVM extends AndroidViewModel {

    /**
     * "show" or "hide" for the loading overlay.
     */
    public MutableLiveData<String> loadingState = new MutableLiveData<>();
    /**
     * Any value asks for the storage permission needed to save an image.
     */
    public MutableLiveData<Boolean> permissionRequest = new MutableLiveData<>();

    public BigCardVM(@NonNull Application application) {
        super(application);
    }
}
