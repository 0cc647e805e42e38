package chat.ccsdk.com.chat.activity.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import chat.ccsdk.com.chat.bean.LocalAppMessageBean;

import com.google.gson.Gson;

import imcore.Imcore;

/**
 * State of one chat screen, shared by the activity and its adapter.
 */
public class YsServiceVM extends ViewModel {
    /**
     * The open session; null until it is found or created.
     */
    public Imcore.AppSession session;
    /**
     * true shows the loading dialog, false hides it.
     */
    public MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    /**
     * Each value is shown in a warning dialog.
     */
    public MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /**
     * Team name the screen was opened with, later the last title shown.
     */
    public String sessionKey;
    /**
     * true while older history may still be loaded.
     */
    public boolean firstLoad = true;
    /**
     * The message just beyond the loaded page, compared with the edge row for its timestamp.
     */
    public LocalAppMessageBean message;
    public int displayCount;
    public int pendingCount;
    private Gson gson;

    public void setSelectedMessage(LocalAppMessageBean message) {
        this.message = message;
    }

    public Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
