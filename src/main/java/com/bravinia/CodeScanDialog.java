/*
 * Runs the same scanner layout inside a full-screen Dialog owned by a host Activity and reports
 * through ScanCallback instead of an activity result. The constructor inflates the layout,
 * configures the CodeScanner and image picker, wires the buttons and builds the dialog. show()
 * then either starts the preview and displays the dialog, or first asks for camera access and
 * displays it from the grant callback. A decode stores lastResult, calls onCodeScanned and
 * dismisses, and each dismissal frees the camera and calls onDismissed. The host must forward
 * onActivityResult and onRequestPermissionsResult here, and camera and storage access are tracked
 * by separate flags.
 */
package com.bravinia;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.bravinia.image.ImagePicker;
import com.bravinia.image.PhotoHelper;
import com.bravinia.image.ThrottledClickListener;
import com.google.zxing.Result;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.dialog.PermissionUtils;
import com.qrcodeandbarcodescaner.R;

import java.io.File;
import java.util.List;

/**
 * 以对话框形式扫描二维码/条形码
 */
public class CodeScanDialog {
    public static final String TAG = "a";

    private CodeScannerView scannerView;
    private CodeScanner codeScanner;
    private boolean hasAutoFocus = false;

    /**
     * Set in checkPermissions and cleared by a gallery result; show, startPreview and
     * resumeScanning check it before touching the camera.
     */
    private boolean permissionGranted = false;
    /**
     * Storage access for the album; set when storage is requested and cleared when the gallery
     * result arrives.
     */
    private boolean albumGranted = false;

    /**
     * Built on the constructing thread, so decode results posted to it run there alongside the
     * dialog calls.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;

    private TextView backButton;
    private TextView albumButton;

    private ImageView scanLine;


    private Activity activity;
    private ScanCallback callback;
    private Dialog dialog;
    private View contentView;
    /**
     * Last decoded text; it starts empty and is passed to both onCodeScanned and onDismissed.
     */
    private String lastResult = "";
    /**
     * Reused on every setupDialog call, so it is copied again from the window's current attributes
     * before the overrides are applied.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private ImagePicker albumDecoder;
    private PhotoHelper helper;

    /**
     * The activity must be usable at once, since initView inflates the layout and builds the
     * scanner and dialog from it right here.
     */
    public CodeScanDialog(Activity activity,@NonNull ScanCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initView();
    }

