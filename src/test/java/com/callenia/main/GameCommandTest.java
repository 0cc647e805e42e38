/*
 * Starts a game through GameTestSupport before each test and checks, through the record of calls
 * the game receives, how handler messages, JniUtil events and host controls become game commands.
 * The call list is cumulative, so each expected list holds everything since the game started. Some
 * tests destroy the shared activity and build a fresh one, and the teardown then closes whichever
 * controller is current.
 */
package com.callenia.main;

import static com.callenia.controller.GameTestSupport.calls;
import static com.callenia.controller.GameTestSupport.callsAfter;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.callenia.a.ChannelInfo;
import com.callenia.controller.GameTestSupport;
import com.callenia.jni.JniUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The command channel between the game and the Java side, started as the game starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameCommandTest {
    /**
     * Tests that rebuild the game replace this, so close destroys the controller the test ended
     * with rather than one already destroyed.
     */
    private ActivityController<MainGameActivity> running;
    private MainGameActivity game;

    @Before
    public void start() {
        running = GameTestSupport.startGame();
        game = running.get();
    }

    @After
    public void close() {
        running.pause().stop().destroy();
    }

    @Test
    public void gameMessagesAndEventsReachTheGameAsMappedCommands() {
        String json = "{\"code\":\"5001\",\"url\":\"u\"}";
        // The JSON goes out as a dispatch carrying its own code field, 5001, with the whole string
        // as the argument.
        game.handler.obtainMessage(BaseGameActivity.GameHandler.MSG_JAVA, json).sendToTarget();
        JniUtil.reportEvent(30132, "");
        JniUtil.postEvent(111129, "http://127.0.0.1/r.zip");
        JniUtil.sendCCMD(90147, "qr");
        // Matched by argument, the expected commands are 30008 for the sent "qr", 37002 for the
        // posted URL and 10003 for the reported event. The list is not in the order the calls were
        // made, so keep it as asserted.
        assertEquals(asList("JniUtil.callCCMD(30008,qr)", "JniUtil.dispatch(5001," + json + ")",
                "JniUtil.callCCMD(37002,http://127.0.0.1/r.zip)", "JniUtil.callCCMD(10003,)"), calls());
    }

    @Test
    public void whilePausedOnlyTheNewestEventIsHeldAndSentOnResume() {
        // Pausing first makes both reports below arrive while paused, and only the pause itself
        // reaches the game.
        running.pause();
        JniUtil.reportEvent(30129, "");
        JniUtil.reportEvent(30135, "");
        assertEquals(asList("JniUtil.pause()"), calls());
        running.resume();
        // Resume sends one held command, 10004, which the test name ties to the later report
        // 30135; the earlier 30129 is dropped.
        assertEquals(asList("JniUtil.pause()", "JniUtil.resume()", "JniUtil.callCCMD(10004,)"), calls());
        // Once resumed, the same event goes straight through as 10002, at index 3 after the three
        // calls above.
        JniUtil.reportEvent(30129, "");
        assertEquals("JniUtil.callCCMD(10002,)", calls().get(3));
    }

    @Test
    public void errorAndStopTimerAreResentAfterTheirDelays() {
        game.handler.obtainMessage(BaseGameActivity.GameHandler.ERROR_MSG, "net").sendToTarget();
        game.handler.obtainMessage(BaseGameActivity.GameHandler.STOP_TIMER, "t1").sendToTarget();
        // The callsAfter steps add up: nothing by 199 ms, the stop timer at 200 ms and the error
        // by 500 ms, so the error's delay is the longer one.
        assertEquals(Collections.emptyList(), callsAfter(199));
        assertEquals(asList("JniUtil.callCCMD(10000,t1)"), callsAfter(1));
        assertEquals(asList("JniUtil.callCCMD(10000,t1)", "JniUtil.callCCMD(10001,net)"), callsAfter(300));
    }

    @Test
    public void hostControls() {
        // Code 2 asks for sensor portrait and 1 for sensor landscape. A configuration change in
        // between keeps the portrait request.
        BaseGameActivity.changedActivityOrientation(2);
        calls();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        game.onConfigurationChanged(new Configuration(game.getResources().getConfiguration()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        BaseGameActivity.changedActivityOrientation(1);
        calls();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // The three arguments land in ChannelInfo's static sdkId, sdkKey and sdkName, in that
        // order.
        game.setSdkInfo("7", "k", "channel");
        assertEquals(asList("7", "k", "channel"), asList(ChannelInfo.sdkId, ChannelInfo.sdkKey, ChannelInfo.sdkName));

        // Dialog id 100 is a progress dialog that cannot be cancelled and shows a fixed message.
        game.showDialog(100);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals("提交订单中...", shadowOf((ProgressDialog) loading).getMessage());
        assertFalse(shadowOf(loading).isCancelable());
        game.dismissDialog(100);

        game.restartApp();
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(MainGameActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // exitApp ends with status 0 and also finishes the activity.
        assertEquals(Integer.valueOf(0), GameTestSupport.exitStatusOf(game::exitApp));
        assertTrue(game.isFinishing());
    }

    /** A game that takes its controller while it initializes. */
    public static class ControllerAtInit extends MainGameActivity {
        /**
         * Replaces the game's initialization with a bare controller request, so the test sees how
         * taking a controller that early affects later back handling.
         */
        @Override
        public void initGame() {
            getController();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aControllerTakenDuringInitGameClosesTheOverlays() {
        running.pause().stop().destroy();
        // The double cast through the wildcard type is needed because
        // ActivityController<ControllerAtInit> is not an ActivityController<MainGameActivity>, and
        // the unchecked warning is suppressed above.
        running = (ActivityController<MainGameActivity>) (ActivityController<?>)
                Robolectric.buildActivity(ControllerAtInit.class).setup();
        game = running.get();
        game.getRootLayout().addView(new View(game));
        // One added overlay and one back press leave the root layout empty.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, game.getRootLayout().getChildCount());
    }

    @Test
    public void backClosesTheTopOverlayAndIsAlwaysConsumed() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no overlays added, the back key is still consumed and the activity keeps running.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(game.isFinishing());

        // a game restarted in the same process handles the overlays of its own screen
        running.pause().stop().destroy();
        running = Robolectric.buildActivity(MainGameActivity.class).setup();
        game = running.get();
        View below = new View(game);
        View top = new View(game);
        game.getRootLayout().addView(below);
        game.getRootLayout().addView(top);
        // Only the most recently added view is removed, and below stays at index 0.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, game.getRootLayout().getChildCount());
        assertSame(below, game.getRootLayout().getChildAt(0));
        assertFalse(game.isFinishing());
    }
}
