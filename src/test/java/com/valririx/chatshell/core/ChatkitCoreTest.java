/*
 * Robolectric tests drive ChatkitCore against the ImServer stub; setUp gets a reset server and a
 * core before each test. Every result arrives as LiveData. values() observes it for good and idles
 * the main looper, so its list holds what has been delivered and keeps growing as later values
 * come, and last() reads the newest. The tests walk through a whole chat and check that each reply
 * reaches only the request whose seqId it carries. They also send requests from two threads at
 * once and check which notification LiveData gets pushes.
 */
package com.valririx.chatshell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.valririx.chatshell.stub.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import imcore.Imcore;

@RunWith(RobolectricTestRunner.class)
public class ChatkitCoreTest {
    private ImServer server;
    private ChatkitCore core;

    @Before
    public void setUp() {
        server = ImServer.reset();
        core = ChatkitCore.initChatkitCore("app-id", "app-key");
    }

    /** Every value the LiveData delivers, once the main looper has run. */
    static <T> List<T> values(LiveData<T> liveData) {
        final List<T> values = new ArrayList<>();
        // The observer is never removed, so a list made before an action also collects the values
        // that action causes later. The notification lists in chatsThroughTheCore depend on this.
        liveData.observeForever(values::add);
        idle();
        return values;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An empty list makes get(-1) throw, so a test fails here when nothing was delivered.
     */
    static <T> T last(List<T> values) {
        return values.get(values.size() - 1);
    }

    /** Login, create a session, send and read back, receive from the other party, proxy, pushes. */
    @Test
    public void chatsThroughTheCore() {
        // The four notification streams are observed before login so that status changes and
        // pushes from every later step land in these lists.
        List<Imcore.AppStatusNotify> status = values(core.appStatusNotification());
        List<Imcore.AppSendMessageResponse> sent = values(core.appSendMessageNotification());
        List<Imcore.AppMessage> received = values(core.getRecvMessageNotification());
        List<Imcore.AppSession> updates = values(core.getSessionUpdateNotification());

        core.appSyncEnv("app-id", "secret", null, "game", Imcore.AppLanguage.ZH_CN, true);
        Imcore.User me = Imcore.User.newBuilder().setUserId("u1").setUserName("Ann").build();
        // The login reply itself is ignored; success shows as a Connected status push.
        values(core.login(me, 1L, "sign", "auth"));
        assertEquals(Imcore.AppStatusNotify.ServiceStatus.Connected, last(status).getStatus());

        Imcore.Team team = Imcore.Team.newBuilder().setTeamId("t1").setName("Help").build();
        // The session is opened with team t1 and agent as the other user, and userA of the server
        // session is the logged-in user u1.
        Imcore.AppCreateSessionResponse created = last(values(core.appCreateSession(null, team, "",
                Imcore.User.newBuilder().setUserId("agent").build(), true, true)));
        assertEquals(Imcore.StatusCode.Ok, created.getStatus().getCode());
        Imcore.AppSession session = created.getSession();
        assertEquals("u1", session.getServerSession().getUserA().getUserId());

        Imcore.AppMessage hello = Imcore.AppMessage.newBuilder().setServerMessage(Imcore.Message.newBuilder()
                .setType(Imcore.Message.MessageType.TEXT).setContent("hello")
                .setSession(session.getServerSession())).build();
        Imcore.AppSendMessageResponse reply = last(values(core.appSendMessage(hello)));
        assertEquals(Imcore.StatusCode.Ok, reply.getStatus().getCode());
        // The send reply and the sent-message push carry the same message. The sender is filled
        // from the login user, hence Ann.
        assertEquals(reply.getMessage(), last(sent).getMessage());
        assertEquals("Ann", reply.getMessage().getServerMessage().getSender().getUserName());

        String sessionId = session.getServerSession().getSessionId();
        // A peer message arrives as a receive push and as a session update with one unread
        // message.
        server.sendFromPeer(sessionId, "hi Ann");
        idle();
        assertEquals("hi Ann", last(received).getServerMessage().getContent());
        assertEquals("agent", last(received).getServerMessage().getSender().getUserId());
        assertEquals(1, last(updates).getUnreadCount());

        // Reading up to 10 messages from id 0 returns both, oldest first, and the read brings the
        // unread count back to 0 in a new session update.
        Imcore.AppGetMessageListResponse list = last(values(core.appGetMessageList(session, 0, 10, false, false)));
        assertEquals(2, list.getMessageListCount());
        assertEquals("hello", list.getMessageList(0).getServerMessage().getContent());
        assertEquals(0, last(updates).getUnreadCount());
        // Paging back from the newest message's id gives the older one alone.
        long newest = list.getMessageList(1).getId();
        assertEquals("hello", last(values(core.appGetMessageList(session, newest, 10, true, false)))
                .getMessageList(0).getServerMessage().getContent());

        server.proxy().putUserConfig("u1", chat.Chat.GetUserConfigResponse.newBuilder()
                .setWorkorderListUrlPrefix("list-prefix").build());
        // The proxy call names the request type and passes its serialized bytes. The reply body,
        // read as UTF-8, must contain the prefix stored for u1.
        Imcore.TransparentProxyResponse proxied = last(values(core.transparentProxy("GetUserConfigRequest",
                chat.Chat.GetUserConfigRequest.newBuilder().setUserId("u1").build().toByteArray(), 15)));
        assertEquals(Imcore.StatusCode.Ok, proxied.getStatus().getCode());
        assertTrue(proxied.getBody().toStringUtf8().contains("list-prefix"));

        // Once the network is reported down, the status turns to Error and a send comes back with
        // code Unknown.
        core.appNetworkChanged(false);
        idle();
        assertEquals(Imcore.AppStatusNotify.ServiceStatus.Error, last(status).getStatus());
        assertEquals(Imcore.StatusCode.Unknown,
                last(values(core.appSendMessage(hello))).getStatus().getCode());
    }

    /** A bad body is a null value, and each reply reaches only its own request, once. */
    @Test
    public void repliesGoOnceToTheirRequest() {
        // Held replies let the test inject its own body for request 1 before the server's real
        // replies go out.
        server.holdReplies();
        List<Imcore.AppGetTokenResponse> token = values(core.appGetToken());
        List<Imcore.AppGetSessionListResponse> sessions = values(core.appGetSessionList(null));

        // The first request of a core has seqId 1: a truncated body arrives for it first.
        core.handleResponse(1, MethodNames.APP_GET_TOKEN, new byte[] {0x12, 0x05});
        server.releaseReplies();
        idle();
        // The token gets exactly one value, the null from the truncated body, so the server's
        // later reply for seqId 1 is not delivered again. The session list request, seqId 2, still
        // gets its own reply.
        assertEquals(1, token.size());
        assertNull(token.get(0));
        assertEquals(1, sessions.size());
        assertEquals("not logged in", sessions.get(0).getStatus().getMsg());
    }

    /** Requests from two threads while the core answers them: each gets its own id and its reply. */
    @Test
    public void requestsFromTwoThreadsEachGetTheirReply() throws InterruptedException {
        // The list is synchronized because both threads add to it at once; 2000 requests each give
        // 4000.
        final List<LiveData<Imcore.AppGetTokenResponse>> replies = Collections.synchronizedList(new ArrayList<>());
        Runnable ask = () -> {
            for (int i = 0; i < 2000; i++) {
                replies.add(core.appGetToken());
            }
        };
        Thread other = new Thread(ask);
        other.start();
        ask.run();
        other.join();
        idle();
        assertEquals(4000, replies.size());
        for (LiveData<Imcore.AppGetTokenResponse> reply : replies) {
            // getValue is read without an observer. Every LiveData must hold a reply, so none was
            // lost or delivered under another request's id.
            assertEquals("not logged in", reply.getValue().getStatus().getMsg());
        }
    }

    /** Notifications: unhandled ones are dropped, and a newer LiveData replaces the older. */
    @Test
    public void notificationRules() {
        // Login and a session with peer u2 exist before anyone observes received messages, so the
        // first push has no observer.
        values(core.login(Imcore.User.newBuilder().setUserId("u1").build(), 0, null, null));
        String sessionId = server.addSession(Imcore.User.newBuilder().setUserId("u2").build(),
                Imcore.User.newBuilder().setUserId("u1").build(), null);
        server.sendFromPeer(sessionId, "unheard");

        List<Imcore.AppMessage> older = values(core.getRecvMessageNotification());
        List<Imcore.AppMessage> newer = values(core.getRecvMessageNotification());
        // The new LiveData starts empty, so the message pushed while nothing listened is dropped
        // rather than replayed.
        assertTrue(newer.isEmpty());
        server.sendFromPeer(sessionId, "heard");
        idle();
        // After a second getRecvMessageNotification call the older LiveData gets nothing, and
        // pushes go only to the newest.
        assertTrue(older.isEmpty());
        assertEquals("heard", last(newer).getServerMessage().getContent());
        assertEquals("u2", last(newer).getServerMessage().getSender().getUserId());
    }
}
