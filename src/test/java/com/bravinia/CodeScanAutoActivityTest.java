package com.bravinia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static com.callenia.main.DeviceTestSupport.createSurfaces;
import static com.callenia.main.DeviceTestSupport.qrFrame;
import static com.callenia.main.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** G4: the scan screen ends with RESULT_OK and the code under "QrCode". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CodeScanAutoActivityTest {

    private static CodeScanAutoActivity start(OrientType orient) {
        TestCamera.previewing = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeScanAutoActivity.class)
                .putExtra(OrientType.TAG, (Parcelable) orient);
        return Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();
    }

    @Test
    public void aScanEndsItWithTheCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE);
        CodeScanAutoActivity scan = start(OrientType.Portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scan.getRequestedOrientation());
        createSurfaces(scan.getWindow().getDecorView());
        shadowOf(TestCamera.previewing).invokePreviewCallback(qrFrame("ticket-2026-0042", 640, 480));
        waitFor(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("ticket-2026-0042", shadowOf(scan).getResultIntent().getStringExtra(CodeScanAutoActivity.QR_CODE_KEY));
    }

    @Test
    public void deniedAsksOnceAndBackEndsItWithoutCode() throws Exception {
        CodeScanAutoActivity scan = start(OrientType.LandScape);
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class,
                shadowOf(scan).getNextStartedActivity()).create().get();
        ask.onRequestPermissionsResult(1, new String[] {CAMERA, READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(CodeScanAutoActivity.PERMISSION_FAILED_MESSAGE + "[" + CAMERA + "]", toast.getText().toString());

        shadowOf(scan).clearNextStartedActivities();
        scan.findViewById(R.id.scannerView).performClick();
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(scan.isFinishing());
        Thread.sleep(300);
        scan.findViewById(R.id.back).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertFalse(shadowOf(scan).getResultIntent().hasExtra(CodeScanAutoActivity.QR_CODE_KEY));
    }
}
