/*
 * Drives the chat SDK end to end in one Robolectric test and prints what it sees, asserting
 * nothing. imInit logs in and reports through a callback, and the test's ImServer gets a session
 * with a team and an agent greeting. startYsChat records an Intent, which is built by hand into
 * YsServiceActivity, and a message is then typed and sent through the emoticon keyboard.
 * Robolectric's main looper runs queued work only when told to, so idle() follows each step that
 * posts work. The output is the title, each message's sender and content, the server's message
 * count and the view tree under root_layout.
 */
package com.app.release;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.ccsdk.com.chat.activity.YsServiceActivity;
import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.api.ValriRixApi;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.config.SessionManager;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat SDK as a host uses it, against the IM stand-in: ValriRixApi.imInit logs in, the host
 * opens the chat with a team (Session.startYsChat), and the chat screen's content is printed.
 * Run: mvn -q test -Dtest=StartChat
 */
@RunWith(RobolectricTestRunner.class)
public class StartChat {
    @Test
    public void start() {
        final Application app = RuntimeEnvironment.getApplication();
        ImServer server = ImServer.reset();
        String chatDir = new File(app.getFilesDir(), "chat").getPath();
        // imInit is given this directory as a path, so it must exist first; mkdirs does nothing if
        // it is already there.
        new File(chatDir).mkdirs();
        ValriRixApi.imInit(app, "im.example", "127.0.0.1", "api.example", true, "app-id", "game", chatDir,
                Imcore.AppLanguage.ZH_CN, "info", new CCSdkApi.CallBack() {
                    @Override
                    public void onResult(boolean success, String msg) {
                        System.out.println("imInit: " + success + " (" + msg + "), user " + SessionManager.currentUserId);
                    }
                });
        // Lets the main-looper work imInit queued run, including the onResult callback, before
        // SessionManager's user is read for the session.
        idle();
        Imcore.User agent = Imcore.User.newBuilder().setUserId("agent").setUserName("Amy").build();
        Imcore.Team team = Imcore.Team.newBuilder().setTeamId("help").setName("Help desk").build();
        // The session pairs the agent with the logged-in user and the team id "help", the same id
        // startYsChat opens below.
        String sessionId = server.addSession(agent, SessionManager.getInstance().getUser(), team);
        server.sendFromPeer(sessionId, agent, Imcore.Message.MessageType.TEXT, "Hello, how can we help?");

        SessionManager.getInstance().getSession().startYsChat(app, "help", "Help desk");
        // Under Robolectric, starting an activity only records its Intent, so the chat screen is
        // built from that Intent by hand on the next line.
        Intent intent = shadowOf(app).getNextStartedActivity();
        YsServiceActivity chat = Robolectric.buildActivity(YsServiceActivity.class, intent).setup().get();
        // Runs the work the activity queued during setup before any text is typed.
        idle();
        chat.emoticonKeyboard.getEtChat().setText("Where is my order?");
        chat.emoticonKeyboard.getBtnSend().performClick();
        // The send click queues its work on the main looper, so this idle has to come before
        // chat.messages and the server's count are read.
        idle();

        System.out.println("chat screen: " + ((TextView) chat.findViewById(R.id.custom_service_title)).getText());
        for (LocalAppMessageBean row : chat.messages) {
            Imcore.Message message = row.appMessage.getServerMessage();
            System.out.println("  " + message.getSender().getUserId() + ": " + message.getContent());
        }
        System.out.println("stored on the server: " + server.messages(sessionId).size() + " messages");
        System.out.println("views:");
        print(chat.findViewById(R.id.root_layout), "  ");
    }

    /**
     * Runs every task that is due now on the main looper; a task posted for a later time on
     * Robolectric's clock stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints one line for each view that has an id, marking any view that is not VISIBLE as
     * hidden. A view without an id gets no line, but its children still print, indented two more
     * spaces.
     */
    private static void print(View view, String indent) {
        if (view.getId() != View.NO_ID) {
            System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId())
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
