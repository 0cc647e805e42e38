/*
 * Exercises the picture and video viewers end to end under Robolectric. The first test logs in,
 * sends a picture and a video with a cover from the chat screen, and clicks both rows to capture
 * the intents they start. It then builds VideoPlayActivity from the video intent, saves through
 * the long-press dialog, and replays a playback completion. The second test builds the player
 * directly for a missing file, checks that the save fails, and drags the player away. Both tests
 * end the enter transition through endEnterTransition before checking playback or long-pressing.
 */
package chat.ccsdk.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static chat.ccsdk.com.chat.MediaTestSupport.rowView;
import static chat.ccsdk.com.chat.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.MediaTestSupport;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.bean.VideoInfoBean;
import chat.ccsdk.com.chat.constants.AppPaths;
import chat.ccsdk.com.chat.view.IMVideoView;
import chat.ccsdk.com.chat.view.dialog.SaveMediaDialog;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The chat's picture and video rows open the viewers; the player plays, saves on a long press
 * and is dragged away.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    /**
     * Source of strings for the toast checks and of the shadow that records broadcasts and grants
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static VideoPlayActivity play(Intent intent) {
        // setup runs create, start and resume with the intent's extras.
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Robolectric runs no activity transitions: end the shared-element one as the framework does. */
    private static void endEnterTransition(VideoPlayActivity activity) throws Exception {
        // The transition the window was given for the shared element is the one ended here.
        Transition transition = activity.getWindow().getSharedElementEnterTransition();
        // Transition's start and end are not public, so they are looked up on Transition itself
        // and made accessible. getDeclaredMethod on the base class also reaches them for
        // subclasses.
        Method start = Transition.class.getDeclaredMethod("start");
        Method end = Transition.class.getDeclaredMethod("end");
        start.setAccessible(true);
        end.setAccessible(true);
        // start runs before end, so end acts on a started transition and its listeners see the
        // whole sequence.
        start.invoke(transition);
        end.invoke(transition);
    }

    /** A finger on the screen at the middle of the video. */
    private static void touch(VideoPlayActivity activity, int action) {
        View videoView = activity.findViewById(R.id.videoView);
        int[] at = new int[2];
        // Window coordinates are needed because the event goes to the decor view, which routes it
        // down to whatever lies under that point.
        videoView.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                at[0] + videoView.getWidth() / 2f, at[1] + videoView.getHeight() / 2f, 0));
    }

    private static SaveMediaDialog longPress(VideoPlayActivity activity) {
        touch(activity, MotionEvent.ACTION_DOWN);
        // 600 ms of simulated time pass between down and up, longer than the platform's default
        // long-press timeout, so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(activity, MotionEvent.ACTION_UP);
        // The most recently shown dialog must be the save dialog and still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SaveMediaDialog);
        assertTrue(dialog.isShowing());
        return (SaveMediaDialog) dialog;
    }

    @Test
    public void rowsOpenTheViewersAndThePlayerPlaysAndSaves() throws Exception {
        // A logged-in session whose ImServer lets the test read the stored messages.
        ImServer server = ChatTestSupport.loggedIn();
        final YsServiceActivity chat = MediaTestSupport.openChat(server);
        final String id = chat.viewModel.session.getServerSession().getSessionId();
        String picture = MediaTestSupport.picture("shot.jpg", 40, false, Bitmap.CompressFormat.JPEG);
        // The 2048 given for the video reappears below as the saved copy's length, and 4000 as the
        // duration in the cache and in the media info.
        final String video = MediaTestSupport.video("clip.mp4", 2048, 640, 360, 4000);
        String cover = MediaTestSupport.picture("cover.jpg", 40, false, Bitmap.CompressFormat.JPEG);
        chat.sendImageMessage(picture);
        // What the camera screen's result leaves for the row: the video's length and orientation.
        chat.messageAdapter.videoInfoCache.put(cover, new VideoInfoBean(4000, 0));
        chat.sendVideoWithCover(video, cover);
        // Both sends must be on the server before the rows are clicked.
        waitFor(() -> server.messages(id).size() == 2);

        // The picture row's image starts ShowBigPicActivity, with the sent path as the first entry
        // of key_pic_list.
        rowView(chat.messageList, R.id.miv_pic).performClick();
        Intent pictures = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowBigPicActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(picture, pictures.getStringArrayListExtra("key_pic_list").get(0));

        // The video row's content area starts the player with the path, cover and rotation extras.
        // Rotation 0 matches the orientation cached above.
        rowView(chat.messageList, R.id.ll_msgContent).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video, intent.getStringExtra("key_video"));
        assertEquals(cover, intent.getStringExtra("key_video_cover"));
        assertEquals(0f, intent.getFloatExtra("key_video_rotation", -1), 0f);

        VideoPlayActivity player = play(intent);
        IMVideoView videoView = player.findViewById(R.id.videoView);
        // The shadow records the path set on the video view and the last playback command, and the
        // assertions read both.
        ShadowVideoView shadowVideo = shadowOf(videoView);
        assertEquals(video, shadowVideo.getVideoPath());
        endEnterTransition(player);
        // Once the enter transition has ended the video is playing and the view carries a tag.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertNotNull(videoView.getTag());

        // Save in the long-press dialog copies the clip into AppPaths.mediaDir.
        longPress(player).findViewById(R.id.tv_save).performClick();
        // The copy runs on the IO thread and reports on the main one.
        waitFor(() -> app.getString(R.string.save_video_success).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one .mp4 may be in the media directory, and it holds all 2048 bytes of the
        // source.
        File[] saved = new File(AppPaths.mediaDir).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, saved.length);
        assertEquals(2048, saved[0].length());
        // The last media-scanner broadcast is the one this save sent. It must name the saved
        // file's path.
        List<Intent> scans = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
                scans.add(broadcast);
            }
        }
        assertEquals(saved[0].getPath(), scans.get(scans.size() - 1).getData().getPath());

        // At the end the cover shows; a tap on it plays the clip again from the start.
        View coverLayout = player.findViewById(R.id.fl_cover);
        // ShadowMediaPlayer prepares only data sources it has media info for. A 4000 ms,
        // zero-delay entry is registered first so the player handed to the completion listener can
        // be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer ended = new MediaPlayer();
        ended.setDataSource(video);
        ended.prepare();
        shadowVideo.getOnCompletionListener().onCompletion(ended);
        assertEquals(View.VISIBLE, coverLayout.getVisibility());
        // A down and an up at the video's middle make a tap, which hides the cover and starts
        // playback again.
        touch(player, MotionEvent.ACTION_DOWN);
        touch(player, MotionEvent.ACTION_UP);
        idle();
        assertEquals(View.GONE, coverLayout.getVisibility());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
    }

    @Test
    public void aMissingFileFailsToSaveAndADragClosesThePlayer() throws Exception {
        // Storage permissions are granted and mediaDir is pointed at the test directory, so the
        // save is attempted against a source that does not exist.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPaths.mediaDir = MediaTestSupport.dir().getPath();
        // The source file does not exist, the cover path is empty, and the rotation is 90 rather
        // than the first test's 0.
        Intent intent = new Intent(app, VideoPlayActivity.class)
                .putExtra("key_video", new File(MediaTestSupport.dir(), "gone.mp4").getPath())
                .putExtra("key_video_cover", "")
                .putExtra("key_video_rotation", 90f);
        VideoPlayActivity player = play(intent);
        endEnterTransition(player);

        SaveMediaDialog dialog = longPress(player);
        dialog.findViewById(R.id.tv_save).performClick();
        // The dialog closes on the click even though the copy then fails.
        assertFalse(dialog.isShowing());
        waitFor(() -> app.getString(R.string.save_video_fail).equals(ShadowToast.getTextOfLatestToast()));

        View container = player.findViewById(R.id.dragHelper);
        int height = container.getHeight();
        assertTrue(height > 0);
        // The drag starts 10 px from the top, moves down by an eighth and then by half of the
        // height, and lifts there. With a height of 800, y goes 10, 110, 410.
        long t = SystemClock.uptimeMillis();
        float x = container.getWidth() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10 + height / 8f, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 10 + height / 2f, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 10 + height / 2f, 0));
        // 600 ms of simulated time let the work posted after the release run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(player.isFinishing());
        // Closing the player also leaves the video view stopped.
        assertEquals(ShadowVideoView.STOP, shadowOf((IMVideoView) player.findViewById(R.id.videoView)).getCurrentVideoState());
    }
}
