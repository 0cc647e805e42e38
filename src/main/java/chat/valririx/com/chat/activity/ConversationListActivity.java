/*
 * Shows the session list. onCreate styles the title bar, builds the list and registers a listener
 * on the SessionManager singleton, which onDestroy removes again. loadSessions runs on each resume
 * and on every session update. A response with status Ok replaces the adapter's rows and toggles
 * the empty view, while any other status leaves the screen as it was. In both cases the static
 * result callback is taken and cleared on the first response, so it fires at most once. Tapping a
 * row goes to the registered SessionHandler if there is one, otherwise to YsServiceActivity with
 * the session's ids and title.
 */
package chat.valririx.com.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.avatar.StyleConfig;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.valririx.com.chat.adapter.ConversationListAdapter;

import imcore.Imcore;

/**
 * The user's sessions, refreshed on each resume and on every session update. A tap goes to the
 * host's session handler, or opens the chat when none is registered. The title bar follows the
 * registered StyleConfig.
 */
public class ConversationListActivity extends AppCompatActivity {
    /**
     * Told the outcome of the first load after CCSdkApi.showSessionList, then dropped.
     */
    private static CCSdkApi.CallBack resultCallBack;

    private ConversationListAdapter adapter;
    private View emptyView;

    /**
     * Reloads the whole list on any session update rather than patching the one session it is
     * given.
     */
    private final SessionManager.SessionUpdateListener updateListener = new SessionManager.SessionUpdateListener() {
        @Override
        public void onSessionUpdated(Imcore.AppSession session) {
            loadSessions();
        }
    };

    /**
     * The field is static, so it must be set before the activity is launched. The next load
     * response to arrive consumes it.
     */
    public static void setResultCallBack(CCSdkApi.CallBack callBack) {
        resultCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        // Runs before the list is built. With no style registered, the layout's own look stays.
        applyStyle(SessionManager.getInstance().styleConfig);
        findViewById(R.id.iv_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = findViewById(R.id.tv_list_empty);
        RecyclerView list = findViewById(R.id.rv_sessions);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConversationListAdapter(this);
        adapter.setOnSessionClickListener(new ConversationListAdapter.OnSessionClickListener() {
            @Override
            public void onSessionClick(Imcore.AppSession session) {
                openSession(session);
            }
        });
        list.setAdapter(adapter);
        // Registered here and removed in onDestroy. Without the removal, the singleton would keep
        // calling into a destroyed activity.
        SessionManager.getInstance().addSessionUpdateListener(updateListener);
    }

    /**
     * avatarDrawable is the bar's background, nameBackground the back icon (width x height dp)
     * and padding the colour resource of the title.
     */
    private void applyStyle(StyleConfig style) {
        if (style == null) {
            return;
        }
        if (style.avatarDrawable != null) {
            findViewById(R.id.rl_list_title).setBackground(style.avatarDrawable);
        }
        ImageView back = findViewById(R.id.iv_list_back);
        if (style.nameBackground != null) {
            back.setImageDrawable(style.nameBackground);
        }
        // Both sizes must be positive to apply. The params are changed in place during onCreate,
        // before the first layout, so the new sizes are picked up without another layout request.
        if (style.width > 0 && style.height > 0) {
            back.getLayoutParams().width = dp(style.width);
            back.getLayoutParams().height = dp(style.height);
        }
        // 0 means no colour resource was given. The value is read as a resource id, not as a
        // colour.
        if (style.padding != 0) {
            ((TextView) findViewById(R.id.tv_list_title)).setTextColor(ContextCompat.getColor(this, style.padding));
        }
    }

    private int dp(int value) {
        // For example, 24 dp at density 2.0 gives 48 px, and the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made while another screen was in front.
        loadSessions();
    }

    private void loadSessions() {
        SessionManager.fetchSessionList(new SessionManager.SessionListCallback() {
            @Override
            public void onSessionListLoaded(Imcore.AppGetSessionListResponse response) {
                boolean ok = response.getStatus().getCode() == Imcore.StatusCode.Ok;
                if (ok) {
                    adapter.setSessions(response.getSessionListList());
                    emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
                // The callback is taken and cleared before it is called, so only the first
                // response after setResultCallBack reaches it, success or failure. On failure it
                // receives the status message.
                CCSdkApi.CallBack callBack = resultCallBack;
                resultCallBack = null;
                if (callBack != null) {
                    callBack.onResult(ok, ok ? "show session list success" : response.getStatus().getMsg());
                }
            }
        }, this);
    }

    private void openSession(Imcore.AppSession session) {
        // A registered handler takes over entirely. The built-in chat screen opens only when no
        // handler is set.
        SessionManager.SessionHandler handler = SessionManager.getInstance().sessionHandler;
        if (handler != null) {
            handler.handleSession(session, this);
            return;
        }
        Imcore.Session server = session.getServerSession();
        Intent intent = new Intent(this, YsServiceActivity.class);
        // The chat screen gets the server session id, the team id and the same title the list row
        // shows, under these keys.
        intent.putExtra("session_id", server.getSessionId());
        intent.putExtra("team_id", server.getTeam().getTeamId());
        intent.putExtra("team_name", ConversationListAdapter.titleOf(server));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, pairing the add in onCreate.
        SessionManager.getInstance().removeSessionUpdateListener(updateListener);
        super.onDestroy();
    }
}
