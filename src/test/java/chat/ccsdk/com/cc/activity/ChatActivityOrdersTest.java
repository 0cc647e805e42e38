/*
 * Exercises the order flows of the customer-service chat against orders seeded on the stub
 * server's proxy. Typing "发送订单" opens a trigger dialog whose user-order button sends a hidden
 * trigger and opens OrderListDialog, which pages its list as rows scroll into view; picking an
 * order opens a confirm dialog that sends an order card. An agent's TRIGGER_ORDER_LIST message
 * instead opens or refills the same dialog with withdrawal orders, with no chat row. The orderRow
 * helper must be used to reach a row, since items only exist once scrolled in and laid out.
 */
package chat.ccsdk.com.cc.activity;

import static chat.ccsdk.com.cc.CcTestSupport.USER;
import static chat.ccsdk.com.cc.CcTestSupport.agentSends;
import static chat.ccsdk.com.cc.CcTestSupport.idle;
import static chat.ccsdk.com.cc.CcTestSupport.rows;
import static chat.ccsdk.com.cc.CcTestSupport.sentTypes;
import static chat.ccsdk.com.cc.CcTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import chat.Chat;
import chat.ccsdk.com.cc.CcTestSupport;
import chat.ccsdk.com.cc.R;
import chat.ccsdk.com.cc.view.dialog.OrderListDialog;

