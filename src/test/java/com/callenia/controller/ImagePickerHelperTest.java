/*
 * Robolectric tests drive ImagePickerHelper and FileChooserChromeClient from a running
 * MainGameActivity through the screens they start, playing each started screen by hand and handing
 * its result back. Before each test the fake media provider is emptied and the test camera gets a
 * picture. BridgeActivity opens Camera2Activity, and MatisseActivity is the album. Game-side
 * results are read back by matching recorded game calls against SELECTED, and web-side results are
 * the Uri arrays collected from the file-chooser callbacks.
 */
package com.callenia.controller;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.callenia.main.DeviceTestSupport.createSurfaces;
import static com.callenia.main.DeviceTestSupport.findText;
import static com.callenia.main.DeviceTestSupport.gameCalls;
import static com.callenia.main.DeviceTestSupport.image;
import static com.callenia.main.DeviceTestSupport.returnResult;
import static com.callenia.main.DeviceTestSupport.startNext;
import static com.callenia.main.DeviceTestSupport.waitFor;
import static com.callenia.main.DeviceTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.GridView;

import cameralibrary.JCameraView;

import com.app.release.R;
import com.callenia.main.BridgeActivity;
import com.callenia.main.Camera2Activity;
import com.callenia.main.DeviceTestSupport.TestCamera;
import com.callenia.main.MainGameActivity;
import com.callenia.photo.FileChooserChromeClient;
import com.zhihu.matisse.ui.MatisseActivity;

import org.cocos2dx.lib.GameNativeRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Photos for the game (camera or album) and for a web page's file input, through the action sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = TestCamera.class)
public class ImagePickerHelperTest {
    /**
     * Matches a whole recorded call such as
     * ImagePickerHelper.userSelectImages([/f/resources/a.jpg],[/d/a.jpg]): group 1 is
     * "/f/resources/a.jpg" and group 2 is "/d/a.jpg". Calls of any other shape do not match.
     */
    private static final Pattern SELECTED = Pattern.compile("ImagePickerHelper\\.userSelectImages\\(\\[(.*)\\],\\[(.*)\\]\\)");

    /** The device's media store: the pictures the album shows. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so every provider instance and every test sees the same list; startGame clears
         * it, and query returns its files in insertion order.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, but each row below carries exactly two
            // values, path then MIME type, so the projection must name two columns in that order
            // or MatrixCursor.addRow throws. Selection, arguments and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : pictures) {
                // The type comes from the extension alone: "shot.png" gives image/png, and
                // "small.jpg" or any other name gives image/jpeg.
                cursor.addRow(new Object[] {file.getPath(), file.getName().endsWith(".png") ? "image/png" : "image/jpeg"});
            }
            return cursor;
        }

        /**
         * Only query is backed by data; the remaining operations return null or zero and change
         * nothing.
         */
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

    private ActivityController<MainGameActivity> running;
    private MainGameActivity game;

