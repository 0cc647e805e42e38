/*
 * Checks that the test application is FishApplication with RePlugin ready, and that a launched
 * game screen is landscape and holds both the Cocos2dx GL view and the game's root layout. The
 * screen's lifecycle must reach the game as init, resume, pause and destroy calls. A second launch
 * while a game runs must finish itself without touching the game.
 */
package com.callenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qihoo360.replugin.RePlugin;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.GameNativeRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The game screen starts on FishApplication and hands its lifecycle to the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainGameActivityTest {
    private ActivityController<MainGameActivity> running;

    /**
     * The game-side record builds up during a test, and clearRecord empties it before each one.
     */
    static List<String> calls() {
        return Arrays.asList(GameNativeRecord.calls());
    }

    @Before
    public void clearRecord() {
        GameNativeRecord.clear();
    }

    @After
    public void closeGame() {
        // A test that already closed its game sets running to null, so the game is not closed
        // twice.
        if (running != null) {
            running.pause().stop().destroy();
        }
    }

    @Test
    public void startsLandscapeOnTheEngineAndHandsTheLifecycleToTheGame() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FishApplication);
        assertSame(RuntimeEnvironment.getApplication(), FishApplication.getInstance());
        assertTrue(RePlugin.isReady());

        running = Robolectric.buildActivity(MainGameActivity.class).setup();
        MainGameActivity game = running.get();
        assertSame(game, MainGameActivity.instance2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        ViewGroup content = game.findViewById(android.R.id.content);
        // The first content child is the engine's frame holding the GL surface view, and the
        // second is the game's root layout.
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        boolean hasGlView = false;
        for (int i = 0; i < frame.getChildCount(); i++) {
            hasGlView |= frame.getChildAt(i) instanceof Cocos2dxGLSurfaceView;
        }
        assertTrue(hasGlView);
        assertSame(game.getRootLayout(), content.getChildAt(1));
        assertEquals(Arrays.asList("JniUtil.init()", "JniUtil.resume()"), calls());

        running.pause().stop().destroy();
        running = null;
        // Stopping the activity adds no call of its own: pause and then destroy follow init and
        // resume.
        assertEquals(Arrays.asList("JniUtil.init()", "JniUtil.resume()", "JniUtil.pause()", "JniUtil.destroy()"),
                calls());
    }

    @Test
    public void secondLaunchFinishesItselfAndLeavesTheGameRunning() {
        running = Robolectric.buildActivity(MainGameActivity.class).setup();
        // Clearing after the first launch leaves only what the second launch does in the record,
        // and that must be nothing.
        GameNativeRecord.clear();

        ActivityController<MainGameActivity> second = Robolectric.buildActivity(MainGameActivity.class).create();
        assertTrue(second.get().isFinishing());
        second.destroy();

        assertFalse(running.get().isFinishing());
        assertSame(running.get(), MainGameActivity.instance2);
        assertTrue(calls().isEmpty());
        running.pause();
        // The first game still receives its lifecycle after the second one has been destroyed.
        assertEquals(Arrays.asList("JniUtil.pause()"), calls());
    }
}
