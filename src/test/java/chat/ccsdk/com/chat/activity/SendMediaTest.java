package chat.ccsdk.com.chat.activity;

import static chat.ccsdk.com.chat.ChatTestSupport.idle;
import static chat.ccsdk.com.chat.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import chat.ccsdk.com.chat.ChatTestSupport;
import chat.ccsdk.com.chat.MediaTestSupport;
import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.bean.LocalAppMessageBean;
import chat.ccsdk.com.chat.bean.VideoInfoBean;
import chat.ccsdk.com.chat.config.MessageCache;
import chat.ccsdk.com.chat.config.SessionManager;

import cameralibrary.JCameraView;

import com.callenia.main.Camera2Activity;
import com.valririx.chatshell.stub.ImServer;
import com.zhihu.matisse.ui.MatisseActivity;

import imcore.Imcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pictures and videos chosen in the album, and the camera's shots, sent from the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMediaTest {
    /** The device's media as MediaStore lists it: path, MIME type, duration. */
    private static final List<Object[]> MEDIA = new ArrayList<>();

    /**
     * Stands in for MediaStore under the "media" authority registered in setUp, so the album's
     * queries read MEDIA instead of the device.
     */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Image and video queries are told apart by the URI path. Each MEDIA row goes only to
            // the query of its own kind, judged by whether its MIME type starts with "video/".
            boolean video = uri.getPath().contains("video");
            for (Object[] row : MEDIA) {
                if (((String) row[1]).startsWith("video/") == video) {
                    // MatrixCursor.addRow rejects a row whose length differs from the column
                    // count. So a two-column projection gets just the path and MIME type, and a
                    // longer one gets the full path, MIME type and duration row.
                    cursor.addRow(projection.length > 2 ? row : new Object[]{row[0], row[1]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set fresh in setUp for every test. The last test reassigns chat to a second screen and reads
     * that screen's session id directly.
     */
    private ImServer server;
    private YsServiceActivity chat;
    private String sessionId;

    @Before
    public void setUp() {
        // MEDIA and MessageCache's list are static and outlive a single test, so both are emptied
        // first. The fake store is registered before the chat opens.
        MEDIA.clear();
        MessageCache.getInstance().messages.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        server = ChatTestSupport.loggedIn();
        chat = MediaTestSupport.openChat(server);
        sessionId = chat.viewModel.session.getServerSession().getSessionId();
    }

    /** Picks every listed item in the album the chat opens and hands the picker's answer back. */
    private void pickAll() {
        // The picture button starts MatisseActivity for a result; the picker is built from that
        // same intent.
        chat.findViewById(R.id.iv_picture).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), started.intent.getComponent().getClassName());
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, started.intent).setup().get();
        // The picker's layout is reached by position: the root's first child is the grid, and its
        // second child is the confirm control.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        assertEquals(MEDIA.size(), grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicking each position selects every listed item; no row view is needed, so null is
            // passed.
            grid.performItemClick(null, i, i);
        }
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Delivering the picker's result intent to the chat is what starts the sending.
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private List<Imcore.AppMessage> sent() {
        return server.messages(sessionId);
    }

    private String lastRowPath() {
        return chat.messages.get(chat.messages.size() - 1).appMessage.getMediaLocalPath();
    }

    @Test
    public void albumPicturesSmallJpgAsIsOthersCopiedAndCompressed() throws Exception {
        // A 40-pixel plain blue JPEG stays small, while a 400-pixel noisy PNG passes 100 KiB, so
        // the two take different paths.
        String small = MediaTestSupport.picture("small.jpg", 40, false, Bitmap.CompressFormat.JPEG);
        String large = MediaTestSupport.picture("large.png", 400, true, Bitmap.CompressFormat.PNG);
        assertTrue(new File(large).length() > 100 * 1024);
        MEDIA.add(new Object[]{small, "image/jpeg", 0L});
        MEDIA.add(new Object[]{large, "image/png", 0L});

        int rows = chat.messages.size();
        pickAll();
        // Both rows show at once, the large one while it is being compressed.
        assertEquals(rows + 2, chat.messages.size());
        assertEquals(large, lastRowPath());

        // Sending runs in the background, so the looper is run until both messages arrive, the
        // small one first.
        waitFor(() -> sent().size() == 2);
        assertEquals(Imcore.Message.MessageType.IMAGE, sent().get(0).getServerMessage().getType());
        assertEquals(small, sent().get(0).getMediaLocalPath());
        File compressed = new File(sent().get(1).getMediaLocalPath());
        assertEquals(new File(SessionManager.getInstance().imageDir), compressed.getParentFile());
        assertTrue(compressed.length() < new File(large).length());
        // The first two bytes are read little-endian. 0xff then 0xd8 give 0xff | 0xd8 << 8 =
        // 0xd8ff, which shows the PNG was re-encoded.
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(compressed)) {
            assertEquals(2, in.read(head));
        }
        // JPEG's start-of-image marker.
        assertEquals(0xd8ff, (head[0] & 0xff) | (head[1] & 0xff) << 8);
        assertEquals(compressed.getPath(), lastRowPath());
    }

    @Test
    public void albumVideosSmallCopiedLargeTranscodedAndCachedMeanwhile() throws Exception {
        // Every player created from here on reports 640 by 360.
        MediaTestSupport.reportVideoSize(640, 360);
        String small = MediaTestSupport.video("small.mp4", 1024 * 1024, 640, 360, 4000);
        // The large clip is one byte past 3 MiB (3 * 1048576 + 1 = 3145729 bytes); the small one
        // is exactly 1 MiB.
        String large = MediaTestSupport.video("large.mp4", 3 * 1024 * 1024 + 1, 1920, 1080, 20000);
        MEDIA.add(new Object[]{small, "video/mp4", 4000L});
        MEDIA.add(new Object[]{large, "video/mp4", 20000L});

        pickAll();

        // The large one waits in the list and in MessageCache with its own file until transcoded.
        assertEquals(large, lastRowPath());
        List<LocalAppMessageBean> cached = MessageCache.getInstance().messages;
        assertEquals(1, cached.size());
        assertEquals(large, cached.get(0).appMessage.getMediaLocalPath());
        waitFor(() -> sent().size() == 2);
        // The small clip is sent first, as a new file in imageDir with the same 1048576 bytes and
        // its own cover. The adapter caches its 4000 ms length under the cover path.
        Imcore.AppMessage copied = sent().get(0);
        assertEquals(Imcore.Message.MessageType.VIDEO, copied.getServerMessage().getType());
        assertEquals(new File(SessionManager.getInstance().imageDir), new File(copied.getMediaLocalPath()).getParentFile());
        assertNotEquals(small, copied.getMediaLocalPath());
        assertEquals(1024 * 1024, new File(copied.getMediaLocalPath()).length());
        assertTrue(new File(copied.getVideoCoverLocalPath()).isFile());
        assertEquals(Long.valueOf(4000), chat.messageAdapter.videoDurationCache.get(copied.getVideoCoverLocalPath()));
        // Transcoded into imageDir/phoenix, sent in place of the original and out of the cache.
        Imcore.AppMessage transcoded = sent().get(1);
        assertEquals(new File(SessionManager.getInstance().imageDir, "phoenix"), new File(transcoded.getMediaLocalPath()).getParentFile());
        assertTrue(new File(transcoded.getVideoCoverLocalPath()).isFile());
        assertEquals(transcoded.getMediaLocalPath(), lastRowPath());
        assertTrue(cached.isEmpty());
    }

    @Test
    public void cameraShotsAreSent() throws Exception {
        // The picture the camera screen returns.
        JCameraView camera = openCamera();
        // The widget is given a 60 by 80 bitmap as its shot; the returned intent lists the saved
        // picture's path first under "key_picture".
        camera.showPicture(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), true);
        String picture = confirm(camera, JCameraView.TYPE_PICTURE).getStringArrayListExtra("key_picture").get(0);
        waitFor(() -> sent().size() == 1);
        assertEquals(Imcore.Message.MessageType.IMAGE, sent().get(0).getServerMessage().getType());
        assertEquals(picture, sent().get(0).getMediaLocalPath());

        // A recorded video, with its cover.
        String recorded = MediaTestSupport.video("rec.mp4", 4096, 640, 360, 3000);
        camera = openCamera();
        // playVideo gets a 64 by 36 bitmap and the recorded file; the result carries a
        // VideoInfoBean under "key_video_info".
        camera.playVideo(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888), recorded);
        VideoInfoBean info = (VideoInfoBean) confirm(camera, JCameraView.TYPE_VIDEO).getSerializableExtra("key_video_info");
        waitFor(() -> sent().size() == 2);
        Imcore.AppMessage video = sent().get(1);
        assertEquals(Imcore.Message.MessageType.VIDEO, video.getServerMessage().getType());
        assertEquals(recorded, video.getMediaLocalPath());
        // The sent cover path equals the bean's cover URL, which also keys the adapter's video
        // info cache.
        assertEquals(info.getVideoCoverUrl(), video.getVideoCoverLocalPath());
        assertTrue(chat.messageAdapter.videoInfoCache.containsKey(info.getVideoCoverUrl()));
    }

    /** A clip whose player reports no picture size, as for a file without a video track. */
    @Test
    public void videoWithoutPictureSizeShowsItsRow() throws Exception {
        // Players now report a 0 by 0 picture, while the file's metadata still gives 640 by 360
        // and 4000 ms.
        MediaTestSupport.reportVideoSize(0, 0);
        MEDIA.add(new Object[]{MediaTestSupport.video("sound.mp4", 4096, 640, 360, 4000), "video/mp4", 4000L});
        pickAll();
        waitFor(() -> sent().size() == 1);
        // rowView lays the list out and returns the first visible duration view. A length of 4000
        // ms shows as "00:04", so the row is drawn despite the missing size.
        TextView duration = (TextView) MediaTestSupport.rowView(chat.messageList, R.id.tv_duration);
        assertEquals("00:04", duration.getText().toString());
    }

    /** A large video picked while the chat still waits for its session is not sent; the chat goes on. */
    @Test
    public void largeVideoPickedBeforeTheSessionLoads() throws Exception {
        // Replies are held, so this second chat opens without its session loaded.
        server.holdReplies();
        chat = MediaTestSupport.openChat(server);
        String large = MediaTestSupport.video("early.mp4", 3 * 1024 * 1024 + 1, 1920, 1080, 20000);
        MEDIA.add(new Object[]{large, "video/mp4", 20000L});
        pickAll();
        // The large video is not even put in MessageCache while the session is missing.
        assertTrue(MessageCache.getInstance().messages.isEmpty());

        server.releaseReplies();
        idle();
        assertTrue(server.messages(chat.viewModel.session.getServerSession().getSessionId()).isEmpty());
    }

    /**
     * Set by openCamera and read by confirm, so each confirm must follow its own openCamera call.
     */
    private ShadowActivity.IntentForResult cameraRequest;
    private Camera2Activity cameraScreen;

    private JCameraView openCamera() {
        chat.findViewById(R.id.iv_take_picture).performClick();
        cameraRequest = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Camera2Activity.class.getName(), cameraRequest.intent.getComponent().getClassName());
        cameraScreen = Robolectric.buildActivity(Camera2Activity.class, cameraRequest.intent).setup().get();
        return cameraScreen.findViewById(com.app.release.R.id.jcameraView);
    }

    /** The user confirms the shot, as the widget's confirm button does. */
    private Intent confirm(JCameraView camera, int type) {
        // confirmState makes the camera screen finish with its result. That result is then
        // delivered to the chat under the original request intent, which sends the shot.
        camera.confirmState(type);
        assertTrue(cameraScreen.isFinishing());
        Intent result = shadowOf(cameraScreen).getResultIntent();
        shadowOf(chat).receiveResult(cameraRequest.intent, shadowOf(cameraScreen).getResultCode(), result);
        assertFalse(result.getExtras().isEmpty());
        return result;
    }
}