    @Before
    public void startGame() throws Exception {
        running = Robolectric.buildActivity(MainGameActivity.class).setup();
        game = running.get();
        // Camera and storage permissions are granted to the application before any picker is
        // opened.
        shadowOf(game.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // "media" is the MediaStore authority, so MediaStore content URIs resolve to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.pictures.clear();
        // The shadow camera hands this picture back when a shot is taken.
        TestCamera.picture = image(null, 64, 48, "jpg");
        // Clears the native-call record so that selected() sees only this test's calls.
        GameNativeRecord.clear();
    }

    @After
    public void closeGame() {
        running.pause().stop().destroy();
    }

    /** Runs the camera screen that the game started through BridgeActivity; a shot, or back. */
    private void camera(boolean shoot) throws Exception {
        BridgeActivity bridge = startNext(game, BridgeActivity.class);
        // The bridge starts the camera some time after it opens (see
        // cameraStartsOnceWhenTheBridgeIsLeftBeforeItOpens), so this polls until that start is
        // recorded.
        waitFor(() -> shadowOf(bridge).peekNextStartedActivity() != null);
        Camera2Activity camera = startNext(bridge, Camera2Activity.class);
        View screen = camera.getWindow().getDecorView();
        createSurfaces(screen);
        if (shoot) {
            View shutter = ((JCameraView) camera.findViewById(R.id.jcameraView)).mCaptureLayout.captureButton;
            // A press and a release at the same point, 50 ms apart, make a short tap on the
            // capture button; the confirm text is then clicked to keep the shot.
            long now = SystemClock.uptimeMillis();
            shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            findText(screen, "确定").performClick();
        } else {
            findText(screen, "返回").performClick();
        }
        // Results travel back in two hops, camera to bridge and then bridge to game, so this order
        // matters: the bridge has a result to return only after it has received the camera's.
        returnResult(bridge, camera);
        returnResult(game, bridge);
    }

    /** Picks the gallery's pictures in the album the game opened. */
    private void album() {
        MatisseActivity picker = startNext(game, MatisseActivity.class);
        // This relies on the picker's layout: the content root's child 0 is the grid and child 1
        // is the button that applies the selection.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            // Clicking every position selects all of the gallery's pictures, whose rows come from
            // Gallery.query.
            grid.performItemClick(null, i, i);
        }
        root.getChildAt(1).performClick();
        returnResult(game, picker);
    }

    /** thumbnail and file of each image the game was handed, in the order they came. */
    private static List<String[]> selected() {
        List<String[]> result = new ArrayList<>();
        // Walks the calls in the order they were made and skips any call that is not a
        // userSelectImages call.
        for (String call : gameCalls()) {
            Matcher m = SELECTED.matcher(call);
            if (m.matches()) {
                result.add(new String[] {m.group(1), m.group(2)});
            }
        }
        return result;
    }

    @Test
    public void openCameraHandsThePhotoAndItsThumbnailToTheGame() throws Exception {
        ImagePickerHelper.openCamera();
        // The first camera run backs out without a shot and the second shoots, so exactly one
        // selection shows that backing out hands the game nothing.
        camera(false);
        ImagePickerHelper.openCamera();
        camera(true);
        waitFor(() -> selected().size() == 1);
        String[] photo = selected().get(0);
        // The thumbnail sits in filesDir/resources under the photo's file name, for example a
        // photo ".../x.jpg" gives the thumbnail filesDir/resources/x.jpg.
        assertEquals(new File(game.getFilesDir(), "resources/" + new File(photo[1]).getName()).getPath(), photo[0]);
        assertTrue(new File(photo[0]).length() > 0);
        assertTrue(photo[1].endsWith(".jpg") && new File(photo[1]).length() > 0);
    }

    @Test
    public void openAlbumHandsEachPictureOverCompressingLargeAndNonJpg() throws Exception {
        File dir = game.getExternalFilesDir("DCIM");
        File small = write(new File(dir, "small.jpg"), image(null, 40, 30, "jpg"));
        File large = write(new File(dir, "large.jpg"), image(null, 600, 400, "jpg"));
        File png = write(new File(dir, "shot.png"), image(null, 30, 20, "png"));
        // A guard on the test's own input: the 600x400 JPEG must be above 100 * 1024 = 102400
        // bytes to count as large here.
        assertTrue(large.length() > 100 * 1024);
        Gallery.pictures.add(small);
        Gallery.pictures.add(large);
        Gallery.pictures.add(png);

        ImagePickerHelper.openAlbum(3);
        album();
        waitFor(() -> selected().size() == 3);
        String resources = new File(game.getFilesDir(), "resources").getPath();
        for (String[] picture : selected()) {
            // Each picture is identified by its thumbnail's name; the png's thumbnail is named
            // shot.jpg.
            String name = new File(picture[0]).getName();
            assertTrue(new File(picture[0]).length() > 0);
            if (name.equals("small.jpg")) {
                // The small JPEG is handed over as its original file, with no copy.
                assertEquals(small.getPath(), picture[1]);
            } else {
                // The large JPEG and the png instead arrive as new non-empty .jpg files in the
                // resources folder, each smaller than the large original.
                assertTrue(name, name.equals("large.jpg") || name.equals("shot.jpg"));
                File compressed = new File(picture[1]);
                assertEquals(resources, compressed.getParent());
                assertTrue(compressed.getName().endsWith(".jpg") && compressed.length() > 0);
                assertTrue(compressed.length() < large.length());
            }
        }
        // the png went through a copy in the game's own image folder
        assertEquals(1, new File(game.getFilesDir(), "image").list().length);
    }

