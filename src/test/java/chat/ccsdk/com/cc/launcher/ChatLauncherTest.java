package chat.ccsdk.com.cc.launcher;

import static chat.ccsdk.com.cc.CcTestSupport.USER;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.sentTypes;
import static chat.ccsdk.com.cc.CcTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.api.ValriRixApi;
import chat.ccsdk.com.chat.utils.ImageLoader;
import chat.valririx.com.chat.activity.ConversationListActivity;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's entry points - imInit with the user config, createSession (both forms),
 * createCSSession, showSessionList.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncherTest {

    @Test
    public void imInitFetchesTheUserConfigAndCreateSessionOpensTheChat() {
        ImServer server = CcTestSupport.loggedIn();
        // These values are filled during login in loggedIn, before any session is created.
        assertEquals("http://127.0.0.1:1/detail", ChatLauncher.workOrderDetailUrlPrefix);
        assertEquals("http://127.0.0.1:1/list", ChatLauncher.workOrderListUrlPrefix);
        assertEquals(Arrays.asList("http://127.0.0.1:1/a/robot.png", "http://127.0.0.1:1/a/manual.png",
                "http://127.0.0.1:1/a/qm.png", "http://127.0.0.1:1/a/complain.png"), ImageLoader.imageUrls);

        CcTestSupport.Result opened = new CcTestSupport.Result();
        // The three-argument form carries no meta payload; the four-argument form in the next test
        // adds one.
        ValriRixApi.createSession("team-9", "Shop", opened);
        ChatActivity chat = startNext(ChatActivity.class);

        assertEquals(Boolean.TRUE, opened.ok);
        assertEquals("team-9", chat.teamId);
        // Without an "extra" the screen sends an empty meta message once the session is open.
        assertEquals(Collections.singletonList("META"), sentTypes(server, chat));
    }

    @Test
    public void theMetaFormSendsTheMetaOnceTheSessionOpens() throws JSONException {
        ImServer server = CcTestSupport.loggedIn();
        // The third argument is a JSON string that the chat puts as the "extra" field of a META
        // message's content once the session opens.
        ValriRixApi.createSession("team-9", "Shop", "{\"activity\":7}", new CcTestSupport.Result());
        ChatActivity chat = startNext(ChatActivity.class);

        List<Imcore.AppMessage> sent = server.messages(CcTestSupport.sessionId(chat));
        // Exactly one message is sent, and it is the META. Its content is itself a JSON string,
        // hence the second parse for "extra".
        assertEquals(1, sent.size());
        JSONObject meta = new JSONObject(sent.get(0).getServerMessage().getContent());
        assertEquals("META", meta.getString("type"));
        assertEquals("{\"activity\":7}", new JSONObject(meta.getString("content")).getString("extra"));
        // The META message does not show up as a chat row.
        assertTrue(CcTestSupport.rows(chat).isEmpty());
    }

    @Test
    public void createCsSessionOpensTheCsServantChatAndTheListShowsItsPreview() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        // createCSSession opens its session on the fixed team id CS_SERVANT.
        assertEquals("CS_SERVANT", server.session(CcTestSupport.sessionId(chat)).getTeam().getTeamId());
        assertEquals("在线客服", ((TextView) chat.findViewById(R.id.custom_service_title)).getText().toString());
        // A WELCOME message from the agent becomes the session's last message, which the list row
        // previews below.
        CcTestSupport.agentSends(server, chat, "WELCOME", "您好");
        CcTestSupport.close(chat);

        CcTestSupport.Result listed = new CcTestSupport.Result();
        ValriRixApi.showSessionList(listed);
        ConversationListActivity list = startNext(ConversationListActivity.class);
        assertEquals(Boolean.TRUE, listed.ok);
        RecyclerView rows = list.findViewById(R.id.rv_sessions);
        // A RecyclerView creates its row views only during layout, so an explicit 1080 by 1920
        // pixel measure and layout pass runs before getChildAt(0) is read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View row = rows.getChildAt(0);
        assertEquals("在线客服", ((TextView) row.findViewById(R.id.tv_session_name)).getText().toString());
        // A WELCOME message is previewed with a fixed bracketed label, not with its own text.
        assertEquals("[欢迎语]", ((TextView) row.findViewById(R.id.tv_last_message)).getText().toString());

        // Tapping the row reopens the chat, passing the same session id as the "session_id" extra.
        row.performClick();
        ChatActivity reopened = startNext(ChatActivity.class);
        assertEquals(CcTestSupport.sessionId(chat), reopened.getIntent().getStringExtra("session_id"));
    }

    @Test
    public void anAgentCardWithoutTypeGetsThePlainPreview() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        CcTestSupport.close(chat);
        // An EXTERNAL message whose JSON content has no "type" field; its row preview is expected
        // to be empty.
        server.sendFromPeer(CcTestSupport.sessionId(chat), CcTestSupport.AGENT, Imcore.Message.MessageType.EXTERNAL,
                "{\"content\":\"x\"}");

        ValriRixApi.showSessionList(new CcTestSupport.Result());
        RecyclerView rows = startNext(ConversationListActivity.class).findViewById(R.id.rv_sessions);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_last_message)).getText().toString());
    }
}
