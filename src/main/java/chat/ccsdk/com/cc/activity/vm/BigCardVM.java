package chat.ccsdk.com.cc.activity.vm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

public class BigCardVM extends AndroidViewModel {

    public MutableLiveData<String> textData = new MutableLiveData<>();
    public MutableLiveData<Boolean> flagData = new MutableLiveData<>();

    public BigCardVM(@NonNull Application application) {
        super(application);
    }
}
