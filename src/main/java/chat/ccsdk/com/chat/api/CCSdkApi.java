package chat.ccsdk.com.chat.api;

import android.support.annotation.Nullable;

import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.ccsdk.com.chat.config.SessionManager;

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
}
