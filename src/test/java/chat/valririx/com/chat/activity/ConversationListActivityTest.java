/*
 * Opens the session list the way a host app does, through CCSdkApi.showSessionList, then builds
 * the started activity with Robolectric, lays out its RecyclerView by hand and reads the rows. The
 * sessions come from ImServer, so ordering, previews, unread counts and a live refresh can be
 * checked against messages the server sends. Objects registered through the setters on
 * SessionManager change which rows show, how they look and what receives a tap. They stay on the
 * singleton, so tearDown sets each one back to null.
 */
package chat.valririx.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.avatar.ChatStyle;
import chat.ccsdk.com.chat.avatar.SessionPreview;
import chat.ccsdk.com.chat.avatar.StyleConfig;
import chat.ccsdk.com.chat.config.SessionManager;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session list opened through CCSdkApi.showSessionList on the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {
    /**
     * The Robolectric application, whose shadow records activities started from the application
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SessionManager manager = SessionManager.getInstance();
        manager.setSessionLongClickListener(null);
        manager.setSessionClickListener(null);
        // The cast selects the SessionPreview overload of setLoginListener.
        manager.setLoginListener((SessionPreview) null);
        manager.setPayListener(null);
        manager.setNavigationListener(null);
    }

    private static Imcore.User user(String id, String name) {
        return Imcore.User.newBuilder().setUserId(id).setUserName(name).build();
    }

    private static Imcore.Team team(String id, String name) {
        return Imcore.Team.newBuilder().setTeamId(id).setName(name).build();
    }

    /** Opens the list as a host does and returns it laid out, with what the CallBack heard. */
    private ConversationListActivity open(ChatTestSupport.Result result) {
        // The result learns through its callback whether the list could be opened. The activity is
        // started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        CCSdkApi.showSessionList(result);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() takes the activity through create, start and resume, and idle() then runs
        // pending work before the rows are laid out.
        ConversationListActivity activity = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
        idle();
        layout(activity);
        return activity;
    }

    private static void layout(ConversationListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_sessions);
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out at a fixed 1080 by 1920 size, tall enough for every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Returns the attached row views in on-screen order, top first.
     */
    private static List<View> rows(ConversationListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_sessions);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showSessionListListsSessionsAndATapOpensTheChat() {
        ImServer server = ChatTestSupport.loggedIn();
        Imcore.User me = server.loggedInUser();
        // The shop session has a team and the friend session has none; two peer messages go into
        // the shop session only.
        String shop = server.addSession(me, user("agent-1", "Ann"), team("shop-1", "Shop"));
        String friend = server.addSession(user("friend-1", "Bob"), me, null);
        server.sendFromPeer(shop, "first");
        server.sendFromPeer(shop, "order shipped");
        idle();

        // The framework's clock (DateUtils.isToday) runs from the test's clock; line it up with the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ChatTestSupport.Result result = new ChatTestSupport.Result();
        ConversationListActivity activity = open(result);

        assertEquals(Boolean.TRUE, result.ok);
        assertEquals(1, result.calls);
        List<View> rows = rows(activity);
        // Both sessions show, including the one without messages.
        assertEquals(2, rows.size());
        // Latest activity first: the shop with its last message and two unread.
        View shopRow = rows.get(0);
        assertEquals("Shop", text(shopRow, R.id.tv_session_name));
        assertEquals("order shipped", text(shopRow, R.id.tv_last_message));
        // Two messages from the peer count as two unread.
        assertEquals("2", text(shopRow, R.id.tv_unread));
        // Today's message shows its time of day.
        assertTrue(text(shopRow, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        // No avatar: the name's first letter on the default background.
        assertEquals(View.VISIBLE, shopRow.findViewById(R.id.tv_avatar_name).getVisibility());
        assertEquals("S", text(shopRow, R.id.tv_avatar_name));
        View friendRow = rows.get(1);
        assertEquals("Bob", text(friendRow, R.id.tv_session_name));
        // The friend session has no message yet, so it shows an empty preview and no unread badge.
        assertEquals("", text(friendRow, R.id.tv_last_message));
        assertEquals(View.GONE, friendRow.findViewById(R.id.tv_unread).getVisibility());

        // A message arriving while the list is open refreshes the row.
        server.sendFromPeer(friend, "hi");
        // After the new message is processed, the list must be laid out again before its rows show
        // the change.
        idle();
        layout(activity);
        rows = rows(activity);
        // The friend session now has the latest activity, so it moves to the top with one unread.
        assertEquals("Bob", text(rows.get(0), R.id.tv_session_name));
        assertEquals("hi", text(rows.get(0), R.id.tv_last_message));
        assertEquals("1", text(rows.get(0), R.id.tv_unread));

        // With no session handler registered a tap opens the chat on that session.
        rows.get(1).performClick();
        // The chat is started from the activity itself, and its extras carry the shop's session
        // id, team id and team name.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(YsServiceActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(shop, chat.getStringExtra("session_id"));
        assertEquals("shop-1", chat.getStringExtra("team_id"));
        assertEquals("Shop", chat.getStringExtra("team_name"));
    }

    @Test
    public void registeredProvidersShapeTheListAndTakeTheTap() {
        ImServer server = ChatTestSupport.loggedIn();
        Imcore.User me = server.loggedInUser();
        // Creates two sessions, and only the CS_SERVANT one holds a message.
        server.addSession(me, user("agent-1", "Ann"), team("shop-1", "Shop"));
        String cs = server.addSession(me, user("cs-1", "Cat"), team("CS_SERVANT", "Service"));
        server.sendFromPeer(cs, "welcome");
        idle();
        final Drawable badge = new ColorDrawable(Color.MAGENTA);
        final List<Imcore.AppSession> handled = new ArrayList<>();
        SessionManager manager = SessionManager.getInstance();
        // As the customer-service SDK registers them: only its own sessions shown, with the badge.
        manager.setSessionLongClickListener(new ChatStyle(app) {
            @Override
            public boolean isHidden(String teamId) {
                // Hides every team whose id lacks CS_SERVANT, which removes the shop row.
                return !teamId.contains("CS_SERVANT");
            }
        });
        // Shows a badge for CS_SERVANT teams, drawn with the same drawable whatever index is asked
        // for.
        manager.setSessionClickListener(new ChatStyle(app) {
            @Override
            public boolean isShowBadge(String teamId) {
                return teamId.contains("CS_SERVANT");
            }

            @Override
            public Drawable getAvatarDrawableAt(int index) {
                return badge;
            }
        });
        // Prefixes the default preview that the base class computes.
        manager.setLoginListener(new SessionPreview() {
            @Override
            public String getPreview(Context context, Imcore.AppSession session) {
                return "[service] " + super.getPreview(context, session);
            }
        });
        // A registered handler receives the tapped session in place of the default chat launch.
        manager.setPayListener(new SessionManager.SessionHandler() {
            @Override
            public void handleSession(Imcore.AppSession session, Context context) {
                handled.add(session);
            }
        });
        // The colour resource passed to setPadding ends up as the list title's text colour.
        manager.setNavigationListener(new StyleConfig.StyleBuilder()
                .setPadding(android.R.color.holo_red_dark).build());

        ConversationListActivity activity = open(new ChatTestSupport.Result());

        TextView title = activity.findViewById(R.id.tv_list_title);
        assertEquals(app.getColor(android.R.color.holo_red_dark), title.getCurrentTextColor());
        List<View> rows = rows(activity);
        // Only the service session is left after the hide rule.
        assertEquals(1, rows.size());
        View row = rows.get(0);
        assertEquals("Service", text(row, R.id.tv_session_name));
        assertEquals("[service] welcome", text(row, R.id.tv_last_message));
        assertSame(badge, ((ImageView) row.findViewById(R.id.iv_avatar)).getDrawable());
        // While a drawable is shown, the letter avatar is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tv_avatar_name).getVisibility());

        row.performClick();
        assertEquals(1, handled.size());
        assertEquals(cs, handled.get(0).getServerSession().getSessionId());
        // The tap went to the handler only, and the activity started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showSessionListWithoutLoginReportsFalse() {
        ChatTestSupport.loggedIn();
        // Clearing the user leaves the SDK not logged in, even though init ran.
        SessionManager.getInstance().setUser(null);
        ChatTestSupport.Result result = new ChatTestSupport.Result();

        // No idle() is needed, because the refusal is reported during the call itself and no
        // activity is started.
        CCSdkApi.showSessionList(result);

        assertEquals(Boolean.FALSE, result.ok);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyListShowsTheEmptyText() {
        ChatTestSupport.loggedIn();
        ChatTestSupport.Result result = new ChatTestSupport.Result();
        ConversationListActivity activity = open(result);

        // An empty server list still counts as a successful open; the empty text is shown while
        // the list view stays in the layout.
        assertEquals(Boolean.TRUE, result.ok);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_list_empty).getVisibility());
        assertNotNull(activity.findViewById(R.id.rv_sessions));
    }
}
