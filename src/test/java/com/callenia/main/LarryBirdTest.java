/*
 * Starts the game, then calls LarryBirdHelper the way the game does and checks two records: the
 * requests the SDK plug-in helper received and the callbacks the game received. Setup removes any
 * installed game and clears the game record, so each test starts uninstalled. The SDK's request
 * list keeps growing across tests, so its size is noted here and sdkRequests returns only the
 * newer part.
 */
package com.callenia.main;

import static com.callenia.controller.GameTestSupport.calls;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.callenia.controller.GameTestSupport;
import com.sportlottery.sdk.replugin.SDKPluginHelper;

import org.cocos2dx.lib.LarryBirdHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The plug-in game SDK driven through LarryBirdHelper, its answers reaching the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LarryBirdTest {
    /**
     * Its last path segment, fish-1.2.0, is what getLarryBirdVersion reports once the game is
     * installed.
     */
    private static final String URL = "http://127.0.0.1:8080/games/fish-1.2.0";
    private ActivityController<MainGameActivity> running;
    private MainGameActivity game;
    private int requestsBefore;

    @Before
    public void start() {
        running = GameTestSupport.startGame();
        game = running.get();
        LarryBirdHelper.initLarryBirdHelper();
        // This runs before requestsBefore is taken, so its removeGame request is left out of every
        // test's expectations.
        LarryBirdHelper.removeAPK();
        org.cocos2dx.lib.GameNativeRecord.clear();
        requestsBefore = SDKPluginHelper.requests().size();
    }

    @After
    public void close() {
        running.pause().stop().destroy();
    }

    private List<String> sdkRequests() {
        List<String> all = SDKPluginHelper.requests();
        return all.subList(requestsBefore, all.size());
    }

    @Test
    public void installStartVersionAndRemoveReachTheSdkAndItsAnswersTheGame() throws Throwable {
        assertEquals("", LarryBirdHelper.getLarryBirdVersion());
        LarryBirdHelper.installGame(URL, "fish", false);
        assertEquals("fish-1.2.0", LarryBirdHelper.getLarryBirdVersion());
        // The SDK receives these arguments reordered: the long 42 and the address first, then s1
        // and 2, then the tenth argument 3, then token, user, JSON, 7 and 1, and finally 1.5.
        LarryBirdHelper.startLarryBird("s1", 2, 42L, "127.0.0.1:9000", "tok", "user", "{}", 7, 1, 3, 1.5f);
        LarryBirdHelper.removeAPK();
        LarryBirdHelper.startLarryBird("s1", 2, 42L, "127.0.0.1:9000", "tok", "user", "{}", 7, 1, 3, 1.5f);
        // Each version query, including the empty one before install, appears as a
        // getVersionString request.
        assertEquals(asList("getVersionString()", "update(" + URL + ",fish,false)", "getVersionString()",
                "startGame(42,127.0.0.1:9000,s1,2,3,tok,user,{},7,1,1.5)", "removeGame()",
                "startGame(42,127.0.0.1:9000,s1,2,3,tok,user,{},7,1,1.5)"), sdkRequests());
        // Starting after removal is still requested from the SDK, but the game is answered with
        // -1.
        assertEquals(asList("LarryBirdHelper.larryBirdCallBack(0,updated,false)",
                "LarryBirdHelper.larryBirdCallBack(0,started,false)",
                "LarryBirdHelper.larryBirdCallBack(-1,game not installed,false)"), calls());
    }

    @Test
    public void anUpdateErrorReachesTheGameAndAnAppUpdateRestartsTheApp() {
        // An empty URL is still passed to the SDK as update(,fish,false), and the game gets -2.
        LarryBirdHelper.installGame("", "fish", false);
        assertEquals(asList("LarryBirdHelper.larryBirdCallBack(-2,no update url,false)"), calls());

        // An app update, with true as the last argument, kills the process with status 0 and
        // starts the game again as a new, cleared task, with no callback to the game.
        Integer exit = GameTestSupport.exitStatusOf(() -> LarryBirdHelper.installGame(URL, "app", true));
        assertEquals(Integer.valueOf(0), exit);
        assertEquals(asList("update(,fish,false)", "update(" + URL + ",app,true)", "killProcess()"), sdkRequests());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(MainGameActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(1, calls().size());
    }

    @Test
    public void abnormalExitResultReachesTheGameWithTheExtrasOrDefaults() {
        Intent exit = new Intent().putExtra("code", "1000").putExtra("desc", "lost").putExtra("ip", "127.0.0.1")
                .putExtra("port", "9000").putExtra("serverType", "2").putExtra("serverId", "5");
        // Request code 900 with full extras but no subType reports subType as 1.
        game.onActivityResult(900, Activity.RESULT_OK, exit);
        game.onActivityResult(900, Activity.RESULT_OK, new Intent(exit).putExtra("subType", "4"));
        // Code 1001 reports nothing. Of the two cancelled results, only the one without extras can
        // produce the third line of defaults: 0, "ip", 0, 0, 0, 0.
        game.onActivityResult(900, Activity.RESULT_OK, new Intent(exit).putExtra("code", "1001"));
        game.onActivityResult(900, Activity.RESULT_CANCELED, new Intent());
        game.onActivityResult(900, Activity.RESULT_CANCELED, null);
        assertEquals(asList("LarryBirdHelper.larryBirdAbnormalExitCallBack(1000,127.0.0.1,9000,2,1,5)",
                "LarryBirdHelper.larryBirdAbnormalExitCallBack(1000,127.0.0.1,9000,2,4,5)",
                "LarryBirdHelper.larryBirdAbnormalExitCallBack(0,ip,0,0,0,0)"), calls());
    }
}
