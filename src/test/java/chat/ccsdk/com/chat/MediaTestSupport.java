package chat.ccsdk.com.chat;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import chat.ccsdk.com.chat.activity.YsServiceActivity;

import com.valririx.chatshell.stub.ImServer;

import imcore.Imcore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared steps of the chat media tests: a chat open on the stand-in, media files, and what the
 * host's media framework would report about a video.
 */
public final class MediaTestSupport {
    public static final Imcore.Team TEAM = Imcore.Team.newBuilder().setTeamId("shop-1").setName("Shop").build();
    public static final Imcore.User AGENT = Imcore.User.newBuilder().setUserId("agent-1").setUserName("Ann").build();

    /** A session with the shop, opened in the chat screen as the session list opens it. */
    public static YsServiceActivity openChat(ImServer server) {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String id = server.addSession(AGENT, server.loggedInUser(), TEAM);
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YsServiceActivity.class)
                .putExtra("session_id", id).putExtra("team_id", TEAM.getTeamId()).putExtra("team_name", TEAM.getName());
        YsServiceActivity activity = Robolectric.buildActivity(YsServiceActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** The first view with this id among the list's rows, laid out first. */
    public static View rowView(RecyclerView list, int id) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        throw new AssertionError("no row with a visible view " + id);
    }

    public static File dir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    /** A picture; noise makes it large, a plain colour small. */
    public static String picture(String name, int size, boolean noise, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = noise ? 0xff000000 | random.nextInt(0xffffff) : Color.BLUE;
        }
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        File file = new File(dir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    /**
     * A video file of the given size, with the size, length and first frame the media framework
     * reports for it.
     */
    public static String video(String name, int bytes, int width, int height, int durationMs) throws IOException {
        File file = new File(dir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    /**
     * Every video the media player opens reports this size and a 4 s length, as a device's player
     * does for a real video (Robolectric's reports none).
     */
    public static void reportVideoSize(final int width, final int height) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                Field w = ShadowMediaPlayer.class.getDeclaredField("videoWidth");
                Field h = ShadowMediaPlayer.class.getDeclaredField("videoHeight");
                w.setAccessible(true);
                h.setAccessible(true);
                w.setInt(shadow, width);
                h.setInt(shadow, height);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper until the condition holds (background work hands back through it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    private MediaTestSupport() {
    }
}
