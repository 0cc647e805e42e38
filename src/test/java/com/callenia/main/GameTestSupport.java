package com.callenia.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.GameNativeRecord;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the game screen and reads what reached the game library, after the main and GL threads ran. */
class GameTestSupport {
    static ActivityController<MainGameActivity> startGame() {
        ActivityController<MainGameActivity> running = Robolectric.buildActivity(MainGameActivity.class).setup();
        GameNativeRecord.clear();
        return running;
    }

    /** Runs the main looper for ms, then waits until the GL thread has run what was queued. */
    static List<String> callsAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1);
        BaseGameActivity.instance.runOnGLThread(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return new ArrayList<>(Arrays.asList(GameNativeRecord.calls()));
    }

    static List<String> calls() {
        return callsAfter(0);
    }

    /** Runs action; a System.exit/Runtime.exit it makes is stopped and its status returned (null: none). */
    static Integer exitStatusOf(Runnable action) {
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
