/*
 * Tests YsServiceActivity, the chat screen, by building it with the extras its callers pass:
 * session_id, team_id, team_name or to_user_id. The server comes from ChatTestSupport.loggedIn.
 * Each test seeds sessions and messages on the server and opens the screen through open. It then
 * acts through the keyboard, rows, lifecycle or network, and checks both the screen's list and
 * what the server holds. setUp saves SessionManager's debug flag and tearDown puts it back,
 * because debugMode changes that shared singleton and logs in again. controller keeps the last
 * built activity for later lifecycle steps.
 */
package chat.ccsdk.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.api.ValriRixApi;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.net.NetStateReceiver;

import com.sj.emoji.DefEmoticons;
import com.valririx.chatshell.core.ChatkitCore;
import com.valririx.chatshell.core.MethodNames;
import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.widget.EmoticonPageView;

/**
 * The chat screen, started as its callers start it, on the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YsServiceActivityTest {
    /**
     * Team t1, named Help desk, matches the extras openTeamChat and the history test pass.
     */
    private static final Imcore.Team TEAM = Imcore.Team.newBuilder().setTeamId("t1").setName("Help desk").build();
    /**
     * The agent that sessions are opened with, and that sends the hidden META messages.
     */
    private static final Imcore.User AGENT = Imcore.User.newBuilder().setUserId("agent").setUserName("Amy").build();
    private ImServer server;
    private ActivityController<YsServiceActivity> controller;
    /**
     * The debug flag as it stood before the test, restored in tearDown because SessionManager
     * outlives each test.
     */
    private boolean debug;

    @Before
    public void setUp() {
        debug = SessionManager.getInstance().debugEnabled;
        // Each test starts from its own login and server.
        server = ChatTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().setDebugEnabled(debug);
    }

    /** Debug mode, as the customer-service SDK starts the chat SDK: the core reports each send. */
    private void debugMode() {
        SessionManager.getInstance().setDebugEnabled(true);
        // The login is repeated after the flag changes, so the new server and session start with
        // debug on.
        server = ChatTestSupport.loggedIn();
    }

    /**
     * Types the text, presses Send, then lets the queued work run.
     */
    private static void send(YsServiceActivity activity, String text) {
        activity.emoticonKeyboard.getEtChat().setText(text);
        activity.emoticonKeyboard.getBtnSend().performClick();
        idle();
    }

    private YsServiceActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YsServiceActivity.class);
        // The caller's extras are copied onto an explicit intent for the chat screen.
        intent.putExtras(extras);
        // The controller is kept so a test can pause, stop or destroy this same activity later.
        controller = Robolectric.buildActivity(YsServiceActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void existingSessionShowsHistoryAndPagesOlder() {
        Imcore.User me = SessionManager.getInstance().getUser();
        String id = server.addSession(AGENT, me, TEAM);
        // Thirty texts, m1 to m30, from the user, plus META messages right after m25 and m27.
        for (int i = 1; i <= 30; i++) {
            server.sendFromPeer(id, me, Imcore.Message.MessageType.TEXT, "m" + i);
            if (i == 25 || i == 27) {
                // hidden: the first page falls short and the screen asks again from its oldest message
                server.sendFromPeer(id, AGENT, Imcore.Message.MessageType.META, "");
            }
        }
        idle();
        Intent extras = new Intent().putExtra("session_id", id).putExtra("team_id", "t1").putExtra("team_name", "Help desk");
        YsServiceActivity activity = open(extras);

        assertEquals(id, activity.viewModel.session.getServerSession().getSessionId());
        // Twelve rows are m19 through m30, newest last.
        assertEquals(12, activity.messageAdapter.getItemCount());
        assertEquals("m30", content(activity, activity.messages.size() - 1));
        assertEquals("m19", content(activity, 0));
        // Opening the screen leaves the session open on the server.
        assertTrue(server.isOpen(id));

        // Scrolling far upward reaches the top of the list, which loads older history.
        activity.messageList.scrollBy(0, -5000);
        idle();
        // The page ends below the anchor and keeps its oldest row back for the next one.
        assertEquals(23, activity.messageAdapter.getItemCount());
        assertEquals("m8", content(activity, 0));
    }

    private static String content(YsServiceActivity activity, int index) {
        // The server-side text of the row at index in the screen's message list.
        return activity.messages.get(index).appMessage.getServerMessage().getContent();
    }

    /** An opened chat with the agent of team t1 whose history holds one message of the user's. */
    private YsServiceActivity openTeamChat() {
        // The history holds one message, earlier, so the list starts with one row.
        String id = server.addSession(AGENT, SessionManager.getInstance().getUser(), TEAM);
        server.sendFromPeer(id, SessionManager.getInstance().getUser(), Imcore.Message.MessageType.TEXT, "earlier");
        return open(new Intent().putExtra("session_id", id).putExtra("team_id", "t1").putExtra("team_name", "Help desk"));
    }

    private static String last(YsServiceActivity activity) {
        return content(activity, activity.messages.size() - 1);
    }

    private static String title(YsServiceActivity activity) {
        return ((TextView) activity.findViewById(R.id.custom_service_title)).getText().toString();
    }

    private static List<String> stored(ImServer server, YsServiceActivity activity) {
        // Every text the server holds for the screen's session, in the server's order, to check
        // what was really sent.
        List<String> texts = new ArrayList<>();
        for (Imcore.AppMessage m : server.messages(activity.viewModel.session.getServerSession().getSessionId())) {
            texts.add(m.getServerMessage().getContent());
        }
        return texts;
    }

    @Test
    public void teamWithoutSessionCreatesOneAndReportsTrue() {
        // Result captures what SessionManager's openSessionCallback reports.
        ChatTestSupport.Result result = new ChatTestSupport.Result();
        SessionManager.getInstance().openSessionCallback = result;
        YsServiceActivity activity = open(new Intent().putExtra("team_id", "t2").putExtra("team_name", "Shop"));

        // Creating the session reports true, and the callback is cleared afterwards.
        assertEquals(Boolean.TRUE, result.ok);
        assertNull(SessionManager.getInstance().openSessionCallback);
        Imcore.Session created = activity.viewModel.session.getServerSession();
        assertEquals("t2", created.getTeam().getTeamId());
        // The screen holds the very session the server created for t2, and the title shows the
        // team name passed in.
        assertEquals(created, server.session(created.getSessionId()));
        assertEquals("Shop", title(activity));
    }

    @Test
    public void forbiddenTeamShowsTheDialogAndReportsFalse() {
        // The server refuses sessions for team t3.
        server.forbid("t3");
        ChatTestSupport.Result result = new ChatTestSupport.Result();
        SessionManager.getInstance().openSessionCallback = result;
        YsServiceActivity activity = open(new Intent().putExtra("team_id", "t3").putExtra("team_name", "Closed"));

        assertEquals(Boolean.FALSE, result.ok);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.open_session_failed_forbidden),
                ((TextView) dialog.findViewById(R.id.tv_kick_content)).getText().toString());
        // Confirming the dialog closes the screen. One second of simulated time passes before that
        // is checked.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedTextIsSentAndListed() {
        YsServiceActivity activity = openTeamChat();
        activity.emoticonKeyboard.getEtChat().setText("hello");
        activity.emoticonKeyboard.getBtnSend().performClick();
        idle();

        assertEquals("hello", last(activity));
        // The input is empty after a send.
        assertEquals("", activity.emoticonKeyboard.getEtChat().getText().toString());
        assertEquals(Arrays.asList("earlier", "hello"), stored(server, activity));
        // The last row carries a nonzero id once the server has stored the message.
        assertTrue(activity.messages.get(activity.messages.size() - 1).appMessage.getId() != 0);
    }

    @Test
    public void peerMessageAppearsAndIsMarkedRead() {
        YsServiceActivity activity = openTeamChat();
        String id = activity.viewModel.session.getServerSession().getSessionId();
        server.sendFromPeer(id, "hi there");
        idle();

        assertEquals("hi there", last(activity));
        // With the screen in the foreground the peer's message is marked read, so the unread count
        // is 0.
        assertEquals(0, server.appSession(id).getUnreadCount());
    }

    /** An external message whose content has no type is listed without stopping the chat. */
    @Test
    public void externalMessageWithoutTypeKeepsTheChatRunning() {
        YsServiceActivity activity = openTeamChat();
        String id = activity.viewModel.session.getServerSession().getSessionId();
        // The content is JSON with a content field but no type. The plain text sent afterwards
        // must still reach the list.
        server.sendFromPeer(id, AGENT, Imcore.Message.MessageType.EXTERNAL, "{\"content\":\"x\"}");
        idle();
        server.sendFromPeer(id, "hi there");
        idle();

        assertEquals("hi there", last(activity));
    }

    private static View failIcon(YsServiceActivity activity, int row) {
        // Measuring and laying the list out at 480 by 800 gives the layout manager views for the
        // rows, so findViewByPosition returns them.
        activity.messageList.measure(0, 0);
        activity.messageList.layout(0, 0, 480, 800);
        return activity.layoutManager.findViewByPosition(row).findViewById(R.id.iv_send);
    }

    @Test
    public void failedSendsShowTheFailIconAndAResendSendsOnlyItsOwn() {
        YsServiceActivity activity = openTeamChat();
        // The core is told the network is gone, so both sends fail and keep their rows.
        ChatkitCore.getInstance().appNetworkChanged(false);
        for (String text : Arrays.asList("lost", "also lost")) {
            activity.emoticonKeyboard.getEtChat().setText(text);
            activity.emoticonKeyboard.getBtnSend().performClick();
            idle();
        }
        // The two failed messages are the last two rows.
        int row = activity.messages.size() - 2;
        assertEquals(View.VISIBLE, failIcon(activity, row).getVisibility());
        assertEquals(View.VISIBLE, failIcon(activity, row + 1).getVisibility());

        ChatkitCore.getInstance().appNetworkChanged(true);
        // With the network back, the fail icon of lost asks for confirmation, and confirming
        // resends only that message.
        failIcon(activity, row).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        // The resent message moves to the end. also lost now sits at row and still shows the fail
        // icon, while lost is last with the icon invisible.
        assertEquals("also lost", content(activity, row));
        assertEquals(View.VISIBLE, failIcon(activity, row).getVisibility());
        assertEquals("lost", last(activity));
        assertEquals(View.INVISIBLE, failIcon(activity, row + 1).getVisibility());
        assertEquals(Arrays.asList("earlier", "lost", "also lost"), stored(server, activity));
    }

    @Test
    public void quickWordSendsItsText() {
        YsServiceActivity activity = openTeamChat();
        // Each chat label becomes one chip in ll_container, so two labels give two chips.
        SessionManager.getInstance().chatLabels.setValue(Arrays.asList("Price?", "Thanks"));
        try {
            LinearLayout chips = activity.findViewById(R.id.ll_container);
            assertEquals(2, chips.getChildCount());
            activity.emoticonKeyboard.getEtChat().setText("draft");
            // Tapping a chip sends its text as a message of its own and leaves the draft in the
            // input as it was.
            chips.getChildAt(0).findViewById(R.id.tv_bottom_message).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

            assertEquals("Price?", last(activity));
            assertEquals(Arrays.asList("earlier", "Price?"), stored(server, activity));
            assertEquals("draft", activity.emoticonKeyboard.getEtChat().getText().toString());
        } finally {
            // The labels are cleared in finally because SessionManager is shared with later tests.
            SessionManager.getInstance().chatLabels.setValue(new ArrayList<String>());
        }
    }

    @Test
    public void emojiTapGoesIntoTheInput() {
        YsServiceActivity activity = openTeamChat();
        // The face button opens the emoji panel of the keyboard.
        activity.emoticonKeyboard.getBtnFace().performClick();
        assertTrue(activity.emoticonKeyboard.isFuncViewShown(XhsEmoticonsKeyBoard.FUNC_TYPE_EMOTION));
        ViewPager pager = activity.emoticonKeyboard.getEmoticonsPager();
        // instantiateItem builds the first emoji page without a pager layout, which is enough to
        // reach its grid.
        EmoticonPageView page = (EmoticonPageView) pager.getAdapter().instantiateItem(pager, 0);
        GridView grid = page.getEmoticonsGridView();
        // The first cell puts the first default emoji into the input.
        grid.getAdapter().getView(0, null, grid).performClick();

        assertEquals(DefEmoticons.sEmojiArray[0].emoji, activity.emoticonKeyboard.getEtChat().getText().toString());
        // The last cell deletes backwards.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
        assertEquals("", activity.emoticonKeyboard.getEtChat().getText().toString());
    }

    @Test
    public void titleFollowsConnectionAndTyping() {
        YsServiceActivity activity = openTeamChat();
        String id = activity.viewModel.session.getServerSession().getSessionId();
        assertEquals("Help desk", title(activity));

        // A service error appends the net_err text to the team name, and Connected brings back the
        // plain name.
        server.pushStatus(Imcore.AppStatusNotify.ServiceStatus.Error);
        idle();
        assertEquals("Help desk" + activity.getString(R.string.net_err), title(activity));
        server.pushStatus(Imcore.AppStatusNotify.ServiceStatus.Connected);
        idle();
        assertEquals("Help desk", title(activity));

        // While the peer types, the typing text replaces the title until the peer stops.
        server.peerTyping(id, Imcore.TypingState.typing);
        idle();
        assertEquals(activity.getString(R.string.typing), title(activity));
        server.peerTyping(id, Imcore.TypingState.stopped);
        idle();
        assertEquals("Help desk", title(activity));
    }

    /**
     * The app goes to the background and comes back. Robolectric installs no manifest provider, so
     * the process lifecycle that AppLifecycleListener follows is played here.
     */
    @Test
    public void peerMessageInTheBackgroundIsMarkedReadOnReturn() {
        YsServiceActivity activity = openTeamChat();
        String id = activity.viewModel.session.getServerSession().getSessionId();
        // The process lifecycle is a LifecycleRegistry that the test drives directly. Start
        // followed by stop puts the app in the background.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(activity.isForeground);

        server.sendFromPeer(id, "while away");
        idle();
        assertEquals("while away", last(activity));
        // In the background the message is listed but stays unread on the server.
        assertEquals(1, server.appSession(id).getUnreadCount());

        // Coming back to the foreground marks it read and leaves pendingRemoteMessages empty.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        idle();
        assertTrue(activity.isForeground);
        assertEquals(0, server.appSession(id).getUnreadCount());
        assertTrue(activity.pendingRemoteMessages.isEmpty());
    }

    @Test
    public void longPressCopiesAText() {
        YsServiceActivity activity = openTeamChat();
        server.sendFromPeer(activity.viewModel.session.getServerSession().getSessionId(), "copy me");
        idle();
        activity.messageList.measure(0, 0);
        activity.messageList.layout(0, 0, 480, 800);
        // After layout the newest row, copy me, has a view.
        View row = activity.layoutManager.findViewByPosition(activity.messages.size() - 1);
        row.findViewById(R.id.rl_msg_content).performLongClick();
        // The long press shows a popup, and clicking its content copies the message text and
        // closes the popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(popup.isShowing());
    }

    /** Typing is reported once the other party has just written, and stops after 10 s without edits. */
    @Test
    public void ownTypingIsReportedAndStops() {
        YsServiceActivity activity = openTeamChat();
        String id = activity.viewModel.session.getServerSession().getSessionId();
        // Typing before the peer has written reports nothing, so the server's state stays stopped.
        activity.emoticonKeyboard.getEtChat().setText("a");
        idle();
        assertEquals(Imcore.TypingState.stopped, server.typingState(id));

        server.sendFromPeer(id, "anyone there?");
        idle();
        // After the peer's message, setting and appending text reports typing.
        activity.emoticonKeyboard.getEtChat().setText("ye");
        activity.emoticonKeyboard.getEtChat().append("s");
        idle();
        assertEquals(Imcore.TypingState.typing, server.typingState(id));

        // Eleven seconds of simulated time pass the 10 s limit without edits, so stopped is
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertEquals(Imcore.TypingState.stopped, server.typingState(id));
    }

    /** Debug mode: the notice of a message a host sends through the SDK, not listed here, changes no row. */
    @Test
    public void debugModeNoticeOfAnUnlistedSendChangesNoRow() {
        // Debug mode is set before the screen opens, so its session is created with the flag on.
        debugMode();
        YsServiceActivity activity = openTeamChat();
        // ValriRixApi.sendMessage sends a text into the open session from outside the screen, with
        // no callback.
        ValriRixApi.sendMessage(Imcore.AppMessage.newBuilder().setServerMessage(Imcore.Message.newBuilder()
                .setType(Imcore.Message.MessageType.TEXT).setContent("from the host")
                .setSession(activity.viewModel.session.getServerSession())).build(), null);
        idle();

        // The list still holds only the earlier message.
        assertEquals(1, activity.messages.size());
        assertEquals("earlier", content(activity, 0));
    }

    /** A one-to-one chat the host starts with no team id (Session.startYsChat), in debug mode. */
    @Test
    public void oneToOneChatWithoutTeamSendsAndReceives() {
        debugMode();
        // Only to_user_id and team_name are passed, so the chat has no team.
        YsServiceActivity activity = open(new Intent().putExtra("to_user_id", "bo").putExtra("team_name", "Bo"));
        send(activity, "hi Bo");
        server.sendFromPeer(activity.viewModel.session.getServerSession().getSessionId(), "hi there");
        idle();

        // hi Bo is the first row because the new session had no history.
        assertEquals("hi Bo", content(activity, 0));
        assertEquals("hi there", last(activity));
    }

    /** Newest-first order (setRefreshPending): a history page tells the list how many rows it adds. */
    @Test
    public void newestFirstHistoryPageReportsItsRows() {
        Imcore.User me = SessionManager.getInstance().getUser();
        String id = server.addSession(AGENT, me, TEAM);
        for (int i = 1; i <= 30; i++) {
            server.sendFromPeer(id, me, Imcore.Message.MessageType.TEXT, "m" + i);
        }
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YsServiceActivity.class)
                .putExtra("session_id", id).putExtra("team_id", "t1").putExtra("team_name", "Help desk");
        // setRefreshPending is called on the built activity before setup runs, so the order
        // applies from the first page on.
        controller = Robolectric.buildActivity(YsServiceActivity.class, intent);
        controller.get().setRefreshPending(true);
        YsServiceActivity activity = controller.setup().get();
        idle();
        int before = activity.messageAdapter.getItemCount();
        final List<Integer> added = new ArrayList<>();
        // The observer records the count of each insertion made after the first page.
        activity.messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                added.add(count);
            }
        });
        // In newest-first order, scrolling downward loads the older history.
        activity.messageList.scrollBy(0, 5000);
        idle();

        assertTrue(activity.messageAdapter.getItemCount() > before);
        // The page arrives as exactly one insertion, whose count equals all the rows it added.
        assertEquals(Collections.singletonList(activity.messageAdapter.getItemCount() - before), added);
    }

    @Test
    public void sentTextWithTheWordsTypeAndContentShowsAsWritten() {
        YsServiceActivity activity = openTeamChat();
        // A text containing the words type and content is sent like any other.
        send(activity, "which type of content?");
        activity.messageList.measure(0, 0);
        activity.messageList.layout(0, 0, 480, 800);
        View row = activity.layoutManager.findViewByPosition(activity.messages.size() - 1);

        // The row shows the text exactly as typed.
        assertEquals("which type of content?", ((TextView) row.findViewById(R.id.tv_user_post)).getText().toString());
    }

    /** The system reports the active network (type -1: none), as the connectivity broadcast does. */
    private static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        // A negative type clears the active network; any other type sets a connected network of
        // that type. The receiver is then fed the connectivity broadcast directly.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        new NetStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void backToWifiAfterMobileDataIsReported() {
        openTeamChat();
        // Going from none to wifi to mobile sets up the switch. The reports counted so far are the
        // baseline.
        network(-1);
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE);
        int reports = Collections.frequency(server.calls(), MethodNames.APP_NETWORK_CHANGED);
        network(ConnectivityManager.TYPE_WIFI);

        // Moving back to wifi must add exactly one APP_NETWORK_CHANGED call.
        assertEquals(reports + 1, Collections.frequency(server.calls(), MethodNames.APP_NETWORK_CHANGED));
    }

    /** A screen closed without back or swipe (a plain finish, or the system) stops listening. */
    @Test
    public void destroyedScreenStopsListeningToTheNetwork() throws Exception {
        YsServiceActivity activity = openTeamChat();
        // finish, then pause, stop and destroy through the controller: the close path that uses
        // neither back nor swipe.
        activity.finish();
        controller.pause().stop().destroy();

        // NetStateReceiver keeps its listeners in a static list, read here by reflection. The
        // destroyed screen must no longer be in it.
        Field listeners = NetStateReceiver.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(null)).contains(activity));
    }
}
