package chat.ccsdk.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.config.SessionManager;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * H3: the chat screen, started as its callers start it, on the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YsServiceActivityTest {
    private static final Imcore.Team TEAM = Imcore.Team.newBuilder().setTeamId("t1").setName("Help desk").build();
    private static final Imcore.User AGENT = Imcore.User.newBuilder().setUserId("agent").setUserName("Amy").build();
    private ImServer server;

    @Before
    public void setUp() {
        server = ChatTestSupport.loggedIn();
    }

    private YsServiceActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YsServiceActivity.class);
        intent.putExtras(extras);
        ActivityController<YsServiceActivity> controller = Robolectric.buildActivity(YsServiceActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void existingSessionShowsHistoryAndPagesOlder() {
        Imcore.User me = SessionManager.getInstance().getUser();
        String id = server.addSession(AGENT, me, TEAM);
        for (int i = 1; i <= 30; i++) {
            server.sendFromPeer(id, me, Imcore.Message.MessageType.TEXT, "m" + i);
        }
        idle();
        Intent extras = new Intent().putExtra("session_id", id).putExtra("team_id", "t1").putExtra("team_name", "Help desk");
        YsServiceActivity activity = open(extras);

        assertEquals(id, activity.viewModel.session.getServerSession().getSessionId());
        assertEquals(12, activity.messageAdapter.getItemCount());
        assertEquals("m30", content(activity, activity.messages.size() - 1));
        assertEquals("m19", content(activity, 0));
        assertTrue(server.isOpen(id));

        activity.messageList.scrollBy(0, -5000);
        idle();
        // The page overlaps the anchor (dropped as a duplicate) and keeps its oldest row back for the next one.
        assertEquals(22, activity.messageAdapter.getItemCount());
        assertEquals("m9", content(activity, 0));
    }

    private static String content(YsServiceActivity activity, int index) {
        return activity.messages.get(index).appMessage.getServerMessage().getContent();
    }
}
