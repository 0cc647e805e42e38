package chat.valririx.com.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.avatar.SessionPreview;
import chat.ccsdk.com.chat.config.SessionManager;

import imcore.Imcore;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's sessions, each with its title and last-message preview; a tap opens the chat (or goes
 * to the host's session handler when one is set).
 */
public class ConversationListActivity extends AppCompatActivity {
    private final List<Imcore.AppSession> sessions = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SessionPreview preview = SessionManager.getInstance().sessionPreview != null
                        ? SessionManager.getInstance().sessionPreview : new SessionPreview();
                ((android.widget.TextView) view.findViewById(android.R.id.text2))
                        .setText(preview.getPreview(getContext(), sessions.get(position)));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSession(sessions.get(position));
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.fetchSessionList(new SessionManager.SessionListCallback() {
            @Override
            public void onSessionListLoaded(Imcore.AppGetSessionListResponse response) {
                if (response.getStatus().getCode() != Imcore.StatusCode.Ok) {
                    return;
                }
                sessions.clear();
                sessions.addAll(response.getSessionListList());
                adapter.clear();
                for (Imcore.AppSession session : sessions) {
                    adapter.add(title(session.getServerSession()));
                }
            }
        }, this);
    }

    private static String title(Imcore.Session session) {
        if (!session.getTeam().getName().isEmpty()) {
            return session.getTeam().getName();
        }
        return session.getUserA().getUserId().equals(SessionManager.currentUserId)
                ? session.getUserB().getUserName() : session.getUserA().getUserName();
    }

    private void openSession(Imcore.AppSession session) {
        if (SessionManager.getInstance().sessionHandler != null) {
            SessionManager.getInstance().sessionHandler.handleSession(session, this);
            return;
        }
        Intent intent = new Intent(this, YsServiceActivity.class);
        intent.putExtra("session_id", session.getServerSession().getSessionId());
        intent.putExtra("team_id", session.getServerSession().getTeam().getTeamId());
        intent.putExtra("team_name", session.getServerSession().getTeam().getName());
        startActivity(intent);
    }
}
