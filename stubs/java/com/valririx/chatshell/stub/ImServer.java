/*
 * Stands in for the maker's native IM core and the IM server behind it. The native stand-in
 * libchat-api (stubs/native/chat-api.c) hands every ChatkitCoreBase.nativeRequest here; this class
 * keeps users, login state, sessions, messages, tokens and typing state in memory, answers each
 * method of MethodNames from that state and sends the reply (the request's seqId) and the
 * notifications a core pushes (seqId 0, NotificationNames) back through deliver, which the native
 * stand-in hands to ChatkitCoreBase.handleResponse. The server address the core is given is only
 * recorded: nothing here opens a connection. A test plays the other party with sendFromPeer,
 * peerTyping and addSession, and fills the transparent proxy's data through proxy().
 */
package com.valririx.chatshell.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.valririx.chatshell.core.MethodNames;
import com.valririx.chatshell.core.NotificationNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import imcore.Imcore;

public final class ImServer {
    /**
     * AppMessage status of a message the server has taken in. The schema names only SENDING (0)
     * and SEND_FAILED (1); a delivered message carries neither.
     */
    public static final int STATUS_SENT = 2;

    private static final int DEFAULT_PAGE = 20;

    private static ImServer current = new ImServer();

    /** Hands a reply or notification to the ChatkitCoreBase of the last init (chat-api.c). */
    static native void deliver(long seqId, String method, byte[] content);

    public static synchronized ImServer get() {
        return current;
    }

    /** Drops every user, session, message and stored proxy datum: a fresh server. */
    public static synchronized ImServer reset() {
        current = new ImServer();
        return current;
    }

    /** Called by chat-api.c from nativeInitChatCore. */
    static void onInit(String initData, String initExtra) {
        get().init(initData, initExtra);
    }

    /** Called by chat-api.c from nativeRequest: false for a method the core does not know. */
    static boolean onRequest(long seqId, String method, byte[] content) {
        return get().request(seqId, method, content);
    }

    private static final class Entry {
        Imcore.AppMessage message;
        final Set<String> readBy = new HashSet<>();
        boolean clicked;
    }

    private static final class Room {
        Imcore.Session session;
        String uniqueId = "";
        final List<Entry> entries = new ArrayList<>();
        final Set<String> deletedBy = new HashSet<>();
        boolean open;
        int clicks;
        Imcore.TypingState typing = Imcore.TypingState.stopped;
    }

    private static final class Outgoing {
        final long seqId;
        final String method;
        final byte[] content;

        Outgoing(long seqId, String method, byte[] content) {
            this.seqId = seqId;
            this.method = method;
            this.content = content;
        }
    }

    private final Map<String, Imcore.User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    private final Set<String> forbidden = new HashSet<>();
    private final ProxyStore proxy = new ProxyStore();
    private final List<String> calls = new ArrayList<>();
    private final List<Boolean> downloadResults = new ArrayList<>();
    private final List<Outgoing> outbox = new ArrayList<>();
    private final List<Outgoing> held = new ArrayList<>();
    private boolean holding;
    private long nextMessageId = 1;
    private int nextSessionId = 1;
    private int nextToken = 1;
    private long timeDelta;

    // The core's side: reset by each init.
    private String initData;
    private String initExtra;
    private Imcore.AppSyncEnvRequest env = Imcore.AppSyncEnvRequest.getDefaultInstance();
    private Imcore.AppLanguage language = Imcore.AppLanguage.ZH_CN;
    private Imcore.User user;
    private String token;
    private boolean networkAvailable = true;
    private int serverAddrUpdates;

    private void init(String initData, String initExtra) {
        synchronized (this) {
            this.initData = initData;
            this.initExtra = initExtra;
            env = Imcore.AppSyncEnvRequest.getDefaultInstance();
            user = null;
            token = null;
            networkAvailable = true;
            for (Room room : rooms.values()) {
                room.open = false;
            }
        }
    }

