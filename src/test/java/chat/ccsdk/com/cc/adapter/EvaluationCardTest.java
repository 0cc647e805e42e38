package chat.ccsdk.com.cc.adapter;

import static chat.ccsdk.com.cc.CcTestSupport.USER;
import static chat.ccsdk.com.cc.CcTestSupport.agentSends;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.row;
import static chat.ccsdk.com.cc.CcTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import chat.Chat;
import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.activity.ChatActivity;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The evaluation card - score, solved, attitude, submit, the thank-you text, a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationCardTest {
    /**
     * The card's payload. The nickname and user id are shown together as "Amy 9527", and the user
     * id comes back as the rating's customer-service id. The session id "cs-1" keys the proxy's
     * records, and the three texts are what the card shows once it is rated and after each
     * thank-you.
     */
    private static final String EVALUATE = "{\"customer_nickname\":\"Amy\",\"customer_user_id\":\"9527\","
            + "\"customer_session_id\":\"cs-1\",\"evaluated_text\":\"我已评价\",\"thank_evaluate_text\":\"感谢您的评价\","
            + "\"thank_comment_text\":\"感谢您的留言\"}";

    /**
     * Opens the customer-service chat and has the agent send the card, so the card is the
     * adapter's last row, which last() indexes as item count minus one.
     */
    private static ChatActivity chatWithCard(ImServer server) {
        ChatActivity chat = CcTestSupport.openCsChat();
        agentSends(server, chat, "TRIGGER_EVALUATE", EVALUATE);
        return chat;
    }

    private static int last(ChatActivity chat) {
        return chat.messageAdapter.getItemCount() - 1;
    }

    @Test
    public void ratesTheServiceThenLeavesAComment() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = chatWithCard(server);
        View card = row(chat, last(chat));
        assertTrue(texts(card).containsAll(Arrays.asList("请对本次服务进行评价", "Amy 9527", "满意", "一般", "不满意")));
        // The resolution and attitude questions stay hidden until a score is picked.
        assertEquals(View.GONE, card.findViewById(R.id.group_evaluation_item).getVisibility());

        card.findViewById(R.id.tv_evaluate_ordinary).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.group_evaluation_item).getVisibility());
        card.findViewById(R.id.tv_question_unsolved).performClick();
        card.findViewById(R.id.tv_attitude_good).performClick();
        card.findViewById(R.id.tv_submit).performClick();
        idle();

        // The picks become numbers: the middle score gives 3, unsolved gives 2 and good attitude
        // gives 1.
        Chat.EvalCustomerServiceRequest rated = server.proxy().evaluation("cs-1");
        assertEquals(3, rated.getScore());
        assertEquals(2, rated.getResolve());
        assertEquals(1, rated.getSatisfaction());
        assertEquals("9527", rated.getCustomerServiceId());
        assertEquals(USER, rated.getUserId());
        List<Imcore.AppMessage> stored = server.messages(CcTestSupport.sessionId(chat));
        // The card's stored message ends up with local state 1 once it is rated.
        assertEquals(1, stored.get(stored.size() - 1).getLocalState());

        // Rating re-renders the card, so the row is fetched again before its texts are read.
        card = row(chat, last(chat));
        assertEquals(Arrays.asList("我已评价", "在", "感谢您的评价"), texts(card));
        card.findViewById(R.id.iv_leaveMessage).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        // Submit stays disabled while the feedback box is empty; the spaces around the entered
        // text are trimmed before it reaches the proxy.
        assertFalse(comment.findViewById(R.id.tv_submit).isEnabled());
        ((EditText) comment.findViewById(R.id.et_feedback)).setText("  回复很快  ");
        comment.findViewById(R.id.tv_submit).performClick();
        idle();

        assertEquals("回复很快", server.proxy().comment("cs-1"));
        assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
        // After the comment, the card's last text switches from the evaluation thanks to the
        // comment thanks.
        assertEquals(Arrays.asList("我已评价", "在", "感谢您的留言"), texts(row(chat, last(chat))));
    }

    @Test
    public void aSecondRatingIsRefusedWithTheServersMessage() {
        ImServer server = CcTestSupport.loggedIn();
        ChatActivity chat = chatWithCard(server);
        View card = row(chat, last(chat));
        // Submitting with nothing picked sends a score of 5.
        card.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals(5, server.proxy().evaluation("cs-1").getScore());

        agentSends(server, chat, "TRIGGER_EVALUATE", EVALUATE);
        row(chat, last(chat)).findViewById(R.id.tv_submit).performClick();
        idle();
        // The server's refusal text becomes the toast, the new card keeps its prompt, and no
        // comment is recorded for the session.
        assertEquals("this session is already evaluated", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(row(chat, last(chat))).contains("请对本次服务进行评价"));
        assertNull(server.proxy().comment("cs-1"));
    }
}
