/*
 * Tests the QR scan dialog that MainGameActivity shows from showUpdateDialog, in landscape with
 * the TestCamera shadow. Each test starts a fresh game and clears GameNativeRecord, and afterwards
 * pauses, stops and destroys it. showScanner shows the dialog and idles the main looper before
 * taking the latest dialog. A decoded code from a camera frame or an album picture must reach the
 * game as a callCCMD call with 30008 and the exact text. Back, a denied camera or a denied storage
 * permission must close or block the scanner with no such call, and a refused permission must not
 * be requested again.
 */
package com.bravinia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.callenia.main.DeviceTestSupport.createSurfaces;
import static com.callenia.main.DeviceTestSupport.gameCalls;
import static com.callenia.main.DeviceTestSupport.image;
import static com.callenia.main.DeviceTestSupport.qrFrame;
import static com.callenia.main.DeviceTestSupport.waitFor;
import static com.callenia.main.DeviceTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.callenia.main.DeviceTestSupport.TestCamera;
import com.callenia.main.MainGameActivity;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.qrcodeandbarcodescaner.R;

import org.cocos2dx.lib.GameNativeRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** The game's QR scan dialog hands the code it reads (camera or album) to the game as 90147. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = TestCamera.class)
public class CodeScanDialogTest {
    private ActivityController<MainGameActivity> running;
    private MainGameActivity game;

    @Before
    public void startGame() {
        // The previewing camera is static, so it is cleared before each game starts; otherwise a
        // camera from an earlier test could be read.
        TestCamera.previewing = null;
        running = Robolectric.buildActivity(MainGameActivity.class).setup();
        game = running.get();
        // Cleared after setup so that calls made during startup do not count in the gameCalls
        // checks.
        GameNativeRecord.clear();
    }

    @After
    public void closeGame() {
        // Takes each test's game through pause, stop and destroy so that its camera and dialog end
        // with the test.
        running.pause().stop().destroy();
    }

    private Dialog showScanner() {
        game.showUpdateDialog();
        // Idles so the dialog is shown before getLatestDialog reads it; when showUpdateDialog asks
        // for permission instead, no dialog exists and this returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cameraFrameAndAlbumImageReachTheGameAs90147() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Dialog dialog = showScanner();
        assertTrue(dialog.isShowing());
        // The surfaces are created in the dialog's own window, and only then is
        // TestCamera.previewing read and checked.
        createSurfaces(dialog.getWindow().getDecorView());
        Camera first = TestCamera.previewing;
        assertTrue(shadowOf(first).isPreviewing());

        // Pausing the game while the dialog shows must release the camera. Resuming must open a
        // different camera for the same dialog, and the frame is fed to that new one.
        running.pause();
        assertTrue(shadowOf(first).isReleased());
        running.resume();
        Camera camera = TestCamera.previewing;
        assertNotSame(first, camera);
        shadowOf(camera).invokePreviewCallback(qrFrame("https://example.test/bind?id=42", 640, 480));
        // The code reaches the game off the test thread, so waitFor polls for the exact call text.
        // By then the dialog must already be closed.
        waitFor(() -> gameCalls().contains("JniUtil.callCCMD(30008,https://example.test/bind?id=42)"));
        assertFalse(dialog.isShowing());

        GameNativeRecord.clear();
        // The album button is then clicked through the first dialog reference, which works only if
        // showUpdateDialog shows that same Dialog again.
        assertTrue(showScanner().isShowing());
        dialog.findViewById(R.id.get_album).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Non-ASCII text checks that the decoded code reaches the game unchanged.
        File png = write(new File(game.getCacheDir(), "code.png"), image("相册 code 7", 300, 300, "png"));
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> gameCalls().contains("JniUtil.callCCMD(30008,相册 code 7)"));
    }

    @Test
    public void anAlbumPictureIsReadWithoutKeepingItOpen() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        showScanner().findViewById(R.id.get_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        File png = write(new File(game.getCacheDir(), "open.png"), image("相册 code 8", 300, 300, "png"));
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> gameCalls().contains("JniUtil.callCCMD(30008,相册 code 8)"));
        // toRealPath resolves links so it can be compared with the targets of /proc/self/fd, a
        // Linux-only listing of this JVM's open descriptors. The test fails if any descriptor
        // still points at the picture after decoding.
        Path target = png.toPath().toRealPath();
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertTrue(open.noneMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void backClosesTheScannerAndFreesTheCamera() throws Exception {
        // Only CAMERA is granted, which is enough for the scanner to show without asking.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        Dialog dialog = showScanner();
        createSurfaces(dialog.getWindow().getDecorView());
        Camera camera = TestCamera.previewing;
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(camera).isReleased());
        // After back, a pause and resume must not reopen the camera: previewing still holds the
        // released one, and the game received no callCCMD call.
        running.pause().resume();
        assertEquals(camera, TestCamera.previewing);
        assertTrue(gameCalls().toString(), gameCalls().stream().noneMatch(c -> c.startsWith("JniUtil.callCCMD")));
    }

    @Test
    public void oneDeniedStoragePermissionKeepsTheAlbumShut() throws Exception {
        // READ_EXTERNAL_STORAGE is left out, so the album button asks only for that permission.
        shadowOf(game.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        Dialog dialog = showScanner();
        shadowOf(game).clearNextStartedActivities();
        dialog.findViewById(R.id.get_album).performClick();
        TedPermissionActivity permission = Robolectric.buildActivity(TedPermissionActivity.class,
                shadowOf(game).getNextStartedActivity()).create().get();
        // Refusing it shows a settings AlertDialog, which is dismissed. Started activities are
        // then cleared so that later checks see only new ones.
        permission.onRequestPermissionsResult(1, new String[] {READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.dismiss();
        shadowOf(game).clearNextStartedActivities();

        Thread.sleep(300);
        assertTrue(showScanner().isShowing());
        dialog.findViewById(R.id.get_album).performClick();
        // The second album tap after the refusal must neither start ACTION_PICK nor ask again.
        // Instead it shows a new AlertDialog with the storage message.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(settings, again);
        assertEquals("相册没有被授权，无法发送和保存照片，请先授权", shadowOf(again).getMessage().toString());
    }

    @Test
    public void deniedCameraShowsTheSettingsDialogAndAsksNoMore() {
        // Nothing is granted, so showing the scanner starts TedPermissionActivity and no dialog
        // appears.
        showScanner();
        assertNull(ShadowDialog.getLatestDialog());
        Intent ask = shadowOf(game).getNextStartedActivity();
        TedPermissionActivity permission = Robolectric.buildActivity(TedPermissionActivity.class, ask).create().get();
        permission.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals("相机没有被授权，无法拍照与扫描二维码，请先授权", shadowOf(settings).getMessage().toString());

        settings.dismiss();
        shadowOf(game).clearNextStartedActivities();
        // The second show must not ask again; a new settings dialog is shown in its place.
        showScanner();
        assertNull(shadowOf(game).getNextStartedActivity());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(settings, again);
        assertTrue(again.isShowing());
    }
}