    @Test
    public void webPageFileInputGetsFileUrisFromTheSheetAndNullOnCancel() throws Exception {
        WebView page = new WebView(game);
        page.setWebChromeClient(new FileChooserChromeClient(game));
        game.getRootLayout().addView(page);
        WebChromeClient client = shadowOf(page).getWebChromeClient();
        File picture = write(new File(game.getExternalFilesDir("DCIM"), "id-card.jpg"), image(null, 40, 30, "jpg"));
        Gallery.pictures.add(picture);
        // Collects every value given to the chooser callback, including null, in order.
        List<Uri[]> answers = new ArrayList<>();

        client.onShowFileChooser(page, answers::add, new ImageInput());
        // Picks the album entry on the action sheet, the latest dialog shown.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择").performClick();
        album();
        // The album path answers with the original picture's file Uri.
        assertArrayEquals(new Uri[] {Uri.fromFile(picture)}, answers.get(0));

        // More than a second passes before the next chooser request.
        Thread.sleep(1100);
        client.onShowFileChooser(page, answers::add, new ImageInput());
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();
        camera(true);
        assertEquals(1, answers.get(1).length);
        assertEquals("file", answers.get(1)[0].getScheme());
        assertTrue(new File(answers.get(1)[0].getPath()).length() > 0);

        Thread.sleep(1100);
        client.onShowFileChooser(page, answers::add, new ImageInput());
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        // Cancelling still answers, with null as the third entry.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        // None of the three web requests reaches the game's userSelectImages.
        assertTrue(selected().isEmpty());
    }

    @Test
    public void olderWebViewsChooserHooksOpenTheSheet() throws Exception {
        FileChooserChromeClient client = new FileChooserChromeClient(game);
        List<Uri> answers = new ArrayList<>();
        // A single callback serves both hooks, so the two answers land in one list in call order.
        ValueCallback<Uri> answer = answers::add;
        // an older platform WebView calls these hooks by their name
        FileChooserChromeClient.class.getMethod("openFileChooser", ValueCallback.class, String.class)
                .invoke(client, answer, "image/*");
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        Thread.sleep(1100);
        FileChooserChromeClient.class.getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(client, answer, "image/*", "camera");
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        // Each hook's cancel answers null once, which gives two nulls in all.
        assertEquals(Arrays.asList(null, null), answers);
    }

    @Test
    public void cameraStartsOnceWhenTheBridgeIsLeftBeforeItOpens() throws Exception {
        ActivityController<BridgeActivity> bridge = Robolectric.buildActivity(BridgeActivity.class).setup();
        // Pausing and resuming before the delayed start must not start the camera a second time.
        bridge.pause().resume();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the null on the following line
        // shows that exactly one start happened.
        assertEquals(Camera2Activity.class.getName(), shadowOf(bridge.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(bridge.get()).getNextStartedActivity());

        ActivityController<BridgeActivity> left = Robolectric.buildActivity(BridgeActivity.class).setup();
        // The bridge is destroyed before its delay has passed, so nothing may start afterwards.
        left.pause().stop().destroy();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /** What a page's {@code <input type=file accept="image/*">} asks for. */
    private static class ImageInput extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public android.content.Intent createIntent() {
            return null;
        }
    }
}