    private boolean request(long seqId, String method, byte[] content) {
        synchronized (this) {
            calls.add(method);
            MessageLite reply;
            try {
                reply = answer(method, content);
            } catch (InvalidProtocolBufferException e) {
                // Every response that has a status carries it as field 1, so this reads as a failed
                // status wherever the caller looks for one.
                reply = Imcore.OpenSessionResponse.newBuilder().setStatus(fail("bad request: " + e.getMessage())).build();
            }
            if (reply == null) {
                return false;
            }
            outbox.add(0, new Outgoing(seqId, method, reply.toByteArray()));
        }
        flush();
        return true;
    }

    private MessageLite answer(String method, byte[] content) throws InvalidProtocolBufferException {
        switch (method) {
            case MethodNames.LOGIN:
                return login(Imcore.LoginRequest.parseFrom(content));
            case MethodNames.APP_SYNC_ENV:
                env = Imcore.AppSyncEnvRequest.parseFrom(content);
                language = env.getLanguage();
                return Imcore.AppSyncEnvResponse.getDefaultInstance();
            case MethodNames.APP_GET_TOKEN:
                Imcore.AppGetTokenRequest.parseFrom(content);
                return user == null
                        ? Imcore.AppGetTokenResponse.newBuilder().setStatus(fail("not logged in")).build()
                        : Imcore.AppGetTokenResponse.newBuilder().setStatus(ok()).setToken(token).build();
            case MethodNames.APP_GET_SESSION_LIST:
                return sessionList(Imcore.AppGetSessionListRequest.parseFrom(content));
            case MethodNames.APP_CREATE_SESSION:
                return createSession(Imcore.AppCreateSessionRequest.parseFrom(content));
            case MethodNames.OPEN_SESSION:
                return Imcore.OpenSessionResponse.newBuilder()
                        .setStatus(open(Imcore.OpenSessionRequest.parseFrom(content).getSession())).build();
            case MethodNames.APP_OPEN_SESSION:
                open(Imcore.AppOpenSessionRequest.parseFrom(content).getOpenSessionRequest().getSession());
                return Imcore.AppOpenSessionResponse.getDefaultInstance();
            case MethodNames.CLOSE_SESSION: {
                Room room = memberRoom(Imcore.CloseSessionRequest.parseFrom(content).getSession().getSessionId());
                if (room != null) {
                    room.open = false;
                }
                return Imcore.CloseSessionResponse.getDefaultInstance();
            }
            case MethodNames.CLICK_SESSION: {
                Room room = memberRoom(Imcore.ClickSessionRequest.parseFrom(content).getSession().getSessionId());
                if (room != null) {
                    room.clicks++;
                }
                return Imcore.ClickSessionResponse.getDefaultInstance();
            }
            case MethodNames.ACTIVE_SESSION: {
                Imcore.ActiveSessionRequest request = Imcore.ActiveSessionRequest.parseFrom(content);
                Room room = memberRoom(request.getSessionId());
                if (room != null && request.getToken().equals(token)) {
                    room.deletedBy.remove(user.getUserId());
                    room.open = true;
                }
                return Imcore.ActiveSessionResponse.getDefaultInstance();
            }
            case MethodNames.APP_DELETE_SESSION: {
                Room room = memberRoom(Imcore.AppDeleteSessionRequest.parseFrom(content)
                        .getSession().getServerSession().getSessionId());
                if (room != null && room.deletedBy.add(user.getUserId())) {
                    room.open = false;
                    push(NotificationNames.SESSION_LIST_UPDATE, Imcore.AppSessionListUpdate.getDefaultInstance());
                }
                return Imcore.AppDeleteSessionResponse.getDefaultInstance();
            }
            case MethodNames.APP_GET_MESSAGE_LIST:
                return messageList(Imcore.AppGetMessageListRequest.parseFrom(content));
            case MethodNames.APP_GET_LAST_MESSAGE: {
                Room room = memberRoom(Imcore.AppGetLastMessageRequest.parseFrom(content)
                        .getSession().getServerSession().getSessionId());
                if (room != null) {
                    push(NotificationNames.SESSION_UPDATE, appSession(room));
                }
                return Imcore.AppGetLastMessageResponse.getDefaultInstance();
            }
            case MethodNames.APP_SEND_MESSAGE:
                return sendMessage(Imcore.AppSendMessageRequest.parseFrom(content).getMessage());
            case MethodNames.APP_SAVE_MESSAGE: {
                Imcore.AppMessage message = Imcore.AppSaveMessageRequest.parseFrom(content).getMessage();
                Room room = memberRoom(message.getServerMessage().getSession().getSessionId());
                if (room != null) {
                    store(room, message, message.getStatusValue(), user);
                }
                return Imcore.AppSaveMessageResponse.getDefaultInstance();
            }
            case MethodNames.APP_MARK_MESSAGE_AS_READ:
                return markAsRead(Imcore.AppMarkMessageAsReadRequest.parseFrom(content));
            case MethodNames.APP_MARK_ALL_MESSAGE_AS_READ: {
                Room room = memberRoom(Imcore.AppMarkAllMessageAsReadRequest.parseFrom(content).getSessionId());
                if (room != null) {
                    markRead(room, room.entries);
                }
                return Imcore.AppMarkAllMessageAsReadResponse.getDefaultInstance();
            }
            case MethodNames.APP_MARK_MESSAGE_AS_CLICKED: {
                Entry entry = entries.get(Imcore.AppMarkMessageAsClickedRequest.parseFrom(content).getId());
                if (entry != null && user != null) {
                    entry.clicked = true;
                }
                return Imcore.AppMarkMessageAsClickedResponse.getDefaultInstance();
            }
            case MethodNames.APP_UPDATE_MESSAGE_LOCAL_STATE: {
                Imcore.AppUpdateMessageLocalStateRequest request = Imcore.AppUpdateMessageLocalStateRequest.parseFrom(content);
                Entry entry = entries.get(request.getId());
                if (entry == null || user == null) {
                    return Imcore.AppUpdateMessageLocalStateResponse.newBuilder().setStatus(fail("no such message")).build();
                }
                entry.message = entry.message.toBuilder().setLocalState(request.getLocalState()).build();
                return Imcore.AppUpdateMessageLocalStateResponse.newBuilder().setStatus(ok()).build();
            }
            case MethodNames.APP_TYPING_STATE: {
                Imcore.AppTypingStateRequest request = Imcore.AppTypingStateRequest.parseFrom(content);
                Room room = memberRoom(request.getSession().getServerSession().getSessionId());
                if (room != null) {
                    room.typing = request.getTypingState();
                }
                return Imcore.AppTypingStateResponse.getDefaultInstance();
            }
            case MethodNames.APP_NETWORK_CHANGED:
                networkAvailable = Imcore.AppNetworkChangedRequest.parseFrom(content).getNetworkAvailable();
                if (user != null) {
                    connect();
                }
                return Imcore.AppNetworkChangedResponse.getDefaultInstance();
            case MethodNames.APP_UPDATE_SERVER_ADDR:
                Imcore.AppUpdateServerAddrRequest.parseFrom(content);
                serverAddrUpdates++;
                if (user != null) {
                    connect();
                }
                return Imcore.AppUpdateServerAddrResponse.getDefaultInstance();
            case MethodNames.APP_CHANGE_LANGUAGE:
                language = Imcore.AppChangeLanguageRequest.parseFrom(content).getLanguage();
                return Imcore.AppChangeLanguageResponse.getDefaultInstance();
            case MethodNames.APP_RELOAD_IMAGE_MESSAGE:
                if (entries.containsKey(Imcore.AppReloadImageMessageRequest.parseFrom(content).getMessage().getId())) {
                    push(NotificationNames.START_DOWNLOAD_TASK, Imcore.AppDownloadTask.getDefaultInstance());
                }
                return Imcore.AppReloadImageMessageResponse.getDefaultInstance();
            case MethodNames.APP_DOWNLOAD_TASK_RESULT:
                downloadResults.add(Imcore.AppDownloadTaskResultRequest.parseFrom(content).getSucceed());
                return Imcore.AppDownloadTaskResultResponse.getDefaultInstance();
            case MethodNames.APP_LOGOUT:
                Imcore.AppLogoutRequest.parseFrom(content);
                user = null;
                token = null;
                for (Room room : rooms.values()) {
                    room.open = false;
                }
                return Imcore.AppLogoutResponse.getDefaultInstance();
            case MethodNames.TRANSPARENT_PROXY:
                return transparentProxy(Imcore.TransparentProxyRequest.parseFrom(content));
            default:
                return null;
        }
    }

