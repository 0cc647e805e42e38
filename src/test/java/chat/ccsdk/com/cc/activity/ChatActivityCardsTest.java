/*
 * Feeds agent-side messages into the customer-service chat and checks the rows the adapter
 * renders, using the shown helper to drop each row's timestamp prefix. Tests cover each service
 * card type, clicking a related FAQ question and the highlighted order link, typing the
 * end-service command, and where the unread tip lands when the chat is reopened after messages
 * arrive. The last test builds the order-tip text on a host that is not a ChatActivity to check
 * that its link does nothing there.
 */
package chat.ccsdk.com.cc.activity;

import static chat.ccsdk.com.cc.CcTestSupport.agentSends;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.row;
import static chat.ccsdk.com.cc.CcTestSupport.rows;
import static chat.ccsdk.com.cc.CcTestSupport.sentTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.vm.ChatVM;
import chat.ccsdk.com.cc.adapter.ChatMsgAdapter;

import com.valririx.chatshell.stub.ImServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The service cards the agent side sends, as the customer-service chat shows them, the
 * unread tip, the hidden types and the typed end-service command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityCardsTest {

    /** Each row without its leading time. */
    private static List<String> shown(ChatActivity chat) {
        // Strips a leading "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" plus " | ", so "2024-01-02
        // 10:30 | 欢迎" compares as "欢迎"; rows without a time pass unchanged.
        List<String> out = new java.util.ArrayList<>();
        for (String r : rows(chat)) {
            out.add(r.replaceFirst("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})? \\| ", ""));
        }
        return out;
    }

    @Test
    public void showsTheServiceCardsTheAgentSends() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        agentSends(server, chat, "WELCOME", "您好，请问有什么可以帮您？");
        agentSends(server, chat, "START_MANUAL_SERVICE", "{\"welcome\":\"人工客服为您服务\",\"customer\":"
                + "{\"user_name\":\"Amy\",\"user_id\":\"9527\",\"team_id\":\"CS_SERVANT\",\"avatar_index\":1}}");
        agentSends(server, chat, "CUSTOMER_BUSY", "{\"text\":\"客服繁忙，请稍候\"}");
        agentSends(server, chat, "CUSTOMER_RESET_TIPS", "{\"content\":\"会话已重置\"}");
        agentSends(server, chat, "SEND_ORDER_TEXT_TIPS", "{\"content\":\"请点击发送订单\",\"highlight\":\"发送订单\",\"color\":\"#0b96e3\"}");
        agentSends(server, chat, "CUSTOMER_ROBOT_FAQ", "{\"answer\":\"充值说明\",\"related_question_list\":[\"如何充值\",\"如何提现\"]}");
        agentSends(server, chat, "NOTIFY_END_MANUAL_SERVICE", "{\"user_text\":\"本次服务已结束\"}");
        // Sent last, this trigger adds no row: eight messages go in, seven rows are expected
        // below.
        agentSends(server, chat, "TRIGGER_ORDER_LIST", "{\"type\":5}");

        assertEquals(Arrays.asList("您好，请问有什么可以帮您？", "人工客服为您服务 | A | Amy 9527", "客服繁忙，请稍候",
                "会话已重置", "在 | 请点击发送订单", "在 | 充值说明 | 如何充值 | 如何提现", "本次服务已结束"), shown(chat));

        // A related question is sent as the user's text and shows as the user's message.
        ViewGroup questions = row(chat, 5).findViewById(R.id.ll_questionContainer);
        // Child 1 of row 5's question list is "如何提现", the second related question.
        questions.getChildAt(1).performClick();
        idle();
        // Index 0 of the sent list is taken by an earlier send, so the clicked question is the
        // second entry.
        assertEquals(Collections.singletonList("如何提现"), sentTypes(server, chat).subList(1, 2));
        // Seven card rows come first, so the user's new message is row 7.
        assertTrue(rows(chat).get(7).contains("如何提现"));

        // The highlighted link of the order tips opens the trade-order list.
        TextView tips = row(chat, 4).findViewById(R.id.tv_content);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly the highlight substring carries the clickable span, not the whole tip text.
        assertEquals("发送订单", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(tips);
        idle();
        // The provider is scoped to the chat activity, so it returns the same ChatVM instance the
        // link updated; the link is expected to set orderListType to 2 and show a dialog.
        assertEquals(2, new android.arch.lifecycle.ViewModelProvider(chat,
                android.arch.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(chat.getApplication()))
                .get(ChatVM.class).orderListType);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void typedEndServiceAsksAndSendsTheHiddenEndMessage() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        // Typing the command does not send it as text; it opens a confirm dialog first.
        chat.sendTextMessage("结束服务");
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("结束服务", "确定要结束本次人工服务吗？", "取消", "结束"),
                CcTestSupport.texts(ask.getWindow().getDecorView()));
        ask.findViewById(R.id.tv_confirm).performClick();
        idle();
        // Confirming sends only invisible messages: META, then END_MANUAL_SERVICE.
        assertEquals(Arrays.asList("META", "END_MANUAL_SERVICE"), sentTypes(server, chat));

        // Reopened, the history hides the invisible messages (meta, end service).
        CcTestSupport.close(chat);
        ChatActivity again = CcTestSupport.openCsChat();
        // Neither sent type is shown, so the reopened history has no rows at all.
        assertEquals(Collections.emptyList(), rows(again));
    }

    @Test
    public void unreadMessagesOfTheCsSessionGetTheUnreadTip() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        // This message arrives while the chat is open, so it is read and stays above the tip.
        agentSends(server, chat, "WELCOME", "欢迎");
        CcTestSupport.close(chat);
        String sessionId = CcTestSupport.sessionId(chat);
        // Sent after the screen is closed, so both texts are unread when it reopens.
        server.sendFromPeer(sessionId, CcTestSupport.AGENT, imcore.Imcore.Message.MessageType.TEXT, "第一条");
        server.sendFromPeer(sessionId, CcTestSupport.AGENT, imcore.Imcore.Message.MessageType.TEXT, "第二条");

        ChatActivity again = CcTestSupport.openCsChat();
        List<String> shown = shown(again);
        // The tip sits right before the first unread message, not at the top.
        assertEquals(Arrays.asList("欢迎", "以下为未读消息", "在 | 第一条", "在 | 第二条"), shown);
    }

    @Test
    public void moreUnreadThanShownRowsPutsTheUnreadTipFirst() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = CcTestSupport.openCsChat();
        CcTestSupport.close(chat);
        String sessionId = CcTestSupport.sessionId(chat);
        // The quick-word list is unread too but never shown as a row.
        server.sendFromPeer(sessionId, CcTestSupport.AGENT, imcore.Imcore.Message.MessageType.TEMPLATE_CONTENT_BIG_CARD_LIST,
                "{\"quick_words\":[\"充值\"]}");
        // Two messages are unread but only this one becomes a row, so the tip goes first instead
        // of above the quick-word list.
        server.sendFromPeer(sessionId, CcTestSupport.AGENT, imcore.Imcore.Message.MessageType.TEXT, "第一条");

        ChatActivity again = CcTestSupport.openCsChat();
        assertEquals(Arrays.asList("以下为未读消息", "在 | 第一条"), shown(again));
    }

    @Test
    public void theOrderTipLinkOutsideTheChatScreenDoesNothing() {
        CcTestSupport.loggedIn();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).get();
        // The host is a plain AppCompatActivity, not a ChatActivity, so the link has no chat
        // screen to open the order list on.
        SpannableString text = new ChatMsgAdapter(host).buildHighlightText(1, "请点击发送订单", "发送订单", "#0b96e3");
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(new View(host));
        idle();
        // No dialog of any kind must have been shown by the click.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
