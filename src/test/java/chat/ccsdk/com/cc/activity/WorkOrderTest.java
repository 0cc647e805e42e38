/*
 * Checks the work-order cards of the customer-service chat: clicking one opens
 * WorkOrderDetailActivity or WorkOrderAllActivity with a WebView URL built from the server-given
 * web base, a path, the card's query and the session token. A local HTTP server serves a page
 * whose image calls the "chat" JavaScript bridge, and the tests call that bridge directly to see
 * whether ShowBigPicActivity is started. The all-orders test also drives the WebView client by
 * hand to check the title and back-row switch, and the last test checks the detail page's
 * mixed-content setting.
 */
package chat.ccsdk.com.cc.activity;

import static chat.ccsdk.com.cc.CcTestSupport.agentSends;
import static chat.ccsdk.com.cc.CcTestSupport.row;
import static chat.ccsdk.com.cc.CcTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.chat.activity.ShowBigPicActivity;

import com.sun.net.httpserver.HttpServer;
import com.valririx.chatshell.stub.ImServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Work-order cards open the work-order pages (token fetched first), with the page's picture
 * bridge, back and the title switch.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {
    /**
     * Served for every path; its onclick calls the bridge with a picture list and the index of the
     * picture tapped.
     */
    private static final String PAGE = "<html><body><img src=\"a.png\" onclick=\"chat.onPicClick(['a.png','b.png'],1)\"></body></html>";

    private static WebView webView(android.app.Activity page) {
        // The activity adds its WebView as the first child of this container, so the helper reads
        // it from there.
        return (WebView) ((FrameLayout) page.findViewById(R.id.fl_webviweContainer)).getChildAt(0);
    }

    /** Fetches url as the page's WebView would and returns the body. */
    private static String fetch(String url) throws Exception {
        // The shadow WebView records URLs without loading them, so this plain request checks that
        // the built URL really resolves on the local server.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void workOrderCardOpensTheDetailPageWithATokenAndItsPictures() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer web = CcTestSupport.web("text/html", PAGE.getBytes(StandardCharsets.UTF_8), requests);
        try {
            // The server is given the local web base, which is what the work-order URLs are built
            // on.
            ImServer server = CcTestSupport.loggedIn(CcTestSupport.base(web));
            ChatActivity chat = CcTestSupport.openCsChat();
            agentSends(server, chat, "WORK_ORDER_CARD", "{\"work_order_id\":1234567890,\"status\":1,\"title\":\"充值未到账\",\"url\":\"?id=1234567890\"}");
            View card = row(chat, chat.messageAdapter.getItemCount() - 1);
            // The id 1234567890 is shown as its first 8 digits plus "...", and status 1 as "已创建".
            assertTrue(texts(card).containsAll(Arrays.asList("工单12345678...", "已创建", "充值未到账")));

            card.findViewById(R.id.rl_msg_content).performClick();
            CcTestSupport.idle();
            WorkOrderDetailActivity page = CcTestSupport.startNext(WorkOrderDetailActivity.class);
            // The card's "?id=1234567890" is appended to base + "/detail", then the token, so the
            // page URL is only known once the token is fetched.
            String url = CcTestSupport.base(web) + "/detail?id=1234567890&token=" + server.token();
            assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
            assertEquals(PAGE, fetch(url));
            // The first logged request is the fetch above, which shows the path and token reached
            // the server unchanged.
            assertEquals("/detail?id=1234567890&token=" + server.token(), requests.get(0));

            ((WorkOrderDetailActivity) shadowOf(webView(page)).getJavascriptInterface("chat"))
                    .onPicClick(new String[]{"a.png", "b.png"}, 1);
            CcTestSupport.idle();
            Intent pictures = shadowOf(page).getNextStartedActivity();
            assertEquals(ShowBigPicActivity.class.getName(), pictures.getComponent().getClassName());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void allWorkOrdersPageSwitchesTitleAndTakesPicturesOnlyFromItsOrigin() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer web = CcTestSupport.web("text/html", PAGE.getBytes(StandardCharsets.UTF_8), requests);
        try {
            ImServer server = CcTestSupport.loggedIn(CcTestSupport.base(web));
            ChatActivity chat = CcTestSupport.openCsChat();
            agentSends(server, chat, "ALL_WORK_ORDER_LIST_CARD", "{\"title\":\"查看我的全部工单\",\"url\":\"?all=1\"}");
            View card = row(chat, chat.messageAdapter.getItemCount() - 1);
            assertTrue(texts(card).contains("查看我的全部工单"));
            card.findViewById(R.id.rl_msg_content).performClick();
            CcTestSupport.idle();
            WorkOrderAllActivity page = CcTestSupport.startNext(WorkOrderAllActivity.class);
            WebView webView = webView(page);
            // For the list card, the path is "/list" and the query "?all=1" precedes the token.
            String url = CcTestSupport.base(web) + "/list?all=1&token=" + server.token();
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            assertEquals(PAGE, fetch(url));

            // Opening a detail inside the page shows the back row and the detail title; back returns.
            ShadowWebView shadow = shadowOf(webView);
            webView.loadUrl(CcTestSupport.base(web) + "/detail?id=1");
            // Robolectric does not navigate, so back-history and the page-finished callback are
            // set and fired by hand.
            shadow.setCanGoBack(true);
            shadow.getWebViewClient().onPageFinished(webView, CcTestSupport.base(web) + "/detail?id=1");
            TextView title = page.findViewById(R.id.tv_title);
            // A finished page that can go back switches the title to the detail title and shows
            // the back row.
            assertEquals("工单详情", title.getText().toString());
            assertEquals(View.VISIBLE, page.findViewById(R.id.ll_back).getVisibility());
            page.findViewById(R.id.ll_back).performClick();
            // Back restores the list title and hides the back row again.
            assertEquals("我的工单", title.getText().toString());
            assertEquals(View.GONE, page.findViewById(R.id.ll_back).getVisibility());

            WorkOrderAllActivity bridge = (WorkOrderAllActivity) shadow.getJavascriptInterface("chat");
            // While the WebView is on the server's own origin, the bridge starts the picture
            // viewer.
            bridge.onPicClick(new String[]{"a.png"}, 0);
            CcTestSupport.idle();
            assertEquals(ShowBigPicActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

            // A page of another origin cannot open pictures.
            webView.loadUrl("http://localhost:9/evil");
            // The last loaded URL is now on another origin, so the same call must start nothing.
            bridge.onPicClick(new String[]{"x.png"}, 0);
            CcTestSupport.idle();
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void detailPageLoadsNoPlainHttpContentIntoASecurePage() {
        CcTestSupport.loggedIn();
        Intent intent = new Intent(CcTestSupport.app(), WorkOrderDetailActivity.class)
                .putExtra(WorkOrderDetailActivity.KEY_WEB_URL, "https://127.0.0.1:1/detail?id=1");
        WorkOrderDetailActivity page = Robolectric.buildActivity(WorkOrderDetailActivity.class, intent).setup().get();
        // The detail WebView must never load http subresources into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(page).getSettings().getMixedContentMode());
    }
}
