/*
 * Full-screen activity that reads a QR or bar code with the back camera, or from a picked image,
 * and returns the text to its caller as the QrCode extra. onCreate binds the views, configures the
 * scanner and image picker, wires the buttons, then calls startScanning. startScanning either asks
 * for camera and storage access or, once access is held, applies the requested orientation and
 * starts the preview. A decode from either source writes into the shared resultIntent and calls
 * finish, which is overridden so every exit sets RESULT_OK with that intent. permissionGranted
 * gates every camera and album call, and permissionDenied blocks further requests after the first
 * refusal.
 */
package com.bravinia;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.bravinia.data.OrientType;
import com.bravinia.image.ImagePicker;
import com.bravinia.image.ThrottledClickListener;
import com.google.zxing.Result;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.qrcodeandbarcodescaner.R;

import java.io.File;
import java.util.List;

/**
 * 扫描二维码/条形码并返回结果
 */
public class CodeScanAutoActivity extends FragmentActivity {
    public static final String TAG = CodeScanAutoActivity.class.getSimpleName();

    private CodeScannerView scannerView;
    private CodeScanner codeScanner;
    private boolean hasAutoFocus = false;

    /**
     * Set only by the TedPermission callbacks; the camera, album and activity-result paths all
     * check it before touching the scanner or picker.
     */
    private boolean permissionGranted = false;
    /**
     * Becomes true on the first denial and is never reset, so from then on requestPermissions does
     * nothing and neither the preview nor the album can open for the life of this activity.
     */
    private boolean permissionDenied = false;

    /**
     * Built on the thread that constructs the activity, so runnables posted from the decode
     * callback run there, where the toast and finish calls happen.
     */
    private final Handler handler = new Handler();
    private ImagePicker albumDecoder;

    /**
     * Key under which the decoded text is placed in the result extras; callers read it from the
     * Intent delivered to their onActivityResult.
     */
    public static final String QR_CODE_KEY = "QrCode";

    /**
     * Holds the most recent toast so it can be cancelled before the next one, letting messages
     * replace each other instead of queueing.
     */
    private Toast toast = null;
    public static final String SCAN_HINT = "请在光源充足的地方扫描，避免辨识错误!";
    public static final String RESULT_PREFIX = " 扫描的QR Code:";
    public static final String PERMISSION_FAILED_MESSAGE = "权限请求失败";

    /**
     * Stays null unless the launching Intent carries an OrientType parcelable; elsewhere it is
     * only logged.
     */
    private OrientType orientType = null;

    private TextView backButton;
    private TextView albumButton;

    private ImageView scanLine;

    public static final int REQUEST_CODE = 109;


