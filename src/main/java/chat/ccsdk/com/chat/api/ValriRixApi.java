/*
 * Starts the chat core and logs in one user for each installation, with the id kept in the chat
 * folder. It prepares folders and sends the server config as JSON, then tells the core about the
 * network and environment. Two observers then decide the login result together. A status observer
 * reports success or failure from the core's status. The login answer reports failure only when it
 * is null and no status has been reported yet. A shared flag makes the callback fire once,
 * whichever of the two comes first.
 */
package chat.ccsdk.com.chat.api;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.constants.AppPaths;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.net.NetWorkUtils;

import com.valririx.chatshell.core.ChatkitCore;

import imcore.Imcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the chat core and logs the device's chat user in.
 */
public class ValriRixApi extends CCSdkApi {
    private static final String TAG = "ValriRixApi";
    private static final String USER_FILE = "chat_user";

    /**
     * Starts the core with the server addresses, syncs the app's environment and logs in. The
     * callback hears once: true when the core reports the connection up, false when the login gets
     * no answer or the core reports an error. The login listener hears each successful login.
     */
    public static void imInit(Context context, String hostname, String ip, String apiDomain, boolean isDebug,
                              String appID, String name, String chatDir, Imcore.AppLanguage language,
                              String logLevel, final CallBack callback) {
        final SessionManager manager = SessionManager.getInstance();
        manager.setContext(context);
        File imageDir = new File(chatDir, "image");
        // A folder that cannot be created is only logged, and its path is still stored.
        if (!imageDir.exists() && !imageDir.mkdirs()) {
            Logger.info(TAG, "cannot create " + imageDir);
        }
        manager.imageDir = imageDir.getPath();
        // Saved pictures go to the public DCIM folder.
        AppPaths.mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

        JSONObject config = new JSONObject();
        try {
            config.put("hostname", hostname);
            config.put("ip", ip);
            config.put("api_domain", apiDomain);
            config.put("debug", isDebug);
            config.put("data_dir", chatDir);
            config.put("log_level", logLevel);
        } catch (JSONException e) {
            // A failed put is only logged, and the core then gets whatever keys were added before
            // it.
            Logger.info(TAG, "config: " + e.getMessage());
        }
        ChatkitCore core = ChatkitCore.initChatkitCore(appID, config.toString());
        manager.observeCore(core);
        core.appNetworkChanged(NetWorkUtils.isNetworkAvailable(context));
        core.appSyncEnv(appID, "", Imcore.AppServerInfo.getDefaultInstance(), name, language, manager.debugEnabled);

        final Imcore.User user = manager.buildUser(deviceUserId(chatDir));
        // The user is cleared until the login is confirmed, so before then the manager holds no
        // user from an earlier login.
        manager.setUser(null);
        // The status seen before this login is skipped: only what the core reports after it counts.
        final Imcore.AppStatusNotify previous = manager.statusLiveData.getValue();
        // A one-element array gives both anonymous observers one shared flag they can change.
        final boolean[] reported = {false};
        final Observer<Imcore.AppStatusNotify> statusObserver = new Observer<Imcore.AppStatusNotify>() {
            @Override
            public void onChanged(@Nullable Imcore.AppStatusNotify notify) {
                // Connecting is an in-between state. The observer keeps waiting for a state that
                // is final.
                if (notify == null || notify == previous
                        || notify.getStatus() == Imcore.AppStatusNotify.ServiceStatus.Connecting) {
                    return;
                }
                // The observer removes itself after its first final status, so later status
                // changes do not call the callback again.
                manager.statusLiveData.removeObserver(this);
                reported[0] = true;
                if (notify.getStatus() == Imcore.AppStatusNotify.ServiceStatus.Connected) {
                    // The user is stored only on Connected, so a failed login leaves the manager
                    // with no user.
                    manager.setUser(user);
                    callback.onResult(true, "login success");
                    if (manager.loginListener != null) {
                        manager.loginListener.onLoginSuccess();
                    }
                } else {
                    callback.onResult(false, "login failed: " + notify.getStatus());
                }
            }
        };
        manager.statusLiveData.observeForever(statusObserver);
        // The login time is in whole seconds, e.g. 5,500 ms gives 5.
        new SingleShotObserver<Imcore.LoginResponse>(core.login(user, System.currentTimeMillis() / 1000, null, null), null) {
            @Override
            public void onChanged(@Nullable Imcore.LoginResponse response) {
                super.onChanged(response);
                // A null answer counts as failure only when no status has been reported. It then
                // also removes the status observer, so a late status cannot report a second time.
                if (response == null && !reported[0]) {
                    reported[0] = true;
                    manager.statusLiveData.removeObserver(statusObserver);
                    callback.onResult(false, "login failed: no answer");
                }
            }
        };
    }

    public static void sendMessage(Imcore.AppMessage message, SessionManager.MessageSendCallback callback) {
        SessionManager.getInstance().sendMessage(message, callback);
    }

    /**
     * The chat user of this installation: made once and kept in the chat folder.
     */
    private static String deviceUserId(String chatDir) {
        // The id file sits in the chat data folder, so clearing that folder produces a new user.
        File file = new File(chatDir, USER_FILE);
        try {
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    // read returns -1 at end of file, and Math.max turns that into an empty string
                    // instead of a bad length.
                    int read = in.read(data);
                    String id = new String(data, 0, Math.max(read, 0), StandardCharsets.UTF_8).trim();
                    // An empty or whitespace-only file counts as having no id, and a new id is
                    // made and written over it.
                    if (!id.isEmpty()) {
                        return id;
                    }
                }
            }
            // A random UUID becomes the lasting id once it is written.
            String id = UUID.randomUUID().toString();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(id.getBytes(StandardCharsets.UTF_8));
            }
            return id;
        } catch (IOException e) {
            Logger.info(TAG, "chat user: " + e.getMessage());
            // An I/O failure is logged, and the login then uses an empty id.
            return "";
        }
    }
}
