package chat.ccsdk.com.chat.api;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.valririx.com.chat.activity.ConversationListActivity;

import com.valririx.chatshell.core.ChatkitCore;

import imcore.Imcore;

/**
 * Host-facing API of the chat SDK.
 */
public class CCSdkApi {

    /**
     * Result of an SDK call: success and a message.
     */
    public interface CallBack {
        void onResult(boolean success, String msg);
    }

    public interface YsCreateSessionListener {
        void reponse(Imcore.AppCreateSessionResponse response);
    }

    /**
     * Total unread messages over all sessions.
     */
    public interface UnreadMessageCountObserver {
        void onCountChanged(int count);
    }

    /**
     * Asks the core to create (or find) the session with a team, or with toUserId when no team is
     * given. The listener gets the answer, null when it could not be read.
     */
    public static void appCreatesession(String teamId, String teamName, String uniqueId, String toUserId,
                                        boolean autoOpen, boolean manualCreate,
                                        final YsCreateSessionListener listener) {
        SessionManager manager = SessionManager.getInstance();
        new SingleShotObserver<Imcore.AppCreateSessionResponse>(
                ChatkitCore.getInstance().appCreateSession(null,
                        manager.buildTeam(toUserId, teamId, teamName),
                        uniqueId, manager.buildUser(toUserId), autoOpen, manualCreate), null) {
            @Override
            public void onChanged(@Nullable Imcore.AppCreateSessionResponse response) {
                super.onChanged(response);
                listener.reponse(response);
            }
        };
    }

    /**
     * Opens the session list from the SDK's context; the callback hears that it was opened.
     */
    public static void showSessionList(CallBack callBack) {
        Context context = SessionManager.getInstance().getContext();
        Intent intent = new Intent(context, ConversationListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callBack.onResult(true, "session list opened");
    }
}