    /**
     * Both decode paths write into this shared intent and bundle; an exit without a code still
     * returns resultIntent, just without QR_CODE_KEY.
     */
    private final Intent resultIntent = new Intent();
    private final Bundle resultExtras = new Bundle();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qrcode_scan_auto);

        // Views must be bound first, because initScanner builds the CodeScanner on scannerView and
        // setClickListeners attaches to the bound views.
        bindViews();
        initScanner();

        setClickListeners();

        // On a first run this only starts the permission request; the preview starts later from
        // the grant callback or from onResume.
        startScanning();

        showToast(SCAN_HINT);

    }


    /**
     * Runs only after the permission flag is true, so the startPreview call at the end reaches the
     * scanner and does not ask again. Without the orientation extra it returns early and orientType
     * stays null; onResume then starts the preview.
     */
    private void setOrientationFromIntent() {
        Intent mainIntent = CodeScanAutoActivity.this.getIntent();
        if (mainIntent == null || !mainIntent.hasExtra(OrientType.TAG)) {
            return;
        }
        orientType = getIntent().getParcelableExtra(OrientType.TAG);
        Log.d(TAG, "setOrientation orientType " + orientType.name());
        // Only Portrait and LandScape change the requested orientation; any other value falls to
        // the default case and keeps the current one.
        switch (orientType) {
            case Portrait:
                setPortrait();
                break;
            case LandScape:
                this.setLandscape();
                break;
            default:
                break;
        }
        startPreview();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged orientType " + orientType);
        // Restarts the preview after a configuration change this activity handles itself; without
        // permission it falls back to requestPermissions, which does nothing after a denial.
        startPreview();
    }

    public void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void bindViews() {
        scannerView = findViewById(R.id.scannerView);
        backButton = findViewById(R.id.back);
        albumButton = findViewById(R.id.get_album);
        scanLine = findViewById(R.id.scanner);

        // Posting waits until the view is attached, so getHeight is no longer the 0 it returns
        // straight after setContentView.
        scanLine.post(new Runnable() {
                          @Override
                          public void run() {
                              scanLine.measure(0, 0);

                              // Scrolls the line's content from its full height back to its
                              // current offset, for example from 300 to 0 for a 300 px view, over
                              // 3 s and repeating forever.
                              ObjectAnimator translateY = ObjectAnimator.ofInt(scanLine, "scrollY",
                                      scanLine.getHeight(), scanLine.getScrollY());
                              translateY.setDuration(3000);
                              translateY.setRepeatCount(Animation.INFINITE);

                              translateY.setInterpolator(new AccelerateDecelerateInterpolator());
                              ObjectAnimator alpha = ObjectAnimator.ofFloat(scanLine, View.ALPHA, 0f, 1.0f);
                              alpha.setRepeatCount(Animation.INFINITE);
                              alpha.setDuration(3000);
                              alpha.setInterpolator(new LinearInterpolator());
                              AnimatorSet animatorSet = new AnimatorSet();
                              // with() starts the sweep and the fade from 0 to 1 together, so both
                              // stay on the same 3 s cycle.
                              animatorSet.play(translateY).with(alpha);
                              animatorSet.start();

                              scanLine.removeCallbacks(this);
                          }
                      }

        );
    }


    private void setClickListeners() {

        // All three views share one listener, which dispatches on the view id.
        scannerView.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);

        albumButton.setOnClickListener(clickListener);

    }

    private void initScanner() {
        // The picker callback toasts whatever message it receives, success or not, but stores it
        // as the result and finishes only when ok is true.
        albumDecoder = new ImagePicker(this, new ImagePicker.PickCallback() {
            @Override
            public void onPickResult(boolean ok, File file, String msg) {
                showToast("code :" + msg);
                if (ok) {
                    resultExtras.putString(QR_CODE_KEY, msg);
                    resultIntent.putExtras(resultExtras);
                    finish();
                }
            }

            @Override
            public void onPickStart() {
            }

        });

        // Check if the autofocus feature is available
        hasAutoFocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // The scanner uses the back camera, every supported format and safe autofocus. Single mode
        // stops after one decode until startPreview is called again, which a tap on the preview
        // does.
        codeScanner = new CodeScanner(this, scannerView);

        codeScanner.setCamera(CodeScanner.CAMERA_BACK);

        codeScanner.setFormats(CodeScanner.ALL_FORMATS);

        //自动对焦方式
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);

        //设定扫描模式
        codeScanner.setScanMode(ScanMode.SINGLE);

        codeScanner.setAutoFocusEnabled(true);

        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // Posting moves result handling onto the handler's thread, whichever thread
                // delivers the decode.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The text is passed through ImagePicker.convertUtf8ToLatin1 before it is
                        // stored and shown.
                        String codeVal = ImagePicker.convertUtf8ToLatin1(result.getText());
                        //将信息保存到返回的Intent
                        resultExtras.putString(QR_CODE_KEY, codeVal);
                        // putExtras copies the bundle's entries into resultIntent, so it has to
                        // come after putString for the code to be returned by finish.
                        resultIntent.putExtras(resultExtras);
                        showToast(RESULT_PREFIX + codeVal);
                        finish();
                        handler.removeCallbacks(this);
                    }
                });
            }
        });

        //进行捕获异常处理
        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull Exception e) {
                if (permissionGranted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.removeCallbacks(this);
                        }
                    });
                }
            }
        });

    }

    private ThrottledClickListener clickListener = new ThrottledClickListener(this) {
        @Override
        protected void onThrottledClick(View v) {
             // Back frees the camera before finish, which then returns RESULT_OK with whatever
             // resultIntent holds at that moment.
             int id = v.getId();
            if (id == R.id.back) {
                codeScanner.releaseResources();
                finish();
            } else if (v.getId() == R.id.scannerView) {
                // Tapping the preview restarts it, which resumes scanning after a single-mode
                // decode has stopped it.
                CodeScanAutoActivity.this.startPreview();

            } else if (id == R.id.get_album) {
                CodeScanAutoActivity.this.openAlbum();
            }
        }
    };


    /**
     * Inflates a fresh toast_warning layout for every message and shows it for the long duration,
     * 40 dp above the bottom edge.
     */
    protected void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_warning, null);

        TextView text = layout.findViewById(R.id.text);
        // Concatenating with "" turns a null message into the text "null" instead of failing.
        text.setText("" + message);

        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(40));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }

    /**
     * Rounds to the nearest pixel: 40 dp at density 2.75 gives 110 + 0.5 = 110.5, which truncates
     * to 110; 1 dp at density 1.5 gives 1.5 + 0.5 = 2.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();
         // Restarts the preview that onPause released, once permission is held. Until then the
         // permission request started by startScanning handles the initial start.
         if (permissionGranted) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        // Releases the camera before the pause completes, so it is not held while the activity is
        // in the background; onResume restarts the preview.
        codeScanner.releaseResources();
        super.onPause();
    }

    /**
     * Returns true only when a package manager is available and it reports the camera-flash
     * feature.
     */
    private boolean hasFlash() {
        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            // if device support camera flash?
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the camera when permission is held; otherwise it asks again, and after a denial it
     * does nothing.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview orientType " + orientType);
        Log.d(TAG, "startPreview mPermissionGranted " + permissionGranted);
        if (permissionGranted) {
            codeScanner.startPreview();
        } else {
            requestPermissions();
        }
    }

    /**
     * Unlike startPreview, the granted branch applies the orientation extra, and it starts the
     * preview only when that extra is present.
     */
    public void startScanning() {
        if (permissionGranted) {
            setOrientationFromIntent();
        } else {
            requestPermissions();
        }
    }

    /**
     * The album shares the camera's flag because camera and storage permissions are requested
     * together in one call.
     */
    public void openAlbum() {
        if (permissionGranted) {
            albumDecoder.openImagePicker();
        } else {
            requestPermissions();
        }
    }

    @SuppressLint("CheckResult")
    private void requestPermissions() {

        // Asks for camera and external-storage read access in one check; granting applies the
        // orientation through setOrientationFromIntent.
        if (!permissionDenied) {
            TedPermission.with(CodeScanAutoActivity.this).setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    permissionGranted = true;
                    setOrientationFromIntent();
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    permissionGranted = false;
                    // The toast appears only on the first denial; the flag set just below
                    // suppresses it afterwards.
                    if (!permissionDenied) {
                        showToast(PERMISSION_FAILED_MESSAGE + deniedPermissions.toString());
                    }
                    // 请求被拒绝后不再重复请求权限
                    permissionDenied = true;
                }
            }).setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).check();

        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are ignored until permission is held; otherwise they go to ImagePicker,
        // which reports through the PickCallback set in initScanner.
        if (permissionGranted) {
            albumDecoder.handlePickResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // Every exit, including the back button and back key, passes through here and sets
        // RESULT_OK with resultIntent. Callers must therefore test for QR_CODE_KEY rather than
        // rely on the result code.
        finishWithResult();
    }

    public void setResultOk() {
        setResult(RESULT_OK, resultIntent);
    }

    private void finishWithResult() {
        setResultOk();
        super.finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns resultIntent as RESULT_OK and finishes, and the event is then still
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
