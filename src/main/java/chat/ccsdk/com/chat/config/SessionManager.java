package chat.ccsdk.com.chat.config;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.avatar.ChatStyle;
import chat.ccsdk.com.chat.avatar.SessionPreview;
import chat.ccsdk.com.chat.avatar.StyleConfig;
import chat.ccsdk.com.chat.c.SingleShotObserver;
import chat.valririx.com.chat.bean.Session;

import com.valririx.chatshell.core.ChatkitCore;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat SDK state shared by its screens: the logged-in user, the core's notifications handed on to
 * the open screens, and the host's listeners and style providers. imageDir is the folder for the
 * chat's media files.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * Id of the logged-in user.
     */
    public static String currentUserId;

    public String imageDir;
    /**
     * Typing notices are sent and shown only while this is set.
     */
    public boolean notifyEnabled = true;
    public boolean debugEnabled;
    public boolean filterEnabled = true;
    /**
     * Set while the core reports an error status.
     */
    public boolean serverError;
    /**
     * Index of the built-in avatar used for the user's own side.
     */
    public int avatarIndex;
    public final MutableLiveData<Imcore.AppStatusNotify> statusLiveData = new MutableLiveData<>();
    /**
     * Quick-word chips shown under the chat; set by the host.
     */
    public final MutableLiveData<List<String>> chatLabels = new MutableLiveData<>();
    public final Map<String, Integer> unreadCountsBySession = new HashMap<>();

    /**
     * Avatar provider of the chat screens.
     */
    public ChatStyle sessionClickListener;
    /**
     * Title provider of the chat screens.
     */
    public ChatStyle titleProvider;
    /**
     * Title-bar style of the list and chat screens.
     */
    public StyleConfig styleConfig;
    /**
     * Last-message preview of the session list.
     */
    public SessionPreview sessionPreview;
    /**
     * Handles a tap on a session of the list.
     */
    public SessionHandler sessionHandler;
    public LoginListener loginListener;
    public SessionOpenedListener sessionOpenedListener;
    public CCSdkApi.CallBack openSessionCallback;
    public SessionCountObserver sessionCountObserver;
    public BackToAppObserver backToAppObserver;

    private final Session session = new Session();
    private Context context;
    private Imcore.User user;
    private MessageListener messageListener;
    private final List<SessionUpdateListener> sessionUpdateListeners = new ArrayList<>();
    private final List<CCSdkApi.UnreadMessageCountObserver> unreadObservers = new ArrayList<>();
    private final Set<String> processedSessions = new HashSet<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The host's data about the chat it opens (entrance, device, order) and its message provider.
     */
    public Session getSession() {
        return session;
    }

    public void setUser(Imcore.User user) {
        this.user = user;
        currentUserId = user == null ? null : user.getUserId();
    }

    public Imcore.User getUser() {
        return user;
    }

    /**
     * Hands the notifications of a newly started core to the screens. Called once per core.
     */
    public void observeCore(ChatkitCore core) {
        processedSessions.clear();
        core.appStatusNotification().observeForever(new Observer<Imcore.AppStatusNotify>() {
            @Override
            public void onChanged(@Nullable Imcore.AppStatusNotify notify) {
                if (notify == null) {
                    return;
                }
                serverError = notify.getStatus() == Imcore.AppStatusNotify.ServiceStatus.Error;
                statusLiveData.setValue(notify);
            }
        });
        core.getRecvMessageNotification().observeForever(new Observer<Imcore.AppMessage>() {
            @Override
            public void onChanged(@Nullable Imcore.AppMessage message) {
                if (messageListener != null) {
                    messageListener.onMessageReceived(message);
                }
            }
        });
        core.getSessionUpdateNotification().observeForever(new Observer<Imcore.AppSession>() {
            @Override
            public void onChanged(@Nullable Imcore.AppSession session) {
                for (SessionUpdateListener listener : new ArrayList<>(sessionUpdateListeners)) {
                    listener.onSessionUpdated(session);
                }
            }
        });
    }

    /**
     * Asks the core for the user's sessions; the callback gets every non-null answer.
     */
    public static void fetchSessionList(final SessionListCallback callback, @Nullable LifecycleOwner owner) {
        new SingleShotObserver<Imcore.AppGetSessionListResponse>(
                ChatkitCore.getInstance().appGetSessionList(getInstance().user), owner) {
            @Override
            public void onChanged(@Nullable Imcore.AppGetSessionListResponse response) {
                super.onChanged(response);
                if (response != null) {
                    callback.onSessionListLoaded(response);
                }
            }
        };
    }

    /**
     * true only the first time for a session id since the core started: that load syncs with the
     * server.
     */
    public boolean tryMarkProcessed(String sessionId) {
        return processedSessions.add(sessionId);
    }

    /**
     * The team to talk to; a chat with a user alone has none.
     */
    public Imcore.Team buildTeam(String toUserId, String teamId, String teamName) {
        if (TextUtils.isEmpty(teamId) && !TextUtils.isEmpty(toUserId)) {
            return null;
        }
        return Imcore.Team.newBuilder()
                .setTeamId(teamId == null ? "" : teamId)
                .setName(teamName == null ? "" : teamName)
                .build();
    }

    public Imcore.User buildUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return Imcore.User.newBuilder()
                .setUserId(userId)
                .setIdentity(Imcore.User.identityType.USER)
                .build();
    }

    public void sendMessage(Imcore.AppMessage message, final MessageSendCallback callback) {
        new SingleShotObserver<Imcore.AppSendMessageResponse>(ChatkitCore.getInstance().appSendMessage(message), null) {
            @Override
            public void onChanged(@Nullable Imcore.AppSendMessageResponse response) {
                super.onChanged(response);
                if (callback != null) {
                    callback.response(response);
                }
            }
        };
    }

    public void closeSession(Imcore.Session session, @Nullable final CCSdkApi.CallBack callback) {
        new SingleShotObserver<Imcore.CloseSessionResponse>(ChatkitCore.getInstance().closeSession(session), null) {
            @Override
            public void onChanged(@Nullable Imcore.CloseSessionResponse response) {
                super.onChanged(response);
                if (callback != null) {
                    callback.onResult(response != null, "close session");
                }
            }
        };
    }

    public void clearOpenSessionCallback() {
        openSessionCallback = null;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void clearMessageListener() {
        messageListener = null;
    }

    public void addSessionUpdateListener(SessionUpdateListener listener) {
        if (!sessionUpdateListeners.contains(listener)) {
            sessionUpdateListeners.add(listener);
        }
    }

    public void removeSessionUpdateListener(SessionUpdateListener listener) {
        sessionUpdateListeners.remove(listener);
    }

    public List<CCSdkApi.UnreadMessageCountObserver> getUnreadObservers() {
        return unreadObservers;
    }

    public void setSessionOpenedListener(SessionOpenedListener listener) {
        sessionOpenedListener = listener;
    }

    public void clearSessionOpenedListener() {
        sessionOpenedListener = null;
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setLoginListener(SessionPreview preview) {
        sessionPreview = preview;
    }

    public void setPayListener(SessionHandler handler) {
        sessionHandler = handler;
    }

    public void setNavigationListener(StyleConfig config) {
        styleConfig = config;
    }

    public void setSessionLongClickListener(ChatStyle style) {
        titleProvider = style;
    }

    public void setSessionClickListener(ChatStyle style) {
        sessionClickListener = style;
    }

    public interface SessionListCallback {
        void onSessionListLoaded(Imcore.AppGetSessionListResponse response);
    }

    public interface MessageListener {
        void onMessageReceived(Imcore.AppMessage message);
    }

    public interface SessionUpdateListener {
        void onSessionUpdated(Imcore.AppSession session);
    }

    public interface MessageSendCallback {
        void response(Imcore.AppSendMessageResponse response);
    }

    public interface SessionOpenedListener {
        void onSessionOpened(String teamId, Imcore.Session session);
    }

    public interface LoginListener {
        void onLoginSuccess();
    }

    public interface SessionHandler {
        void handleSession(Imcore.AppSession session, Context context);
    }

    public interface SessionCountObserver {
        void onCountChanged(List<Imcore.AppSession> sessions);
    }

    public interface BackToAppObserver {
        void onBack();
    }
}
