package chat.ccsdk.com.cc.activity.vm;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.n;
import android.support.annotation.NonNull;

public class BigCardVM extends AndroidViewModel {

    public n<String> textData = new n<>();
    public n<Boolean> flagData = new n<>();

    public BigCardVM(@NonNull Application application) {
        super(application);
    }
}
