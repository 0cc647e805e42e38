/*
 * Drives the chat SDK's init, login and session calls under Robolectric against ImServer, then
 * checks both what the callbacks report and what the server recorded. Each test starts from
 * ImServer.reset() or ChatTestSupport.loggedIn(), makes its calls, and runs idle() before reading
 * the lists its anonymous callbacks filled. SessionManager is a singleton holding static state
 * such as currentUserId. The login listener set on it outlives a test, which is why tearDown
 * clears it.
 */
package chat.ccsdk.com.chat.api;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.config.SessionManager;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Init and login through the chat SDK, and the session calls built on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ValriRixApiTest {
    /**
     * Counts onLoginSuccess calls from the listener that countLogins installs; JUnit builds a new
     * instance for each test method, so it starts at zero in each test.
     */
    private int logins;

    @After
    public void tearDown() {
        // The listener sits on the singleton and would otherwise keep counting into a finished
        // test. The cast picks the LoginListener overload, since setLoginListener also takes a
        // SessionPreview and a bare null would be ambiguous.
        SessionManager.getInstance().setLoginListener((SessionManager.LoginListener) null);
    }

    private void countLogins() {
        SessionManager.getInstance().setLoginListener(new SessionManager.LoginListener() {
            @Override
            public void onLoginSuccess() {
                logins++;
            }
        });
    }

    @Test
    public void imInitLogsInAndFillsSessionManager() {
        ImServer server = ImServer.reset();
        countLogins();
        // Result records the reported boolean in ok and how many times the callback fired in
        // calls.
        ChatTestSupport.Result result = ChatTestSupport.imInit();

        assertEquals(Boolean.TRUE, result.ok);
        assertEquals(1, result.calls);
        assertEquals(1, logins);
        SessionManager manager = SessionManager.getInstance();
        String userId = SessionManager.currentUserId;
        assertNotNull(server.loggedInUser());
        assertEquals(server.loggedInUser().getUserId(), userId);
        assertEquals("game", server.env().getAppname());
        assertEquals("app-id", server.env().getAppid());
        // Init hands the app id to the server as its data, and its extra payload is JSON carrying
        // the local address.
        assertEquals("app-id", server.initData());
        assertTrue(server.initExtra().contains("\"ip\":\"127.0.0.1\""));
        // Init also stores the application context, creates the image folder on disk and leaves
        // the connection status at Connected.
        assertEquals(RuntimeEnvironment.getApplication(), manager.getContext());
        assertTrue(new File(manager.imageDir).isDirectory());
        assertEquals(Imcore.AppStatusNotify.ServiceStatus.Connected, manager.statusLiveData.getValue().getStatus());

        // The same installation logs in as the same user again.
        ImServer.reset();
        // The count reaches two because the listener from countLogins stays registered through
        // both inits.
        ChatTestSupport.Result again = ChatTestSupport.imInit();
        assertEquals(Boolean.TRUE, again.ok);
        assertEquals(userId, SessionManager.currentUserId);
        assertEquals(2, logins);
    }

    @Test
    public void imInitWithoutNetworkReportsFalse() {
        ImServer.reset();
        countLogins();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the SDK see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        ChatTestSupport.Result result = ChatTestSupport.imInit();

        // Without a network the callback still fires once, but with FALSE; no login succeeds, no
        // user id is set and serverError is raised.
        assertEquals(Boolean.FALSE, result.ok);
        assertEquals(1, result.calls);
        assertEquals(0, logins);
        assertNull(SessionManager.currentUserId);
        assertTrue(SessionManager.getInstance().serverError);
    }

    @Test
    public void fetchSessionListReturnsTheServersSessions() {
        ImServer server = ChatTestSupport.loggedIn();
        Imcore.User me = SessionManager.getInstance().getUser();
        Imcore.User agent = Imcore.User.newBuilder().setUserId("agent").build();
        // Two sessions go on the server, and only the first of them involves the logged-in user.
        String id = server.addSession(agent, me, Imcore.Team.newBuilder().setTeamId("t1").setName("Help").build());
        server.addSession(agent, Imcore.User.newBuilder().setUserId("someone-else").build(), null);

        final List<Imcore.AppGetSessionListResponse> responses = new ArrayList<>();
        SessionManager.fetchSessionList(new SessionManager.SessionListCallback() {
            @Override
            public void onSessionListLoaded(Imcore.AppGetSessionListResponse response) {
                responses.add(response);
            }
        }, null);
        idle();

        assertEquals(1, responses.size());
        assertEquals(Imcore.StatusCode.Ok, responses.get(0).getStatus().getCode());
        // The session with someone-else is left out, so the list holds one entry, the first
        // session.
        assertEquals(1, responses.get(0).getSessionListCount());
        assertEquals(id, responses.get(0).getSessionList(0).getServerSession().getSessionId());
    }

    @Test
    public void appCreatesessionCreatesOneAndReportsForbidden() {
        ImServer server = ChatTestSupport.loggedIn();
        final List<Imcore.AppCreateSessionResponse> responses = new ArrayList<>();
        CCSdkApi.YsCreateSessionListener listener = new CCSdkApi.YsCreateSessionListener() {
            @Override
            public void reponse(Imcore.AppCreateSessionResponse response) {
                responses.add(response);
            }
        };

        // Creates a session on team CS_SERVANT named Service; the response carries the server-side
        // session, whose userA is the caller.
        CCSdkApi.appCreatesession("CS_SERVANT", "Service", "", "", false, false, listener);
        idle();
        assertEquals(Imcore.StatusCode.Ok, responses.get(0).getStatus().getCode());
        Imcore.Session created = responses.get(0).getSession().getServerSession();
        assertEquals("Service", created.getTeam().getName());
        assertEquals(SessionManager.currentUserId, created.getUserA().getUserId());
        assertEquals(created, server.session(created.getSessionId()));

        // A chat with a user alone carries no team.
        CCSdkApi.appCreatesession("", "", "", "peer", false, false, listener);
        idle();
        assertEquals("peer", responses.get(1).getSession().getServerSession().getUserB().getUserId());
        // An unset team reads back as a default Team, whose id is the empty string, rather than as
        // null.
        assertEquals("", responses.get(1).getSession().getServerSession().getTeam().getTeamId());

        // Marks team t-closed as forbidden on the server.
        server.forbid("t-closed");
        CCSdkApi.appCreatesession("t-closed", "Closed", "", "", false, false, listener);
        idle();
        assertEquals(Imcore.StatusCode.Forbidden, responses.get(2).getStatus().getCode());
        // The forbidden create left no session behind, so only the two earlier ones exist.
        assertEquals(2, server.sessions().size());
    }

    @Test
    public void sendMessageStoresTheMessage() {
        ImServer server = ChatTestSupport.loggedIn();
        final List<Imcore.AppCreateSessionResponse> created = new ArrayList<>();
        // A session is created first so that the message below has a real session to point to.
        CCSdkApi.appCreatesession("t1", "Help", "", "", false, false, new CCSdkApi.YsCreateSessionListener() {
            @Override
            public void reponse(Imcore.AppCreateSessionResponse response) {
                created.add(response);
            }
        });
        idle();
        Imcore.Session session = created.get(0).getSession().getServerSession();

        final List<Imcore.AppSendMessageResponse> sent = new ArrayList<>();
        // Builds a TEXT message in that session, sent by the current user.
        Imcore.AppMessage message = Imcore.AppMessage.newBuilder().setServerMessage(Imcore.Message.newBuilder()
                .setType(Imcore.Message.MessageType.TEXT).setContent("hello").setSession(session)
                .setSender(SessionManager.getInstance().buildUser(SessionManager.currentUserId))).build();
        ValriRixApi.sendMessage(message, new SessionManager.MessageSendCallback() {
            @Override
            public void response(Imcore.AppSendMessageResponse response) {
                sent.add(response);
            }
        });
        idle();

        assertEquals(1, sent.size());
        assertEquals(Imcore.StatusCode.Ok, sent.get(0).getStatus().getCode());
        // The response carries a nonzero numeric id, and the stored copy has a non-empty string
        // messageId.
        assertTrue(sent.get(0).getMessage().getId() != 0);
        List<Imcore.AppMessage> stored = server.messages(session.getSessionId());
        assertEquals(1, stored.size());
        assertEquals("hello", stored.get(0).getServerMessage().getContent());
        assertFalse(stored.get(0).getServerMessage().getMessageId().isEmpty());
    }
}
