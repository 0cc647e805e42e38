/*
 * Tests CodeScanAutoActivity under Robolectric with the TestCamera shadow, covering a camera frame
 * or an album picture holding a code, denied permissions, the back button and camera pause and
 * resume. Most tests grant permissions on the shadow application before the activity starts, so
 * the scanner runs without asking. They create the window's surfaces and then read the Camera the
 * activity opened from the static TestCamera.previewing. That field is shared across tests, so
 * each start nulls it first. Outcomes are read from ShadowActivity's result code and result
 * Intent.
 */
package com.bravinia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.callenia.main.DeviceTestSupport.createSurfaces;
import static com.callenia.main.DeviceTestSupport.image;
import static com.callenia.main.DeviceTestSupport.qrFrame;
import static com.callenia.main.DeviceTestSupport.waitFor;
import static com.callenia.main.DeviceTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.TextView;

import com.bravinia.data.OrientType;
import com.callenia.main.DeviceTestSupport.TestCamera;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.qrcodeandbarcodescaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The scan screen ends with RESULT_OK and the code under "QrCode". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CodeScanAutoActivityTest {

    /**
     * OrientType is put under OrientType.TAG through the Parcelable overload of putExtra. The cast
     * picks that overload, which matters when a value is Serializable as well.
     */
    private static CodeScanAutoActivity start(OrientType orient) {
        // Clears the camera an earlier test left in the static field, so after setup the field
        // holds only a camera this start opened.
        TestCamera.previewing = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeScanAutoActivity.class)
                .putExtra(OrientType.TAG, (Parcelable) orient);
        return Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();
    }

    @Test
    public void aScanEndsItWithTheCode() throws Exception {
        // Granted before start, so the scanner runs at once instead of starting
        // TedPermissionActivity, as the denial test below shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        CodeScanAutoActivity scan = start(OrientType.Portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scan.getRequestedOrientation());
        createSurfaces(scan.getWindow().getDecorView());
        // Hands one frame with the encoded text to the preview callback on the camera the activity
        // opened. waitFor then polls isFinishing rather than asserting at once.
        shadowOf(TestCamera.previewing).invokePreviewCallback(qrFrame("ticket-2026-0042", 640, 480));
        waitFor(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("ticket-2026-0042", shadowOf(scan).getResultIntent().getStringExtra(CodeScanAutoActivity.QR_CODE_KEY));
    }

    @Test
    public void deniedAsksOnceAndBackEndsItWithoutCode() throws Exception {
        // Nothing is granted here, so starting the activity records an Intent for
        // TedPermissionActivity, which is built from it to play the system's answer.
        CodeScanAutoActivity scan = start(OrientType.LandScape);
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class,
                shadowOf(scan).getNextStartedActivity()).create().get();
        // Request code 1 with camera denied and storage granted: the toast must name only the
        // denied permission, in brackets after PERMISSION_FAILED_MESSAGE.
        ask.onRequestPermissionsResult(1, new String[] {CAMERA, READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(CodeScanAutoActivity.PERMISSION_FAILED_MESSAGE + "[" + CAMERA + "]", toast.getText().toString());

        // Cleared so that any new permission request caused by the tap below would show up as a
        // fresh started activity.
        shadowOf(scan).clearNextStartedActivities();
        // Tapping the scanner view after a refusal must neither ask for permissions again nor
        // close the screen.
        scan.findViewById(R.id.scannerView).performClick();
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());
        Thread.sleep(300);
        scan.findViewById(R.id.back).performClick();
        assertTrue(scan.isFinishing());
        // Back still gives RESULT_OK, but the result Intent has no QR_CODE_KEY, which is what
        // tells a caller that nothing was scanned.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertFalse(shadowOf(scan).getResultIntent().hasExtra(CodeScanAutoActivity.QR_CODE_KEY));
    }

    @Test
    public void anAlbumPictureEndsItWithTheCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        CodeScanAutoActivity scan = start(OrientType.Portrait);
        // With all three permissions granted, the album button starts an ACTION_PICK for a result
        // instead of asking.
        scan.findViewById(R.id.get_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File png = write(new File(scan.getCacheDir(), "code.png"), image("album-2026-0007", 300, 300, "png"));
        // The picked PNG returns as a file Uri. isFinishing is asserted right after, so decoding
        // and finishing happen inside receiveResult.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("album-2026-0007", shadowOf(scan).getResultIntent().getStringExtra(CodeScanAutoActivity.QR_CODE_KEY));
    }

    @Test
    public void withoutOrientationThePreviewRunsAgainAfterResume() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        TestCamera.previewing = null;
        // Built with no Intent at all, so the activity runs without any OrientType.
        ActivityController<CodeScanAutoActivity> running = Robolectric.buildActivity(CodeScanAutoActivity.class).setup();
        createSurfaces(running.get().getWindow().getDecorView());
        Camera first = TestCamera.previewing;
        assertNotNull(first);
        // Pause must release the camera. After resume, assertNotSame shows a new Camera was opened
        // rather than the old one reused, and that new one must be previewing.
        running.pause();
        assertTrue(shadowOf(first).isReleased());
        running.resume();
        assertNotSame(first, TestCamera.previewing);
        assertTrue(shadowOf(TestCamera.previewing).isPreviewing());
    }

    @Test
    public void otherExtrasWithoutOrientationStillStartTheScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        TestCamera.previewing = null;
        // An extra under another key gives the Intent extras but no OrientType, and the scanner
        // must still start as it does with no extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeScanAutoActivity.class)
                .putExtra("from", "game");
        CodeScanAutoActivity scan = Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();
        createSurfaces(scan.getWindow().getDecorView());
        assertTrue(shadowOf(TestCamera.previewing).isPreviewing());
    }
}
