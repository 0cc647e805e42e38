/*
 * Tests MainGameActivity's APK update path, started by sending a message with what 131 and a
 * "url|version" string to the activity's handler. setUp builds a small valid zip as the APK and
 * serves it beside a non-zip on a loopback HttpServer, then starts the game. tearDown first lets
 * the 200 ms dialog close run, then destroys the game and stops the server. The tests check
 * storage-permission handling, the progress and finished notifications and the progress dialog.
 * They also check the FileProvider install Intent and the calls reported to the game library. Work
 * from other threads lands on the main looper, so tests idle it or run it task by task.
 */
package com.callenia.controller;

import static com.callenia.controller.GameTestSupport.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.app.release.R;
import com.callenia.main.MainGameActivity;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game asks for an APK update; it is downloaded, checked and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {
    /**
     * The two permissions the update asks for, and the pair the denial test refuses; granting both
     * skips the permission screen.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final int REQUEST_DOWNLOAD = 131;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private byte[] apk;
    private HttpServer server;
    private ActivityController<MainGameActivity> game;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A zip with one AndroidManifest.xml entry of 65,536 zero bytes, so it passes the zip
        // check that broken.apk fails.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        }
        apk = bytes.toByteArray();
        // FileProvider keeps its roots per authority for the process; each test has new storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/update/game.apk", apk);
        files.put("/update/broken.apk", "not a zip".getBytes());
        // serve answers 404 for any path not in this map, such as /update/missing.apk.
        server = GameTestSupport.serve(files);
        game = GameTestSupport.startGame();
    }

    @After
    public void tearDown() {
        mainLooper.idleFor(Duration.ofMillis(200)); // the progress dialog closes 200 ms after a download
        game.pause().stop().destroy();
        server.stop(0);
    }

    private void requestDownload(String path) {
        // The message object is the loopback URL from url() followed by "|2.0.1". The 60 ms of
        // looper time lets the handler pick the message up.
        game.get().handler.obtainMessage(REQUEST_DOWNLOAD, GameTestSupport.url(server, path) + "|2.0.1").sendToTarget();
        mainLooper.idleFor(Duration.ofMillis(60));
    }

    private File cached(String name) {
        // The app-specific external files directory, not shared storage; the shared-storage test
        // depends on that difference.
        return new File(app.getExternalFilesDir(null), "ba_cache/" + name);
    }

    @Test
    public void downloadsWithProgressChecksTheZipAndStartsTheInstaller() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        requestDownload("/update/game.apk");

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification progress = null;
        long end = System.currentTimeMillis() + 10000;
        // Runs main-looper tasks one at a time until notification 10000 appears. Notification
        // 10001 is recorded after each task because it is gone by the end, and the last one seen
        // must hold progress 100.
        while (notifications.getNotification(10000) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means the download is still running elsewhere, so the loop sleeps 5
            // ms instead of spinning.
            if (mainLooper.isIdle()) {
                Thread.sleep(5);
            } else {
                mainLooper.runOneTask();
                if (notifications.getNotification(10001) != null) {
                    progress = notifications.getNotification(10001);
                }
            }
        }
        assertNotNull(progress);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(notifications.getNotification(10001));

        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog still reads 100% until 200 ms pass on the looper clock, and then it closes.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.percent)).getText().toString());
        mainLooper.idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());

        Intent install = shadowOf(game.get()).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a FileProvider content Uri under the app's authority with a read
        // grant, not a file Uri. Its path maps onto ba_cache in the external files directory.
        assertEquals("com.app.release.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/ba_cache/game.apk", install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(cached("game.apk").toPath()));
        assertTrue(calls().contains("JniUtil.callCCMD(10003,)"));

        // Already downloaded: installed again at once, with no new download.
        GameTestSupport.clearCalls();
        // With the server stopped, any new request would fail, so a second install proves the
        // cached file is reused.
        server.stop(0);
        requestDownload("/update/game.apk");
        assertEquals(install.getData(), shadowOf(game.get()).getNextStartedActivity().getData());
        assertTrue(calls().contains("JniUtil.callCCMD(10003,)"));
    }

    @Test
    public void anApkOtherAppsLeftInSharedStorageIsNotInstalled() throws Exception {
        // A zip with an empty manifest is placed at the same ba_cache path in shared storage. It
        // must be ignored: the installed bytes must match this test's download.
        File shared = new File(Environment.getExternalStorageDirectory(), "ba_cache/game.apk");
        shared.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(shared))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.closeEntry();
        }
        shadowOf(app).grantPermissions(STORAGE);
        requestDownload("/update/game.apk");
        GameTestSupport.waitFor(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(game.get()).getNextStartedActivity();
        // The bytes are read back through the content resolver, the same way a receiver of the
        // install Uri would read them.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void aFailedDownloadReports30129AndABrokenApkIsDropped() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // missing.apk gets a 404. The failure must reach the game as the 10002 call and leave no
        // file behind.
        requestDownload("/update/missing.apk");
        GameTestSupport.waitFor(() -> GameTestSupport.hasCall("JniUtil.callCCMD(10002,)"));
        assertFalse(cached("missing.apk").exists());

        // broken.apk downloads but is not a zip. Notification 10000 still appears, yet the file is
        // deleted and no installer starts.
        requestDownload("/update/broken.apk");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GameTestSupport.waitFor(() -> shadowOf(manager).getNotification(10000) != null);
        assertFalse(cached("broken.apk").exists());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void storageDeniedReports30135AndPointsToTheSettings() throws Exception {
        // Nothing is granted, so the request starts TedPermissionActivity, and both permissions
        // are then refused.
        requestDownload("/update/game.apk");
        Intent ask = shadowOf(game.get()).getNextStartedActivity();
        TedPermissionActivity asking = Robolectric.buildActivity(TedPermissionActivity.class, ask).create().get();
        asking.onRequestPermissionsResult(1, STORAGE,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        shadowOf(asking).getNextStartedActivity(); // the system's permission screen
        // Idling lets the refusal reach the game's alert and its 10004 call.
        mainLooper.idle();
        assertEquals("没有开启外部存储权限，无法进行更新",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(calls().contains("JniUtil.callCCMD(10004,)"));

        // Asked and refused before: no new request, the same answer at once.
        GameTestSupport.clearCalls();
        requestDownload("/update/game.apk");
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        assertTrue(calls().contains("JniUtil.callCCMD(10004,)"));
        // A refused request writes no file either.
        assertFalse(cached("game.apk").exists());
    }
}
