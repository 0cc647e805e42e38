package chat.ccsdk.com.cc.launcher;

import static chat.ccsdk.com.cc.CcTestSupport.USER;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.sentTypes;
import static chat.ccsdk.com.cc.CcTestSupport.startNext;
import static org.junit.Assert.assertEquals;

import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.api.ValriRixApi;
import chat.ccsdk.com.chat.utils.ImageLoader;

import com.valririx.chatshell.stub.ImServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * K1: the host's entry points - imInit with the user config, createSession (both forms),
 * createCSSession, showSessionList.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncherTest {

    @Test
    public void imInitFetchesTheUserConfigAndCreateSessionOpensTheChat() {
        ImServer server = CcTestSupport.loggedIn();
        assertEquals("http://127.0.0.1:1/detail", ChatLauncher.workOrderDetailUrlPrefix);
        assertEquals("http://127.0.0.1:1/list", ChatLauncher.workOrderListUrlPrefix);
        assertEquals(Arrays.asList("http://127.0.0.1:1/a/robot.png", "http://127.0.0.1:1/a/manual.png",
                "http://127.0.0.1:1/a/qm.png", "http://127.0.0.1:1/a/complain.png"), ImageLoader.imageUrls);

        CcTestSupport.Result opened = new CcTestSupport.Result();
        ValriRixApi.createSession("team-9", "Shop", opened);
        ChatActivity chat = startNext(ChatActivity.class);

        assertEquals(Boolean.TRUE, opened.ok);
        assertEquals("team-9", chat.teamId);
        // Without an "extra" the screen sends an empty meta message once the session is open.
        assertEquals(Collections.singletonList("META"), sentTypes(server, chat));
        System.out.println(server.messages(CcTestSupport.sessionId(chat)));
    }
}
