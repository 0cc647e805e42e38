package chat.ccsdk.com.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.Chat;
import chat.ccsdk.com.cc.activity.ChatActivity;
import chat.ccsdk.com.cc.api.ValriRixApi;
import chat.ccsdk.com.chat.api.CCSdkApi;

import com.sun.net.httpserver.HttpServer;
import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared steps of the customer-service SDK tests: a fresh IM stand-in, the host's imInit, the
 * chat screen a launcher call starts, the agent's messages and what the screen's rows show.
 */
public final class CcTestSupport {
    /** The chat user of this installation (kept in files/chat by the chat SDK). */
    public static final String USER = "cc-user";
    public static final Imcore.User AGENT = Imcore.User.newBuilder().setUserId("agent-7").setUserName("Amy").build();

    /** What a CallBack heard; ok is null until it is called. */
    public static final class Result implements CCSdkApi.CallBack {
        public Boolean ok;
        public String msg;

        @Override
        public void onResult(boolean success, String msg) {
            ok = success;
            this.msg = msg;
        }
    }

    private static final Map<android.app.Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh stand-in whose proxy knows USER's config, with the SDK logged in through imInit. */
    public static ImServer loggedIn() {
        return loggedIn("http://127.0.0.1:1");
    }

    /** As loggedIn(), with the config's page and avatar URLs under web. */
    public static ImServer loggedIn(String web) {
        freshProcess();
        ImServer server = ImServer.reset();
        server.proxy().putUserConfig(USER, Chat.GetUserConfigResponse.newBuilder()
                .setWorkorderDetailUrlPrefix(web + "/detail")
                .setWorkorderListUrlPrefix(web + "/list")
                .setRobotCsAvatarUrl(web + "/a/robot.png")
                .setManualCsAvatarUrl(web + "/a/manual.png")
                .setQmCsAvatarUrl(web + "/a/qm.png")
                .setComplainCsAvatarUrl(web + "/a/complain.png").build());
        File chatDir = new File(app().getFilesDir(), "chat");
        chatDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(chatDir, "chat_user"))) {
            out.write(USER.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Result result = new Result();
        ValriRixApi.imInit(app(), "im.test", "127.0.0.1", "api.test", true, "app-id", result);
        idle();
        if (!Boolean.TRUE.equals(result.ok)) {
            throw new AssertionError("login failed: " + result.msg);
        }
        return server;
    }

    /**
     * Each test is a fresh process with its own Application: the view-model factory that arch
     * lifecycle keeps in a static (holding the Application of an earlier test) is dropped.
     */
    private static void freshProcess() {
        try {
            Field field = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity the last launcher call asked for, as the system would. */
    public static <T extends android.app.Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The user leaves an activity startNext started (back), through to onDestroy. */
    public static void close(android.app.Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CONTROLLERS.remove(activity).pause().stop().destroy();
        idle();
    }

    /** A loopback HTTP server answering every path with body (of the content type), recording each request URI. */
    public static HttpServer web(String contentType, byte[] body, List<String> requests) {
        try {
            HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            web.createContext("/", exchange -> {
                synchronized (requests) {
                    requests.add(exchange.getRequestURI().toString());
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            web.start();
            return web;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String base(HttpServer web) {
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    /** The customer-service session opened through createCSSession, on its chat screen. */
    public static ChatActivity openCsChat() {
        Result result = new Result();
        ValriRixApi.createCSSession(result);
        idle();
        if (!Boolean.TRUE.equals(result.ok)) {
            throw new AssertionError("CS session: " + result.msg);
        }
        return startNext(ChatActivity.class);
    }

    public static String sessionId(ChatActivity chat) {
        return chat.viewModel.session.getServerSession().getSessionId();
    }

    /** The agent sends an EXTERNAL card: {"type": type, "content": content}. */
    public static void agentSends(ImServer server, ChatActivity chat, String type, String content) {
        try {
            String json = new JSONObject().put("type", type).put("content", content).toString();
            server.sendFromPeer(sessionId(chat), AGENT, Imcore.Message.MessageType.EXTERNAL, json);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The texts of each row of the chat list, bound as the list binds them. */
    public static List<String> rows(ChatActivity chat) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < chat.messageAdapter.getItemCount(); i++) {
            rows.add(String.join(" | ", texts(row(chat, i))));
        }
        return rows;
    }

    /** Row i of the chat list: a holder of the list's own adapter, bound to that message. */
    @SuppressWarnings("unchecked")
    public static View row(ChatActivity chat, int i) {
        RecyclerView.Adapter adapter = chat.messageAdapter;
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(chat.messageList, adapter.getItemViewType(i));
        adapter.onBindViewHolder(holder, i, Collections.emptyList());
        return holder.itemView;
    }

    /** The non-empty texts of the visible TextViews under view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The EXTERNAL "type" of every message stored in the session, oldest first. */
    public static List<String> sentTypes(ImServer server, ChatActivity chat) {
        List<String> types = new ArrayList<>();
        for (Imcore.AppMessage m : server.messages(sessionId(chat))) {
            if (m.getServerMessage().getSender().getUserId().equals(USER)) {
                Imcore.Message s = m.getServerMessage();
                types.add(s.getType() == Imcore.Message.MessageType.EXTERNAL ? externalType(s.getContent()) : s.getContent());
            }
        }
        return types;
    }

    private static String externalType(String content) {
        try {
            return new JSONObject(content).optString("type");
        } catch (JSONException e) {
            return content;
        }
    }

    private CcTestSupport() {
    }
}