import com.valririx.chatshell.stub.ImServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Orders in the chat - the trigger dialog, the paged order list, the confirm dialog and the
 * order card; the server's order-list trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityOrdersTest {

    /**
     * Order i gets id 100+i, code "T00i" and price 12345, shown as "+123.45元"; only order 2 has
     * its order flag set, which the list treats as already having a work order.
     */
    private static Chat.AppUserOrder order(int i) {
        return Chat.AppUserOrder.newBuilder().setOrderId(100 + i).setOrderCode("T00" + i).setOrderIcon(1)
                .setOrderIconStr("微信").setPrice(12345).setStatus(1).setStatusText("已支付")
                .setCreateTime(1700000000L).setPayTime(1700000060L).setOrder(i == 2).build();
    }

    private static RecyclerView list(OrderListDialog dialog) {
        // The dialog exposes its list as a general view; the tests rely on it being a
        // RecyclerView.
        return (RecyclerView) dialog.listContainer;
    }

    /** Order i of the dialog's list, scrolled into view and laid out. */
    private static android.view.View orderRow(OrderListDialog dialog, int i) {
        // Scrolling then idling 100 ms lays the row out and lets any page load triggered by
        // reaching it complete; without it the view holder lookup returns null.
        list(dialog).scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list(dialog).findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void tradeOrderPickedFromThePagedListIsSentAsAnOrderCard() {
        ImServer server = CcTestSupport.loggedIn();
        for (int i = 1; i <= 7; i++) {
            server.proxy().addOrder(USER, order(i));
        }
        ChatActivity chat = CcTestSupport.openCsChat();

        chat.sendTextMessage("发送订单");
        idle();
        Dialog trigger = ShadowDialog.getLatestDialog();
        trigger.findViewById(R.id.tv_user_order).performClick();
        idle();
        // Index 0 is a META send before the trigger.
        assertEquals(Arrays.asList("META", "TRIGGER_ORDER_LIST_BY_PLUS"), sentTypes(server, chat));

        OrderListDialog orders = chat.orderListDialog;
        assertTrue(orders.isShowing());
        // Seven orders exist but the first page holds five; reaching row 4, the last loaded,
        // fetches the remaining two.
        assertEquals(5, orders.listAdapter.getData().size());
        orderRow(orders, 4);
        assertEquals(7, orders.listAdapter.getData().size());
        // Position 7, after the seven orders, is a footer row saying there are no more orders.
        assertEquals(Arrays.asList("没有更多订单了"), texts(orderRow(orders, 7)));

        // An order that already has a work order is not offered again.
        orderRow(orders, 1).performClick();
        // Order 2, at row 1, is refused with a toast instead of a confirm dialog.
        assertEquals("已为该订单创建工单并正在处理中，无需重复提交", ShadowToast.getTextOfLatestToast());

        orderRow(orders, 0).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<String> shown = texts(confirm.getWindow().getDecorView());
        // The dialog shows the formatted price and status text of order 1; shown.toString() is the
        // failure message so a mismatch prints what was on screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("发送交易订单", "T001", "+123.45元", "已支付")));
        // Order 1 has no work order, so the work-order-created note must be absent.
        assertFalse(shown.contains(confirm.getContext().getString(R.string.order_work_order_created)));
        confirm.findViewById(R.id.tv_confirm).performClick();
        idle();

        // Confirming closes the order list as well as the confirm dialog.
        assertFalse(orders.isShowing());
        // Third send after META and the trigger.
        assertEquals("APP_USER_ORDER_CARD", sentTypes(server, chat).get(2));
        List<String> rows = rows(chat);
        String card = rows.get(rows.size() - 1);
        assertTrue(card, card.contains("交易订单") && card.contains("T001") && card.contains("+123.45元"));
    }

    @Test
    public void theServerTriggerOpensTheWithdrawalListAndAnEmptyListSaysSo() {
        ImServer server = CcTestSupport.loggedIn();
        server.proxy().addExtractMoneyOrder(USER, Chat.ExtractMoneyOrder.newBuilder().setOrderId(88)
                .setOrderIconStr("银行卡").setPrice(5000).setStatus(2).setCreateTime(1700000000L).build());
        ChatActivity chat = CcTestSupport.openCsChat();

        agentSends(server, chat, "TRIGGER_ORDER_LIST", "{\"type\":3}");
        // The server trigger adds no chat row.
        assertEquals(0, rows(chat).size());
        // The dialog is opened after a delay and its list fetched, so a simulated second is idled
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        OrderListDialog orders = chat.orderListDialog;
        assertEquals(1, orders.listAdapter.getData().size());
        orderRow(orders, 0).performClick();
        idle();
        // Price 5000 shows as "50.00元", and status 2 is expected to read "提现成功".
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(
                Arrays.asList("发送提现订单", "88", "50.00元", "提现成功")));

        // No trade orders: the list says so.
        CcTestSupport.close(chat);
        chat = CcTestSupport.openCsChat();
        chat.sendTextMessage("发送订单");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_order).performClick();
        idle();
        // With no trade orders seeded the dialog shows only its title and the empty text.
        assertEquals(Arrays.asList("交易订单", "暂无订单"), texts(chat.orderListDialog.getWindow().getDecorView()));
    }

    @Test
    public void aTimedOrderRowReboundToAWithdrawalOrderStopsTicking() {
        ImServer server = CcTestSupport.loggedIn();
        // Operating 1 makes this trade-order row show the timed status text.
        server.proxy().addOrder(USER, order(1).toBuilder().setOperating(1).build());
        server.proxy().addExtractMoneyOrder(USER, Chat.ExtractMoneyOrder.newBuilder().setOrderId(88)
                .setOrderIconStr("银行卡").setPrice(5000).setStatus(2).setCreateTime(1700000000L).build());
        ChatActivity chat = CcTestSupport.openCsChat();
        chat.sendTextMessage("发送订单");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_user_order).performClick();
        idle();
        OrderListDialog orders = chat.orderListDialog;
        assertTrue(texts(orderRow(orders, 0)).contains("T001"));

        // The agent asks for the withdrawal orders: they replace the trade orders in the open list.
        agentSends(server, chat, "TRIGGER_ORDER_LIST", "{\"type\":3}");
        // Idles 3 s so that a countdown still tied to the old trade-order row would have ticked
        // and could show its text again on the rebound row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(texts(orderRow(orders, 0)).contains("88"));
        // The withdrawal order now bound to row 0 must keep the timed text hidden.
        assertEquals(android.view.View.GONE, orderRow(orders, 0).findViewById(R.id.tv_status_time_text).getVisibility());
    }
}
