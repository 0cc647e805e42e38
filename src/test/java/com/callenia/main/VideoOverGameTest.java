/*
 * Drives the IJKVideoHelper statics the game calls against Robolectric's shadowed MediaPlayer and
 * checks the game callbacks, the reported position and the surface view. The calls are set frame,
 * set path, lay out the surface, play, pause, seek, change speed, restart and remove. A clip must
 * be registered with the shadow player before its path is set, or the player cannot open it.
 * SetVideoPath or SetCGVideoPath must run before showSurface, because the surface view is created
 * by the helper.
 */
package com.callenia.main;

import static com.callenia.controller.GameTestSupport.calls;
import static com.callenia.controller.GameTestSupport.callsAfter;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.callenia.controller.GameTestSupport;
import org.cocos2dx.lib.IJKVideoHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A video played over the game through the IJKVideoHelper statics the game calls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoOverGameTest {
    private ActivityController<MainGameActivity> running;
    /**
     * Holds the shadow of the most recently created platform player, set by the create listener in
     * start.
     */
    private ShadowMediaPlayer platform;

    @Before
    public void start() {
        running = GameTestSupport.startGame();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> platform = shadow);
    }

    @After
    public void close() {
        // Some tests have already removed the view; the local video test does so, and removing
        // again here still lets teardown pass.
        IJKVideoHelper.JNI_RemoveView();
        calls();
        running.pause().stop().destroy();
    }

    /** A 10 s clip the platform player can open. */
    private static void registerClip(String path) {
        // MediaInfo(10000, 0) gives a 10 000 ms duration and no preparation delay, which is why
        // GetDuration reports 10000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The platform player shows the first frame of the prepared, started clip. */
    private void firstFrameShown() {
        calls();
        // After this rendering-start event, the game's record shows RendingStart.
        platform.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    /** The game's widget is laid out: the surface gets its size and the player loads on it. */
    private static SurfaceView showSurface() {
        calls();
        SurfaceView view = IJKVideoHelper.mtextureview;
        ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder().emitSurfaceChanged(1, 640, 360);
        return view;
    }

    @Test
    public void localVideoPlaysPausesSeeksSpeedsUpAndReportsFirstFrameAndEnd() throws Exception {
        File clip = new File(running.get().getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[1000]);
        registerClip(clip.getAbsolutePath());

        // The 640.9 width ends up as 640 in the layout params, so fractional sizes are truncated.
        IJKVideoHelper.JNI_SetFrame(10f, 20f, 640.9f, 360f);
        IJKVideoHelper.SetVideoPath(clip.getAbsolutePath());
        SurfaceView view = showSurface();
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(asList(10, 20, 640, 360), asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));
        assertSame(running.get().findViewById(android.R.id.content), ((FrameLayout) view.getParent()).getParent());

        firstFrameShown();
        // 2000 ms of playback after the first frame gives position 2000 of the 10 000 ms clip.
        assertEquals(asList("IJKVideoHelper.RendingStart(1)"), callsAfter(2000));
        assertEquals(10000f, IJKVideoHelper.GetDuration(), 0);
        assertEquals(2000f, IJKVideoHelper.GetCurrentPostion(), 0);
        assertEquals(asList(8000, 800, 3), asList(IJKVideoHelper.getVideoCachDuration(),
                IJKVideoHelper.getVideoCachSize(), IJKVideoHelper.getDQLen()));
        // the shadowed platform player keeps no frame metrics
        assertEquals(0f, IJKVideoHelper.getVDecodeFPS() + IJKVideoHelper.getDrawFPS(), 0);

        IJKVideoHelper.PauseVideo();
        // While paused, another second leaves the position at 2000.
        callsAfter(1000);
        assertEquals(2000f, IJKVideoHelper.GetCurrentPostion(), 0);
        // The expected positions are 7000 after StartDrop with a 3000 per-duration, 5000 after
        // SeekVideo(500) and 6000 after SetCDNSyn(1000), each read right after callsAfter(0).
        IJKVideoHelper.SetPerDuration(3000);
        IJKVideoHelper.StartDrop(1);
        callsAfter(0);
        assertEquals(7000f, IJKVideoHelper.GetCurrentPostion(), 0);
        IJKVideoHelper.SeekVideo(500);
        callsAfter(0);
        assertEquals(5000f, IJKVideoHelper.GetCurrentPostion(), 0);
        IJKVideoHelper.SetCDNSyn(1000);
        callsAfter(0);
        assertEquals(6000f, IJKVideoHelper.GetCurrentPostion(), 0);
        IJKVideoHelper.ChangeSpeed(2.0f);
        assertEquals(2.0f, IJKVideoHelper.GetSpeed(), 0);

        IJKVideoHelper.JNI_SetScaleTranslation(0.5f, 0.5f, 30f, 40f);
        // Restarting reports the first frame again, this time with 11, and the scale and
        // translation set just before are on the view afterwards.
        IJKVideoHelper.ReStart();
        assertEquals(asList("IJKVideoHelper.RendingStart(1)", "IJKVideoHelper.RendingStart(11)"), callsAfter(6000));
        assertEquals(asList(0.5f, 0.5f, 30f, 40f),
                asList(view.getScaleX(), view.getScaleY(), view.getTranslationX(), view.getTranslationY()));

        IJKVideoHelper.JNI_RemoveView();
        calls();
        // Removal detaches the view, clears the static field and makes GetSpeed report 0.
        assertNull(view.getParent());
        assertNull(IJKVideoHelper.mtextureview);
        assertEquals(0f, IJKVideoHelper.GetSpeed(), 0);
    }

    @Test
    public void assetPathIsCopiedOutAndPlayed() throws Exception {
        File copy = new File(Environment.getExternalStorageDirectory(), "intro.mp4");
        // Deleting the copy first means the bytes read back can only come from this test's copy of
        // the asset.
        copy.delete();
        registerClip(copy.getAbsolutePath());

        // The asset path is copied out to intro.mp4 in external storage, which is the path
        // registered above.
        IJKVideoHelper.SetCGVideoPath("assets/cg/intro.mp4");
        showSurface();
        // The copy's content must begin with the bundled test clip's text.
        assertTrue(new String(Files.readAllBytes(copy.toPath())).startsWith("test clip"));
        firstFrameShown();
        assertEquals(asList("IJKVideoHelper.RendingStart(1)"), callsAfter(1000));
        assertEquals(1000f, IJKVideoHelper.GetCurrentPostion(), 0);
    }

    @Test
    public void restartBeforeAnyPlayerLeavesTheGameRunning() {
        // With no path set there is no player or surface, and ReStart must not stop the game.
        IJKVideoHelper.ReStart();
        calls();
        assertNull(IJKVideoHelper.mtextureview);
        assertFalse(running.get().isFinishing());
    }

    @Test
    public void aClipThatCannotBeOpenedLeavesTheGameRunning() {
        // the platform player acts as a device's does: a missing file is refused, bad calls are errors
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The create listener is replaced here, so platform stays unset in this test and
        // firstFrameShown cannot be used.
        String missing = new File(running.get().getFilesDir(), "missing.mp4").getAbsolutePath();
        // Opening this path throws IOException, as a missing file would on a device.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));

        IJKVideoHelper.SetVideoPath(missing);
        showSurface();
        IJKVideoHelper.PauseVideo();
        callsAfter(1000);
        // A player that never opened reports zero duration, and the game keeps running.
        assertEquals(0f, IJKVideoHelper.GetDuration(), 0);
        assertFalse(running.get().isFinishing());
    }
}
