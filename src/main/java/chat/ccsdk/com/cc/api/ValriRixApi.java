/*
 * Wraps the shared chat API with SDK-level entry points. imInit prepares the local chat directory,
 * moves plain files from an older directory into it, sets SessionManager flags and delegates to
 * the parent init. It then installs a login listener that fetches the user config. The session
 * methods open chat screens through ChatLauncher and keep the caller's callback on SessionManager.
 * When activity servant meta is given, a session-opened listener sends it as an EXTERNAL message
 * for the opened session.
 */
package chat.ccsdk.com.cc.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import chat.ccsdk.com.cc.launcher.ChatLauncher;
import chat.ccsdk.com.cc.utils.Util;
import chat.ccsdk.com.chat.base.WalletThread;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.Logger;

import imcore.Imcore;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONException;

/**
 * Use for initialization and creating chat client session.
 */
public class ValriRixApi extends chat.ccsdk.com.chat.api.ValriRixApi {

    private static final String TAG = "ValriRixApi";
    private static final String NAME_IN_CHAT = "game";

    /**
     * Read when imInit runs, so a new level must be assigned before that call to reach the core.
     */
    public static String chatChatkitCoreLevel = "info";

    public static String sdkVersionStr = "4.9.99";

    public static void imInit(final Context context,
                              @NonNull String hostname,
                              @NonNull String ip,
                              @NonNull String apiDomain,
                              boolean isDebug,
                              @NonNull String appID,
                              @NonNull final CallBack callback) {
        WalletThread.init();
        // Chat data lives in a chat subfolder of the app's private files directory, which is
        // created here when absent.
        String chatDir = context.getFilesDir().getPath() + "/chat";
        File chatDirFile = new File(chatDir);
        if (!chatDirFile.exists() && !chatDirFile.mkdirs()) {
            Logger.d(TAG, "ChatDir: " + chatDir + " created!");
        }
        String oldDir = context.getFilesDir().getPath() + "/chat_cc";
        File oldDirFile = new File(oldDir);

        // Only regular files of the older chat_cc folder are moved; its subfolders and the old
        // folder itself stay in place.
        if (oldDirFile.exists()) {
            File[] files = oldDirFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile();
                }
            });
            for (File old : files) {
                File target = new File(chatDir, old.getName());
                // A file of the same name already in the new folder is deleted first so the moved
                // file replaces it. A failure in either step is logged and the loop goes on with
                // the next file.
                if (target.exists() && !target.delete()) {
                    Log.e(TAG, "Failed to delete old file: " + target.getPath());
                }
                if (!old.renameTo(target)) {
                    Log.e(TAG, "Failed to move chat db from " + old.getPath() + ", to new location: " + target.getPath());
                }
            }
        }

        SessionManager.getInstance().setFilterEnabled(false);
        SessionManager.getInstance().setDebugEnabled(true);

        // Passes the fixed name "game", the prepared chat directory, ZH_CN as app language and the
        // current core log level; the caller's callback goes straight to the parent init.
        chat.ccsdk.com.chat.api.ValriRixApi.imInit(context, hostname, ip, apiDomain, isDebug, appID, NAME_IN_CHAT, chatDir,
                Imcore.AppLanguage.ZH_CN, chatChatkitCoreLevel, callback);

        // Each successful login fetches the user config with the context that was given to imInit.
        SessionManager.getInstance().setLoginListener(new SessionManager.LoginListener() {
            @Override
            public void onLoginSuccess() {
                Logger.d(TAG, "onLoginSuccess");
                ChatLauncher.fetchUserConfig(context);
            }
        });
    }

    /**
     * Opens the chat screen with an empty meta string, then stores the callback in the single
     * openSessionCallback field, so a later createSession call replaces it.
     */
    public static void createSession(
            @NonNull String imUserId,
            @NonNull String mgsId,
            @NonNull final CallBack callBack) {
        ChatLauncher.openChatActivity(
                SessionManager.getInstance().getContext(), imUserId, mgsId, "");
        SessionManager.getInstance().openSessionCallback = callBack;
    }


    public static void createSession(
            @NonNull String imUserId,
            @NonNull String mgsId,
            @NonNull String activityServantMeta,
            @NonNull final CallBack callBack) {
        ChatLauncher.openChatActivity(
                SessionManager.getInstance().getContext(), imUserId, mgsId, activityServantMeta);
        SessionManager.getInstance().openSessionCallback = callBack;
        // Meta is sent only when non-empty, and the send waits for the session-opened event rather
        // than happening here.
        if(!TextUtils.isEmpty(activityServantMeta)){
            sendActivityServantMeta(activityServantMeta);
        }
    }

    public static void showSessionList(@NonNull final CallBack callBack) {
        ChatLauncher.openSessionList(
                SessionManager.getInstance().getContext(), callBack);
    }

    public static void createCSSession(@NonNull final CallBack callBack) {
        ChatLauncher.createCsSession(
                SessionManager.getInstance().getContext(), callBack);
    }

    public static void sendActivityServantMeta(String activityServantMeta) {

        // The listener captures the meta string and sends it for whichever session is reported as
        // opened.
        SessionManager.getInstance().setSessionOpenedListener(new SessionManager.SessionOpenedListener() {
            @Override
            public void onSessionOpened(String id, final Imcore.Session session) {
                sendMetaMessage(activityServantMeta, session);
            }
        });
    }

    /**
     * Builds an EXTERNAL message whose content is the meta converted by strToJsonActivityInit,
     * attached to the given session and sent as the current user.
     */
    public static void sendMetaMessage(String activityServantMeta, Imcore.Session session) {
        try {
            Imcore.AppMessage appMessage = Imcore.AppMessage.newBuilder()
                    .setServerMessage(
                            Imcore.Message.newBuilder()
                                    .setType(Imcore.Message.MessageType.EXTERNAL)
                                    .setContent(Util.strToJsonActivityInit(activityServantMeta))
                                    .setSession(session)
                                    .setSender(
                                            Imcore.User.newBuilder()
                                                    .setUserId(SessionManager.currentUserId)
                                                    .build()
                                    )
                                    .build()
                    )
                    .build();
            Log.e(TAG, "活动客服发送meta sessionid:"+session.getSessionId()+"metajson::"+Util.strToJsonActivityInit(activityServantMeta));
            // The send callback returns on a null response and otherwise ignores the result.
            chat.ccsdk.com.chat.api.ValriRixApi.sendMessage(appMessage,new SessionManager.MessageSendCallback(){
                @Override
                public void response(Imcore.AppSendMessageResponse response) {
                    if (response == null) {
                        return;
                    }
                }
            });
        } catch (JSONException e) {
            // A JSONException from converting the meta skips the send entirely, and nothing is
            // reported to the caller.
            e.printStackTrace();
        }
    }
}