    /**
     * Order matters: the views must exist before the scanner is built on scannerView and before
     * the listeners attach, and setupDialog installs contentView as the dialog's content.
     */
    private void initView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.qrcode_scan_auto, null);
        bindViews();
        initCodeScanner();
        setListeners();
        setupDialog();
        helper = new PhotoHelper(activity);
    }



    private void setupDialog() {
        if (dialog == null) {
            // The Dialog is created once; later calls from show() only reapply the background,
            // listener, window attributes and content.
            dialog = new Dialog(activity, R.style.DialogAnimation);
        }
        // The background is transparent, and outside touches are ignored while the back key can
        // still cancel the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // Every dismissal frees the camera and reports lastResult. It is empty until a code is
        // scanned and is never reset, so later dismissals repeat the previous code.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                codeScanner.releaseResources();
                if (callback != null) {
                    callback.onDismissed(CodeScanDialog.this.dialog, lastResult);
                }
            }
        });

        // Starts from the window's current attributes, then forces full-screen size, centring and
        // full brightness (1.0 is the maximum), with the soft keyboard kept hidden.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.screenBrightness = 1.0f;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setContentView(contentView);
    }

    private void bindViews() {
        scannerView = contentView.findViewById(R.id.scannerView);
        backButton = contentView.findViewById(R.id.back);
        albumButton = contentView.findViewById(R.id.get_album);
        scanLine = contentView.findViewById(R.id.scanner);

        // Uses the same 3 s sweep-and-fade loop: a 300 px line scrolls from 300 to 0 while alpha
        // goes from 0 to 1, repeated forever. Posting waits for attachment so getHeight is not the
        // 0 it returns straight after inflation.
        scanLine.post(new Runnable() {
                          @Override
                          public void run() {
                              scanLine.measure(0, 0);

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
                              animatorSet.play(translateY).with(alpha);
                              animatorSet.start();

                              scanLine.removeCallbacks(this);
                          }
                      }

        );
    }


    private void setListeners() {
        scannerView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        albumButton.setOnClickListener(clickListener);
    }

    private void initCodeScanner() {
        // Forwards msg whatever ok is, so onAlbumResult also receives failure messages; by then
        // the album button has already dismissed the dialog.
        albumDecoder = new ImagePicker(activity, new ImagePicker.PickCallback() {
            @Override
            public void onPickResult(boolean ok, File file, String msg) {
                if (callback != null) {
                    callback.onAlbumResult(dialog, msg);
                }
            }

            @Override
            public void onPickStart() {
            }

        });

        // Check if the autofocus feature is available
        hasAutoFocus = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // Back camera, every format, safe autofocus and single mode, which stops after one decode
        // until startPreview runs again.
        codeScanner = new CodeScanner(activity, scannerView);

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
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // lastResult is set before onCodeScanned and dismiss, so the onDismissed
                        // call that dismiss triggers carries the same code.
                        lastResult = result.getText();
                        if (callback != null) {
                            callback.onCodeScanned(dialog, lastResult);
                        }
                        dismiss();
                        handler.removeCallbacks(this);
                    }
                });
            }
        });

        //进行捕获异常处理
        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull Exception e) {
                // 扫描出错时不做处理
            }
        });

    }

    private ThrottledClickListener clickListener = new ThrottledClickListener(activity) {
        @Override
        protected void onThrottledClick(View v) {
            // Back releases the camera and dismisses, and the dismiss listener releases it once
            // more. The album button opens the picker, or asks for storage access, and closes the
            // dialog at once, so onDismissed fires before any album result arrives.
            int id = v.getId();
            if (id ==  R.id.back) {
                codeScanner.releaseResources();
                dismiss();
            } else if (id ==R.id.scannerView) {
                startPreview();

            } else if (id == R.id.get_album) {
                openAlbum();
                dismiss();
            }
        }
    };



    public int dpToPx(float dp) {
        // Rounds to the nearest pixel, for example 40 dp at density 3.0 gives 120.5, which
        // truncates to 120.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Frees the camera without closing the dialog; resumeScanning restarts it only while
     * permission is held and the dialog is showing.
     */
    public void stopScanning() {
        codeScanner.releaseResources();
    }

    public void resumeScanning() {
        if (permissionGranted && isShowing()) {
            codeScanner.startPreview();
        }
    }

    private boolean hasFlash() {
        // Returns true only when a package manager is available and it reports the camera-flash
        // feature.
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        if (pm != null) {
            // if device support camera flash?
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                return true;
            }
        }
        return false;
    }

    public void startPreview() {
        Log.d(TAG, "startPreview mPermissionGranted " + permissionGranted);
        if (permissionGranted) {
            codeScanner.startPreview();
        } else {
            // The request carries CAMERA alone, and checkPermissions recognises it as the camera
            // request from the array length of 1.
            checkPermissions(Manifest.permission.CAMERA);
        }
    }

    public void openAlbum() {
        if (albumGranted) {
            albumDecoder.openImagePicker();
        } else {
            // Requests PermissionUtils.storagePermissions, which checkPermissions identifies by
            // matching that array's length.
            checkPermissions( PermissionUtils.storagePermissions);
        }
    }

    /**
     * The host activity must forward its result here. One denied entry stops the scan, and the
     * settings dialog is shown. Empty arrays count as all granted, so nothing happens.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Example: permissions {CAMERA, READ_EXTERNAL_STORAGE} with results {GRANTED, DENIED}. At
        // i = 0 the entry passes; at i = 1 the flag is cleared and the loop breaks, and the dialog
        // receives the full permissions array, not only the denied entry. grantResults must be at
        // least as long as permissions.
        boolean grantAllOfPermissions = true;
        for (int i = 0, n = permissions.length; i < n; i++) {
            Log.d(TAG, "onRequestPermissionsResult each permissions " + permissions[i]);
            Log.d(TAG, "onRequestPermissionsResult each grantResults " + grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // User rejected the permission.
                grantAllOfPermissions = false;
                Log.d(TAG, "onRequestPermissionsResult permissions " + permissions[i]);
                Log.d(TAG, "onRequestPermissionsResult grantResults " + grantResults[i]);
                break;
            }
        }

        if (!grantAllOfPermissions) {
            PermissionUtils.showPermissionDeniedDialog(activity, permissions);
        }
    }

    @SuppressLint("CheckResult")
    private void checkPermissions(String... permissions) {

        Log.d(TAG, "checkPermissions TedPermission.canRequestPermission(act, permissions)...." + TedPermission.canRequestPermission(activity, permissions));
        boolean canRequest = TedPermission.canRequestPermission(activity, permissions);
        Log.d(TAG, "checkPermissions canRequest...." + canRequest);
        if (canRequest) {

            // Requests are told apart by array length: storagePermissions.length entries mean
            // storage and one entry means the camera. Both flags are set true before the outcome
            // is known and set back to false in onPermissionDenied.
            if (permissions.length == PermissionUtils.storagePermissions.length) {
                albumGranted = true;
            }

            if (permissions.length == 1) {
                permissionGranted = true;
            }

            TedPermission.with(activity).setPermissionListener(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.d(TAG, "onPermissionGranted  ");
                    // A storage grant opens the picker right away, completing the openAlbum call
                    // that started the request.
                    if (permissions.length == PermissionUtils.storagePermissions.length) {
                        albumGranted = true;
                        albumDecoder.openImagePicker();
                    }

                    // A camera grant completes a show() that was waiting on permission: if canShow
                    // allows it, the preview starts and the dialog appears; otherwise only the
                    // preview is started.
                    if (permissions.length == 1 && permissions[0].equals(Manifest.permission.CAMERA)) {
                        permissionGranted = true;
                        if (canShow(dialog)) {
                            startPreview();
                            dialog.show();
                        } else {
                            startPreview();
                        }
                    }
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Log.d(TAG, "onPermissionDenied  ");
                    if (permissions.length == PermissionUtils.storagePermissions.length) {
                        albumGranted = false;
                    }

                    if (permissions.length == 1) {
                        permissionGranted = false;
                    }

                    // Denied permissions are passed straight on to PermissionUtils, which offers the
                    // settings screen.
                    PermissionUtils.showPermissionDeniedDialog(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]));
                }
            }).setPermissions(permissions).check();
        } else {
            // When TedPermission reports that it cannot ask, the whole set goes to PermissionUtils'
            // settings dialog instead, and the flags stay unchanged.
            PermissionUtils.showPermissionDeniedDialog(activity, permissions);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult albumGranted " + albumGranted);
        // The picker sees the result only while storage access is flagged; the flag is cleared
        // just below, so this hand-off has to come first.
        if (albumGranted) {
            albumDecoder.handlePickResult(requestCode, resultCode, data);
        }
        Log.d(TAG, "onActivityResult requestCode " + requestCode);
        // The gallery's result clears both flags and closes the dialog, so the next show() goes
        // through the permission check again.
        if (requestCode == PhotoHelper.REQUEST_GALLERY) {
            permissionGranted = false;
            albumGranted = false;
            dismiss();
        }
    }

    /**
     * Does nothing when canShow is false, for example when the dialog is already showing or the
     * activity is finishing. It returns the Dialog either way, even when permission is still
     * pending and it is not yet visible.
     */
    public Dialog show() {
        if (canShow(dialog)) {
            setupDialog();
            if (permissionGranted) {
                startPreview();
                dialog.show();
            } else {
                checkPermissions(Manifest.permission.CAMERA);
            }
        }
        return dialog;
    }

    /**
     * Also used by the camera grant callback to decide whether to display the dialog once access
     * arrives.
     */
    public boolean canShow(Dialog dialog) {
        return activity != null && !activity.isFinishing() && dialog != null && !dialog.isShowing();
    }

    public boolean isShowing() {
        // dialog is not null here, because the constructor builds it through setupDialog.
        return dialog.isShowing();
    }

    public Dialog dismiss() {
        if (dialog != null) {
            // Dismissing runs the listener set in setupDialog, so the camera is released and
            // onDismissed fires with lastResult.
            dialog.dismiss();
        }
        return dialog;
    }

    /**
     * Host-side events: a scan reports onCodeScanned, then onDismissed, with the same code, and a
     * picked image reports onAlbumResult with the picker's message whether or not it succeeded.
     */
    public interface ScanCallback {

        void onCodeScanned(Dialog dialog, String result);

        void onAlbumResult(Dialog dialog, String result);

        void onDismissed(Dialog dialog, String result);
    }
}
