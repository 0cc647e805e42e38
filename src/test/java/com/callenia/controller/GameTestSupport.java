package com.callenia.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callenia.main.MainGameActivity;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.GameNativeRecord;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared by the game-shell tests: the running game, a loopback HTTP server, waits. */
public class GameTestSupport {

    /** Starts the game screen and empties the record of calls into the game library. */
    public static ActivityController<MainGameActivity> startGame() {
        ActivityController<MainGameActivity> game = Robolectric.buildActivity(MainGameActivity.class).setup();
        GameNativeRecord.clear();
        return game;
    }

    /** Runs the main looper for ms, then the calls that reached the game library once the GL thread ran all it was given. */
    public static List<String> callsAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        final CountDownLatch done = new CountDownLatch(1);
        MainGameActivity.instance2.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return new ArrayList<>(Arrays.asList(GameNativeRecord.calls()));
    }

    public static List<String> calls() {
        return callsAfter(0);
    }

    public static boolean hasCall(String call) {
        return Arrays.asList(GameNativeRecord.calls()).contains(call);
    }

    public static void clearCalls() {
        GameNativeRecord.clear();
    }

    /** Serves each path's bytes (404 for others) on 127.0.0.1 at a free port. */
    public static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A loopback address where nothing listens. */
    public static String refusedUrl(String path) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /** Runs the main looper until the condition holds (work from other threads lands there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs action; a System.exit/Runtime.exit it makes is stopped and its status returned (null: none). */
    public static Integer exitStatusOf(Runnable action) {
        final Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            if (status[0] == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
