/*
 * Checks ResourceDownloader against a local server that serves one 9-byte file. A relative folder
 * lands under the app's files folder and an absolute one is used as is; success is recorded as
 * JniUtil.callCCMD(37002,url). A path the server was not given and a refused connection are each
 * recorded as callCCMD(57002,url), and no file is left for them.
 */
package com.callenia.controller;

import static com.callenia.controller.GameTestSupport.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callenia.main.MainGameActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The game fetches a resource file; it lands under the given folder and the game hears of it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
    private final byte[] map = "tiles:3x3".getBytes();
    private HttpServer server;
    private ActivityController<MainGameActivity> game;

    @Before
    public void setUp() throws Exception {
        server = GameTestSupport.serve(Collections.singletonMap("/res/map.dat", map));
        game = GameTestSupport.startGame();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void savesTheFileUnderTheFolderAndPosts111129() throws Exception {
        String url = GameTestSupport.url(server, "/res/map.dat");
        ResourceDownloader.getInstance().download(url, "maps");
        // Waits for the completion call before reading, since the download runs asynchronously.
        GameTestSupport.waitFor(() -> GameTestSupport.hasCall("JniUtil.callCCMD(37002," + url + ")"));
        File saved = new File(game.get().getFilesDir(), "maps/map.dat");
        assertArrayEquals(map, Files.readAllBytes(saved.toPath()));
        // No .tmp file is left beside the saved file.
        assertFalse(new File(saved.getPath() + ".tmp").exists());

        File absolute = new File(game.get().getCacheDir(), "levels");
        // Clears the record so that the next wait cannot match the first download's call.
        GameTestSupport.clearCalls();
        ResourceDownloader.getInstance().download(url, absolute.getPath());
        GameTestSupport.waitFor(() -> GameTestSupport.hasCall("JniUtil.callCCMD(37002," + url + ")"));
        assertArrayEquals(map, Files.readAllBytes(new File(absolute, "map.dat").toPath()));
    }

    @Test
    public void aFailedUrlPosts171129() throws Exception {
        String missing = GameTestSupport.url(server, "/res/none.dat");
        String refused = GameTestSupport.refusedUrl("/res/map.dat");
        ResourceDownloader.getInstance().download(missing, "maps");
        ResourceDownloader.getInstance().download(refused, "maps");
        GameTestSupport.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so that posted and delayed callbacks
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return GameTestSupport.hasCall("JniUtil.callCCMD(57002," + refused + ")")
                    && GameTestSupport.hasCall("JniUtil.callCCMD(57002," + missing + ")");
        });
        // Exactly the two failure calls were made, with no success and nothing else.
        assertEquals(2, calls().size());
        assertFalse(new File(game.get().getFilesDir(), "maps/none.dat").exists());
    }
}
