package chat.ccsdk.com.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import chat.ccsdk.com.chat.api.CCSdkApi;
import chat.ccsdk.com.chat.api.ValriRixApi;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the chat SDK tests: a fresh IM stand-in and the SDK's login.
 */
public final class ChatTestSupport {

    /** What a CCSdkApi.CallBack heard; ok is null until it is called. */
    public static final class Result implements CCSdkApi.CallBack {
        public Boolean ok;
        public String msg;
        public int calls;

        @Override
        public void onResult(boolean success, String msg) {
            this.ok = success;
            this.msg = msg;
            calls++;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String chatDir() {
        Application app = RuntimeEnvironment.getApplication();
        return new File(app.getFilesDir(), "chat").getPath();
    }

    /** Runs imInit as the customer-service SDK does, against the stand-in, and returns its answer. */
    public static Result imInit() {
        Application app = RuntimeEnvironment.getApplication();
        new File(chatDir()).mkdirs();
        Result result = new Result();
        ValriRixApi.imInit(app, "im.test", "127.0.0.1", "api.test", true, "app-id", "game", chatDir(),
                Imcore.AppLanguage.ZH_CN, "info", result);
        idle();
        return result;
    }

    /** A fresh stand-in with the SDK logged in. */
    public static ImServer loggedIn() {
        ImServer server = ImServer.reset();
        Result result = imInit();
        if (!Boolean.TRUE.equals(result.ok)) {
            throw new AssertionError("login failed: " + result.msg);
        }
        return server;
    }

    private ChatTestSupport() {
    }
}
