/*
 * Drives the payment big-card flow end to end under Robolectric: a stub IM server stores a big
 * card and its template behind its proxy, a peer sends a small card into a merchant chat, and
 * tapping that card starts BigCardActivity. The main test checks the blocks built from the
 * template, copying an info row, the permission-gated QR save (served by a local HTTP server) and
 * that a second tap skips the template fetch once it is written to the files dir. The other two
 * tests cover a template the proxy lacks and a screen opened for a card that cannot be found.
 */
package chat.ccsdk.com.cc.activity;

import static chat.ccsdk.com.cc.CcTestSupport.AGENT;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.row;
import static chat.ccsdk.com.cc.CcTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import chat.Chat;
import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.api.ValriRixApi;
import chat.ccsdk.com.cc.view.BigCardInfoView;
import chat.ccsdk.com.cc.view.BigCardQRCodeView;
import chat.ccsdk.com.cc.view.BigCardWarnView;
import chat.ccsdk.com.chat.constants.AppPaths;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;
import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A payment small card opens the payment big card (card and template through the proxy, the
 * template cached on disk), with its QR, info and warning blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class BigCardActivityTest {
    /**
     * Small-card payload sent as the peer's message; the proxy entries below are keyed by the same
     * merchant id and payment_type_id 3, so the tap can look them up.
     */
    private static final String SMALL_CARD = "{\"payment_type_id\":3,\"icon\":\"PI_WECHAT\",\"title\":\"微信支付\",\"content\":\"点击查看收款信息\"}";

    /**
     * Counts how many recorded server calls were "transparent_proxy", so a test can diff the count
     * before and after a tap to see how many proxy fetches it caused.
     */
    private static int proxyCalls(ImServer server) {
        int n = 0;
        for (String call : server.calls()) {
            n += call.equals("transparent_proxy") ? 1 : 0;
        }
        return n;
    }

    /** Taps the payment card of the chat and returns the big card screen it opens. */
    private static BigCardActivity tapCard(ChatActivity chat) {
        // The small card is the last adapter row, so the click goes to its root view; startNext
        // then takes the activity that click started.
        row(chat, chat.messageAdapter.getItemCount() - 1).findViewById(R.id.cl_system_root_view).performClick();
        idle();
        return CcTestSupport.startNext(BigCardActivity.class);
    }

    @Test
    public void smallCardOpensTheBigCardWithItsBlocks() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer web = CcTestSupport.web("image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}, requests);
        try {
            ImServer server = CcTestSupport.loggedIn();
            server.proxy().putBigCard("merchant-5", 3, Chat.ContentBigCard.newBuilder().setTemplateId("tpl-1")
                    .setQrcodeUrl(CcTestSupport.base(web) + "/qr.png")
                    .addCopyableContents(Chat.CopyableContent.newBuilder().setTitle("收款人").setContent("张三"))
                    .addCopyableContents(Chat.CopyableContent.newBuilder().setTitle("账号").setContent("6222 0000"))
                    .addNotices("请在10分钟内付款").addNotices("付款后请截图").build());
            server.proxy().putTemplate("tpl-1", Chat.ContentTemplateResponse.newBuilder().setColor("#FF3366")
                    .setContentIcon(ByteString.copyFrom(new byte[]{1, 2, 3}))
                    .addContentBlock(Chat.ContentBlock.newBuilder().setContentType(Chat.ContentBlock.ContentType.QR_CODE))
                    .addContentBlock(Chat.ContentBlock.newBuilder().setContentType(Chat.ContentBlock.ContentType.INFO))
                    .addContentBlock(Chat.ContentBlock.newBuilder().setContentType(Chat.ContentBlock.ContentType.WARN)).build());
            ValriRixApi.createSession("merchant-5", "商户", new CcTestSupport.Result());
            ChatActivity chat = CcTestSupport.startNext(ChatActivity.class);
            server.sendFromPeer(CcTestSupport.sessionId(chat), AGENT, Imcore.Message.MessageType.TEMPLATE_CONTENT_SMALL_CARD, SMALL_CARD);
            idle();
            assertTrue(texts(row(chat, chat.messageAdapter.getItemCount() - 1)).containsAll(Arrays.asList("微信支付", "点击查看收款信息")));

            int before = proxyCalls(server);
            BigCardActivity card = tapCard(chat);
            // The first tap costs two proxy calls, one for the card and one for the template,
            // since nothing is cached yet.
            assertEquals(before + 2, proxyCalls(server));
            // The template colour "#FF3366" has no alpha, so the background is expected as opaque
            // 0xFFFF3366.
            assertEquals(0xFFFF3366, ((ColorDrawable) card.findViewById(R.id.constraint_layout).getBackground()).getColor());
            LinearLayout blocks = card.findViewById(R.id.ll_container);
            // One child per template content block, in template order: QR, info, warn.
            assertEquals(3, blocks.getChildCount());
            assertTrue(blocks.getChildAt(0) instanceof BigCardQRCodeView);
            BigCardInfoView info = (BigCardInfoView) blocks.getChildAt(1);
            // Each copyable content becomes a title, value and "复制" button row, in the order they
            // were added.
            assertEquals(Arrays.asList("收款人", "张三", "复制", "账号", "6222 0000", "复制"), texts(info.findViewById(R.id.ll_info_rows)));
            // Notices are numbered from 1 under a fixed heading.
            assertEquals(Arrays.asList("注意事项", "1. 请在10分钟内付款", "2. 付款后请截图"), texts((BigCardWarnView) blocks.getChildAt(2)));

            ((LinearLayout) info.findViewById(R.id.ll_info_rows)).getChildAt(1).findViewById(R.id.tv_info_copy).performClick();
            // Row 1 is the account row, so its copy button must put "6222 0000" on the clipboard.
            ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("6222 0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Saving the QR code asks for the storage permission first, then saves behind the loading overlay.
            View save = blocks.getChildAt(0).findViewById(R.id.tv_save_qrcode);
            save.performClick();
            idle();
            // Without the write permission the first click only opens the confirm dialog and saves
            // nothing.
            assertTrue(card.confirmDialog.isShowing());
            shadowOf(card.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File album = new File(AppPaths.mediaDir);
            // Files already in the album are counted first so the check at the end can expect
            // exactly one more, whatever earlier tests left there.
            int saved = album.isDirectory() ? album.listFiles().length : 0;
            save.performClick();
            // The overlay is shown synchronously on the click, before the download finishes.
            assertEquals(View.VISIBLE, card.findViewById(R.id.llLoading).getVisibility());
            // Polls up to 100 times at 50 ms (about 5 s) for the success toast, idling the main
            // looper each round so the background save can post back.
            for (int i = 0; i < 100 && !"已保存到相册".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(View.GONE, card.findViewById(R.id.llLoading).getVisibility());
            assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
            // The QR image is downloaded from the local server, which logs each request path.
            assertTrue(requests.contains("/qr.png"));
            assertEquals(saved + 1, album.listFiles().length);

            // The template is now on disk: a second tap asks only for the card.
            CcTestSupport.close(card);
            // The template is cached under its template id in the app's files dir; the loop waits
            // up to 100 × 20 ms (2 s) because it is written off the main thread.
            File template = new File(chat.getFilesDir(), "tpl-1");
            for (int i = 0; i < 100 && !template.exists(); i++) {
                Thread.sleep(20);
            }
            assertTrue(template.exists());
            before = proxyCalls(server);
            card = tapCard(chat);
            // With the template on disk only the card is fetched, yet all three blocks are still
            // built.
            assertEquals(before + 1, proxyCalls(server));
            assertEquals(3, ((LinearLayout) card.findViewById(R.id.ll_container)).getChildCount());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void aTemplateThatCannotBeFetchedWarnsWithoutTheLoadingOverlay() {
        ImServer server = CcTestSupport.loggedIn();
        // Only the card is registered; template "tpl-gone" is absent from the proxy, so its fetch
        // fails.
        server.proxy().putBigCard("merchant-5", 3, Chat.ContentBigCard.newBuilder().setTemplateId("tpl-gone").build());
        ValriRixApi.createSession("merchant-5", "商户", new CcTestSupport.Result());
        ChatActivity chat = CcTestSupport.startNext(ChatActivity.class);
        server.sendFromPeer(CcTestSupport.sessionId(chat), AGENT, Imcore.Message.MessageType.TEMPLATE_CONTENT_SMALL_CARD, SMALL_CARD);
        idle();

        row(chat, chat.messageAdapter.getItemCount() - 1).findViewById(R.id.cl_system_root_view).performClick();
        idle();
        List<String> showing = new ArrayList<>();
        // Collects the dialogs still showing; exactly one, the warning, may remain, so a loading
        // dialog left open would fail the assertion.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog.getClass().getSimpleName());
            }
        }
        assertEquals(Arrays.asList("WarningDialog2"), showing);
    }

    @Test
    public void aCardMissingFromTheCacheClosesTheScreen() {
        Intent intent = new Intent(CcTestSupport.app(), BigCardActivity.class)
                .putExtra(BigCardActivity.PAYMENT_MERCHANT_ID_EXTRA, "nobody")
                .putExtra(BigCardActivity.PAYMENT_TEMPLATE_ID_EXTRA, "none");
        // Started directly with ids that match no stored card, with no chat or server behind it.
        BigCardActivity card = Robolectric.buildActivity(BigCardActivity.class, intent).setup().get();
        // Idles a simulated second so any delayed finish can run before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.isFinishing());
    }
}