    private MessageLite login(Imcore.LoginRequest request) {
        user = null;
        token = null;
        if (request.getUser().getUserId().isEmpty()) {
            push(NotificationNames.APP_STATUS_NOTIFY, status(Imcore.AppStatusNotify.ServiceStatus.Error));
        } else {
            user = remember(request.getUser());
            token = "token-" + user.getUserId() + "-" + nextToken++;
            connect();
        }
        return Imcore.LoginResponse.getDefaultInstance();
    }

    /** Reports the connection as it stands and, when connected, the server's clock. */
    private void connect() {
        if (networkAvailable) {
            push(NotificationNames.APP_STATUS_NOTIFY, status(Imcore.AppStatusNotify.ServiceStatus.Connecting));
            push(NotificationNames.APP_STATUS_NOTIFY, status(Imcore.AppStatusNotify.ServiceStatus.Connected));
            push(NotificationNames.APP_SYNC_TIME_NOTIFY, Imcore.AppSyncTimeNotify.newBuilder().setTimeDelta(timeDelta).build());
        } else {
            push(NotificationNames.APP_STATUS_NOTIFY, status(Imcore.AppStatusNotify.ServiceStatus.Error));
        }
    }

    private MessageLite sessionList(Imcore.AppGetSessionListRequest request) {
        if (user == null) {
            return Imcore.AppGetSessionListResponse.newBuilder().setStatus(fail("not logged in")).build();
        }
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (isMember(room, user.getUserId()) && !room.deletedBy.contains(user.getUserId())) {
                list.add(room);
            }
        }
        // Latest activity first; sessions without messages keep their creation order at the end.
        Collections.sort(list, (a, b) -> Long.compare(lastId(b), lastId(a)));
        Imcore.AppGetSessionListResponse.Builder response = Imcore.AppGetSessionListResponse.newBuilder().setStatus(ok());
        for (Room room : list) {
            response.addSessionList(appSession(room));
        }
        return response.build();
    }

    private MessageLite createSession(Imcore.AppCreateSessionRequest request) {
        Imcore.AppCreateSessionResponse.Builder response = Imcore.AppCreateSessionResponse.newBuilder();
        if (user == null) {
            return response.setStatus(fail("not logged in")).build();
        }
        Imcore.User me = remember(user);
        String teamId = request.getTeam().getTeamId();
        String peerId = request.getToUser().getUserId();
        if (forbidden.contains(teamId) || forbidden.contains(peerId)) {
            return response.setStatus(forbid()).build();
        }
        if (request.getUniqueId().isEmpty() && teamId.isEmpty() && peerId.isEmpty()) {
            return response.setStatus(fail("no team and no user to talk to")).build();
        }
        Room room = null;
        for (Room r : rooms.values()) {
            if (!isMember(r, me.getUserId())) {
                continue;
            }
            Imcore.Session s = r.session;
            boolean same = !request.getUniqueId().isEmpty() ? request.getUniqueId().equals(r.uniqueId)
                    : !teamId.isEmpty() ? teamId.equals(s.getTeam().getTeamId())
                    : s.getTeam().getTeamId().isEmpty() && (peerId.equals(s.getUserA().getUserId()) || peerId.equals(s.getUserB().getUserId()));
            if (same) {
                room = r;
                break;
            }
        }
        if (room == null) {
            Imcore.Session.Builder session = Imcore.Session.newBuilder()
                    .setSessionId("session-" + nextSessionId++).setTeam(request.getTeam()).setUserA(me);
            if (!peerId.isEmpty()) {
                session.setUserB(remember(request.getToUser()));
            }
            room = addRoom(session.build());
            room.uniqueId = request.getUniqueId();
        } else if (room.deletedBy.remove(me.getUserId())) {
            push(NotificationNames.SESSION_LIST_UPDATE, Imcore.AppSessionListUpdate.getDefaultInstance());
        }
        if (request.getAutoOpen()) {
            room.open = true;
        }
        return response.setStatus(ok()).setSession(appSession(room)).build();
    }

    private Imcore.Status open(Imcore.Session session) {
        if (user == null) {
            return fail("not logged in");
        }
        Room room = memberRoom(session.getSessionId());
        if (room == null) {
            return fail("no such session");
        }
        if (forbidden.contains(room.session.getTeam().getTeamId())) {
            return forbid();
        }
        room.open = true;
        return ok();
    }

    /**
     * Pages back through the history: up to count messages whose id is below start_message_id
     * (0: from the newest), oldest first. Unless not_mark_as_read, the page counts as read.
     */
    private MessageLite messageList(Imcore.AppGetMessageListRequest request) {
        Room room = memberRoom(request.getSession().getServerSession().getSessionId());
        if (room == null) {
            return Imcore.AppGetMessageListResponse.newBuilder().setStatus(fail("no such session")).build();
        }
        long start = request.getStartMessageId() != 0 ? request.getStartMessageId() : Long.MAX_VALUE;
        int count = request.getCount() > 0 ? request.getCount() : DEFAULT_PAGE;
        List<Entry> page = new ArrayList<>();
        for (int i = room.entries.size() - 1; i >= 0 && page.size() < count; i--) {
            Entry entry = room.entries.get(i);
            if (entry.message.getId() < start) {
                page.add(0, entry);
            }
        }
        if (!request.getNotMarkAsRead()) {
            markRead(room, page);
        }
        Imcore.AppGetMessageListResponse.Builder response = Imcore.AppGetMessageListResponse.newBuilder().setStatus(ok());
        for (Entry entry : page) {
            response.addMessageList(entry.message);
        }
        return response.build();
    }

    private MessageLite sendMessage(Imcore.AppMessage message) {
        Room room = memberRoom(message.getServerMessage().getSession().getSessionId());
        String error = user == null ? "not logged in" : room == null ? "no such session"
                : !networkAvailable ? "network unavailable" : null;
        Imcore.AppSendMessageResponse response;
        if (error != null) {
            // Unsent, it stays in the store as SEND_FAILED, with its own ids, for a resend.
            Imcore.AppMessage failed = room == null || user == null
                    ? message.toBuilder().setStatus(Imcore.AppMessage.Status.SEND_FAILED).build()
                    : store(room, message, Imcore.AppMessage.Status.SEND_FAILED_VALUE, user).message;
            response = Imcore.AppSendMessageResponse.newBuilder().setStatus(fail(error)).setMessage(failed).build();
        } else {
            Entry entry = store(room, message, STATUS_SENT, user);
            response = Imcore.AppSendMessageResponse.newBuilder().setStatus(ok()).setMessage(entry.message).build();
            push(NotificationNames.SESSION_UPDATE, appSession(room));
        }
        if (env.getEnableSendMessageNotify()) {
            push(NotificationNames.APP_SEND_MESSAGE_NOTIFY, response);
        }
        return response;
    }

    private MessageLite markAsRead(Imcore.AppMarkMessageAsReadRequest request) {
        Room room = memberRoom(request.getSession().getServerSession().getSessionId());
        if (room == null) {
            return Imcore.AppMarkMessageAsReadResponse.newBuilder().setStatus(fail("no such session")).build();
        }
        List<Entry> read = new ArrayList<>();
        for (Imcore.AppMessage message : request.getMessageListList()) {
            Entry entry = entries.get(message.getId());
            if (entry != null && room.entries.contains(entry)) {
                read.add(entry);
            }
        }
        markRead(room, read);
        return Imcore.AppMarkMessageAsReadResponse.newBuilder().setStatus(ok()).build();
    }

    private MessageLite transparentProxy(Imcore.TransparentProxyRequest request) throws InvalidProtocolBufferException {
        if (user == null) {
            return Imcore.TransparentProxyResponse.newBuilder().setStatus(fail("not logged in")).build();
        }
        ByteString body = proxy.answer(request.getMethod(), request.getBody());
        if (body == null) {
            return Imcore.TransparentProxyResponse.newBuilder()
                    .setStatus(fail("unknown method " + request.getMethod())).build();
        }
        return Imcore.TransparentProxyResponse.newBuilder().setStatus(ok()).setBody(body).build();
    }

    /**
     * Takes a message into a session: a new id unless it names one already stored (a resend, which
     * replaces it in place), a server message id, the session, sender and server time (seconds); read by its sender.
     */
    private Entry store(Room room, Imcore.AppMessage message, int status, Imcore.User sender) {
        Entry entry = entries.get(message.getId());
        if (entry == null || !room.entries.contains(entry)) {
            entry = new Entry();
            entry.message = message.toBuilder().setId(nextMessageId++).build();
            entries.put(entry.message.getId(), entry);
            room.entries.add(entry);
        }
        Imcore.Message server = message.getServerMessage();
        entry.message = message.toBuilder().setId(entry.message.getId()).setStatusValue(status)
                .setServerMessage(server.toBuilder()
                        .setMessageId("msg-" + entry.message.getId())
                        .setSession(room.session)
                        .setSender(sender)
                        .setTimestamp(server.getTimestamp() != 0 && status != STATUS_SENT ? server.getTimestamp() : now()))
                .build();
        entry.readBy.add(sender.getUserId());
        room.deletedBy.clear();
        return entry;
    }

    private void markRead(Room room, List<Entry> list) {
        boolean changed = false;
        for (Entry entry : list) {
            changed |= entry.readBy.add(user.getUserId());
        }
        if (changed) {
            push(NotificationNames.SESSION_UPDATE, appSession(room));
        }
    }

    /** The session as the logged-in user sees it. */
    private Imcore.AppSession appSession(Room room) {
        Imcore.AppSession.Builder session = Imcore.AppSession.newBuilder().setServerSession(room.session);
        if (!room.entries.isEmpty()) {
            session.setLastMessage(room.entries.get(room.entries.size() - 1).message);
        }
        int unread = 0;
        for (Entry entry : room.entries) {
            if (user != null && !entry.readBy.contains(user.getUserId())) {
                unread++;
            }
        }
        return session.setUnreadCount(unread).build();
    }

    private Room memberRoom(String sessionId) {
        Room room = rooms.get(sessionId);
        return user != null && room != null && isMember(room, user.getUserId()) ? room : null;
    }

    private static boolean isMember(Room room, String userId) {
        return userId.equals(room.session.getUserA().getUserId()) || userId.equals(room.session.getUserB().getUserId());
    }

    private static long lastId(Room room) {
        return room.entries.isEmpty() ? 0 : room.entries.get(room.entries.size() - 1).message.getId();
    }

    private Room addRoom(Imcore.Session session) {
        Room room = new Room();
        room.session = session;
        rooms.put(session.getSessionId(), room);
        push(NotificationNames.SESSION_LIST_UPDATE, Imcore.AppSessionListUpdate.getDefaultInstance());
        return room;
    }

    /** Keeps the fullest record of a user: a later empty name does not erase a known one. */
    private Imcore.User remember(Imcore.User u) {
        Imcore.User known = users.get(u.getUserId());
        if (known == null || !u.getUserName().isEmpty()) {
            users.put(u.getUserId(), u);
            return u;
        }
        return known;
    }

    /** Server time of a message, in seconds as the chat screens read it (localTime, formatChatTime). */
    private long now() {
        return (System.currentTimeMillis() + timeDelta) / 1000;
    }

    /** Notifications go out after the reply of the request that caused them. */
    private void push(String name, MessageLite message) {
        outbox.add(new Outgoing(0, name, message.toByteArray()));
    }

    private void flush() {
        List<Outgoing> out;
        synchronized (this) {
            if (holding) {
                held.addAll(outbox);
                outbox.clear();
                return;
            }
            out = new ArrayList<>(held);
            out.addAll(outbox);
            held.clear();
            outbox.clear();
        }
        for (Outgoing o : out) {
            deliver(o.seqId, o.method, o.content);
        }
    }

    private static Imcore.AppStatusNotify status(Imcore.AppStatusNotify.ServiceStatus status) {
        return Imcore.AppStatusNotify.newBuilder().setStatus(status).build();
    }

    private static Imcore.Status ok() {
        return Imcore.Status.newBuilder().setCode(Imcore.StatusCode.Ok).build();
    }

    private static Imcore.Status forbid() {
        return Imcore.Status.newBuilder().setCode(Imcore.StatusCode.Forbidden).setMsg("forbidden").build();
    }

    private static Imcore.Status fail(String msg) {
        return Imcore.Status.newBuilder().setCode(Imcore.StatusCode.Unknown).setMsg(msg).build();
    }

    // ---- what a test uses: the other party, the server's settings, and reading the state ----

    /**
     * The other party sends a message into a session: stored as unread for everyone else, and
     * pushed (recv_message, then session_update) when the logged-in user is a member.
     */
    public Imcore.AppMessage sendFromPeer(String sessionId, Imcore.User sender, Imcore.Message.MessageType type, String content) {
        Imcore.AppMessage stored;
        synchronized (this) {
            Room room = rooms.get(sessionId);
            if (room == null) {
                throw new IllegalArgumentException("no session " + sessionId);
            }
            Imcore.AppMessage message = Imcore.AppMessage.newBuilder()
                    .setServerMessage(Imcore.Message.newBuilder().setType(type).setContent(content)).build();
            stored = store(room, message, STATUS_SENT, remember(sender)).message;
            if (user != null && isMember(room, user.getUserId()) && !user.getUserId().equals(sender.getUserId())) {
                push(NotificationNames.RECV_MESSAGE, stored);
                push(NotificationNames.SESSION_UPDATE, appSession(room));
            }
        }
        flush();
        return stored;
    }

    /** A text from the session's member that is not the logged-in user (or, with none, its team). */
    public Imcore.AppMessage sendFromPeer(String sessionId, String text) {
        Imcore.User sender;
        synchronized (this) {
            Imcore.Session session = session(sessionId);
            sender = user != null && user.getUserId().equals(session.getUserA().getUserId())
                    ? session.getUserB() : session.getUserA();
            if (sender.getUserId().isEmpty()) {
                sender = Imcore.User.newBuilder().setUserId(session.getTeam().getTeamId())
                        .setUserName(session.getTeam().getName()).build();
            }
        }
        return sendFromPeer(sessionId, sender, Imcore.Message.MessageType.TEXT, text);
    }

    /** The other party starts or stops typing (app_typing_state_notify to the logged-in user). */
    public void peerTyping(String sessionId, Imcore.TypingState state) {
        synchronized (this) {
            Room room = memberRoom(sessionId);
            if (room != null) {
                push(NotificationNames.APP_TYPING_STATE_NOTIFY, Imcore.AppTypingStateNotify.newBuilder().setTypingState(state).build());
            }
        }
        flush();
    }

    /** A session the other side opens (a user or a team's agent with a user); returns its id. */
    public String addSession(Imcore.User userA, Imcore.User userB, Imcore.Team team) {
        String id;
        synchronized (this) {
            Imcore.Session.Builder session = Imcore.Session.newBuilder().setSessionId("session-" + nextSessionId++)
                    .setUserA(remember(userA)).setUserB(remember(userB));
            if (team != null) {
                session.setTeam(team);
            }
            id = addRoom(session.build()).session.getSessionId();
        }
        flush();
        return id;
    }

    /** The server's connection state changes (app_status_notify). */
    public void pushStatus(Imcore.AppStatusNotify.ServiceStatus status) {
        synchronized (this) {
            push(NotificationNames.APP_STATUS_NOTIFY, status(status));
        }
        flush();
    }

    /** A slow link: replies and notifications wait until releaseReplies, in their order. */
    public synchronized void holdReplies() {
        holding = true;
    }

    public void releaseReplies() {
        synchronized (this) {
            holding = false;
        }
        flush();
    }

    /** Creating or opening a session with this team or user id answers Forbidden (code 9). */
    public synchronized void forbid(String teamOrUserId) {
        forbidden.add(teamOrUserId);
    }

    /** The server clock runs this many ms ahead of the device (app_sync_time_notify, timestamps). */
    public synchronized void setTimeDelta(long ms) {
        timeDelta = ms;
    }

    public ProxyStore proxy() {
        return proxy;
    }

    /** Every method name the core was asked, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized String initData() {
        return initData;
    }

    public synchronized String initExtra() {
        return initExtra;
    }

    public synchronized Imcore.AppSyncEnvRequest env() {
        return env;
    }

    public synchronized Imcore.AppLanguage language() {
        return language;
    }

    public synchronized boolean networkAvailable() {
        return networkAvailable;
    }

    public synchronized int serverAddrUpdates() {
        return serverAddrUpdates;
    }

    public synchronized List<Boolean> downloadResults() {
        return new ArrayList<>(downloadResults);
    }

    /** The logged-in user, or null. */
    public synchronized Imcore.User loggedInUser() {
        return user;
    }

    public synchronized String token() {
        return token;
    }

    public synchronized Imcore.User user(String userId) {
        return users.get(userId);
    }

    public synchronized List<Imcore.Session> sessions() {
        List<Imcore.Session> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            list.add(room.session);
        }
        return list;
    }

    public synchronized Imcore.Session session(String sessionId) {
        Room room = rooms.get(sessionId);
        if (room == null) {
            throw new IllegalArgumentException("no session " + sessionId);
        }
        return room.session;
    }

    /** The session with its last message and the logged-in user's unread count. */
    public synchronized Imcore.AppSession appSession(String sessionId) {
        session(sessionId);
        return appSession(rooms.get(sessionId));
    }

    /** The messages stored in a session, oldest first. */
    public synchronized List<Imcore.AppMessage> messages(String sessionId) {
        session(sessionId);
        List<Imcore.AppMessage> list = new ArrayList<>();
        for (Entry entry : rooms.get(sessionId).entries) {
            list.add(entry.message);
        }
        return list;
    }

    public synchronized boolean isOpen(String sessionId) {
        session(sessionId);
        return rooms.get(sessionId).open;
    }

    public synchronized int clicks(String sessionId) {
        session(sessionId);
        return rooms.get(sessionId).clicks;
    }

    /** The typing state the logged-in user last reported in a session. */
    public synchronized Imcore.TypingState typingState(String sessionId) {
        session(sessionId);
        return rooms.get(sessionId).typing;
    }

    public synchronized boolean isClicked(long messageId) {
        Entry entry = entries.get(messageId);
        return entry != null && entry.clicked;
    }
}
