/*
 * Shows a full-screen, capture-only camera and returns the result to the activity that started it.
 * onCreate builds the view once through initView, which wires the JCameraView listeners,
 * subscribes to AppLifecycleListener foreground notifications and starts the permission check. A
 * photo's saved path goes back under keyPicture and a recording's details under keyVideoInfo, both
 * with RESULT_OK in the launching intent. A failure or a refused permission either finishes the
 * activity or shows an error dialog that can request permissions again. cameraOpenFailed links the
 * camera error callback to the later permission paths that reopen the camera.
 */
package com.callenia.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import cameralibrary.JCameraView;
import cameralibrary.a.ClickListener;
import cameralibrary.a.ErrorListener;
import cameralibrary.a.JCameraListener;
import cameralibrary.CameraController;
import cameralibrary.c.BitmapSaver;

import chat.ccsdk.com.chat.bean.VideoInfoBean;
import chat.ccsdk.com.chat.config.SessionManager;
import chat.ccsdk.com.chat.utils.AppLifecycleListener;
import chat.ccsdk.com.chat.utils.ImageUtils;
import chat.ccsdk.com.chat.utils.Logger;
import chat.ccsdk.com.chat.utils.permission.PermissionRequester;
import chat.ccsdk.com.chat.view.dialog.TwoButtonDialog;

import com.app.release.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class Camera2Activity extends AppCompatActivity implements Observer {
    /**
     * Assigned in initView, which runs from onCreate, so the lifecycle methods can use it from
     * onResume on.
     */
    private JCameraView jCameraView;
    /**
     * Only one dialog is kept; showErrorDialog dismisses the previous one before replacing it.
     */
    public TwoButtonDialog errorDialog;

    /**
     * Request code for the storage-and-camera request; onRequestPermissionsResult acts only on
     * this code.
     */
    private final int permissionRequestCode=100;
    private final int codeTwo=101;
    private final int codeThree=102;
    private final int codeFour=103;
    /**
     * True when both permissions were held at the check or granted in the result. False while a
     * request is outstanding.
     */
    private boolean permissionsGranted = false;
    private boolean unusedFlag = false,unusedFlagP=false,unusedFlagQ=false;

    /**
     * Set by the camera error callback and read once permissions are settled, so the camera can be
     * reopened after a failed open.
     */
    private boolean cameraOpenFailed=false;
    /**
     * Keeps initView to a single run, so a repeat call, as from delayedInit, neither rebuilds the
     * layout nor registers a second observer.
     */
    private boolean viewInitialized;  // 视图是否已初始化
    /**
     * Starts true and is updated by update from AppLifecycleListener notifications.
     */
    public boolean isForeground = true;

    /**
     * Extra keys of the result intent. Only keyPicture and keyVideoInfo are written in this class.
     */
    public static final String keyPicture = "key_picture";
    public static final String keyVideo = "key_video";
    public static final String keyVideoCover = "key_video_cover";
    public static final String keyVideoRotation = "key_video_rotation";
    public static final String keyVideoDuration = "key_video_duration";
    public static final String keyVideoInfo = "key_video_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //延迟初始化控件
    private void delayedInit() {
        // Scheduled at a 400 ms rate, but the task cancels the timer after its first run. One
        // message therefore arrives 400 ms later on the thread that created the Handler, where the
        // view is initialized if needed and the camera view resumed.
        Timer timer=new Timer();
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                initView();
                jCameraView.onResume();
            }
        };
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                timer.cancel();
            }
        },400,400);
    }

    private void initView() {
        if (!viewInitialized) {
            viewInitialized = true;

            // The layout must be set before findViewById below can find the camera view.
            setContentView(R.layout.activity_camera2_sdk);
            //前后台切换监听
            AppLifecycleListener.getInstance().addObserver(this);
            // The launching intent is captured once and reused as the result, so extras the caller
            // sent are returned along with the new ones.
            final Intent intent = getIntent();
            jCameraView = findViewById(R.id.jcameraView);
            //设置功能
            jCameraView.setFeatures(JCameraView.BUTTON_STATE_ONLY_CAPTURE);
            //设置拍照提示
            jCameraView.setTip("轻触拍照");
            //设置存储路径
            jCameraView.setSaveVideoPath(SessionManager.getInstance().imageDir + File.separator + "Camera");
            //JCameraView监听
            jCameraView.setJCameraLisenter(new JCameraListener() {
                @Override
                public void captureSuccess(Bitmap bitmap) {
                    // The bitmap is stored through BitmapSaver, and its returned path is wrapped
                    // in a one-element list, the form keyPicture carries. The activity then
                    // finishes with RESULT_OK.
                    String imageUrl = BitmapSaver.save(Camera2Activity.this, bitmap, true, 90);
                    ArrayList<String> images = new ArrayList<>();
                    images.add(imageUrl);
                    intent.putStringArrayListExtra(keyPicture, images);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void recordSuccess(String url, final Bitmap firstFrame, int duration, float ratio) {
                    // The cover is read back from the recorded file by ImageUtils.getVideoFrame
                    // and saved. Duration and ratio go into a VideoInfoBean together with the
                    // video and cover paths.
                    String coverUrl = BitmapSaver.save(Camera2Activity.this, ImageUtils.getVideoFrame(url), false, 70);
                    VideoInfoBean videoInfo = new VideoInfoBean(duration, ratio);
                    videoInfo.setVideoUrl(url);
                    videoInfo.setVideoCoverUrl(coverUrl);
                    intent.putExtra(keyVideoInfo, videoInfo);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            //左边按钮监听
            jCameraView.setLeftClickListener(new ClickListener() {
                @Override
                public void onClick() {
                    // Leaves through onBackPressed without setResult, so the caller receives
                    // RESULT_CANCELED.
                    onBackPressed();
                }
            });
            //相机权限监听
            jCameraView.setOnCameraPermissionCallBack(new JCameraView.OnCameraPermissionCallback() {
                @Override
                public void onPermissionResult(boolean isAuthorized) {
                    // Only a refusal reacts. The dialog is posted to the UI thread, and isFinish
                    // false means cancelling it closes the activity.
                    if (!isAuthorized) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(getResources().getString(R.string.dialog_permissions_content), false);
                            }
                        });
                    }
                }
            });
            //错误监听
            jCameraView.setErrorLisenter(new ErrorListener() {
                @Override
                public void onError() {
                    // A general camera error ends the activity with no result set.
                    finish();
                }

                @Override
                public void onAudioPermissionError() {//录音权限
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passed true, so cancelling this microphone dialog keeps the activity
                            // open. The camera-permission dialogs pass false, so cancelling them
                            // closes it.
                            showErrorDialog(getResources().getString(R.string.dialog_permissions_mic_content), true);
                        }
                    });
                }

                @Override
                public void onRecordPermissionError() {//录像权限
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getResources().getString(R.string.dialog_permissions_content), false);
                        }
                    });
                }

                @Override
                public void onOpenCameraError() {
                    // Only recorded here. The reopen happens in requestCameraPermissions below API
                    // 23, or after permissions are granted.
                    cameraOpenFailed=true;
                    Log.d("CJT", "openCamera exception 回调");
                }
            });
            // Runs last, after every listener is in place.
            requestCameraPermissions();
        }
    }

    public void showErrorDialog(String errorContent, final boolean isFinish) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = new TwoButtonDialog(this, new TwoButtonDialog.OnButtonClickListener() {
            @Override
            public void onConfirm() {//确认
                // Confirm asks again through PermissionRequester. A denial finishes the activity,
                // and a grant changes nothing here.
                PermissionRequester.request(Camera2Activity.this, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onDenied() {//权限拒绝
                        finish();
                    }

                    @Override
                    public void onGranted() {

                    }
                });
            }

            @Override
            public void onCancel() {//取消
                // With isFinish false, as for camera permission, cancelling closes the activity.
                // With true, as for the microphone, the user stays on the camera screen.
                if (!isFinish){
                    finish();
                }
            }
        });
        errorDialog.show();
        errorDialog.setTexts(errorContent, R.string.dialog_mnemonic_wallet_cancel, R.string.dialog_permissions_confirm);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From KitKat on, the navigation and status bars are hidden in sticky immersive mode with
        // a stable full-screen layout. Older versions only hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        jCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
        // The CameraController singleton reports whether a recording is running; only then is it
        // stopped through the capture button.
        if (CameraController.getInstance(this).isRecording()){
            if (jCameraView != null) {
                //暂停后 释放录音
                jCameraView.mCaptureLayout.captureButton.stopRecording();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (jCameraView != null){
            jCameraView.isPlayingVideo=false;
        }
        // Removing the observer drops the Observable's reference to this activity, so no further
        // update calls reach it.
        AppLifecycleListener.getInstance().deleteObserver(this);
    }

    /**
     * On 23 and later, storage and camera must both be granted already. Otherwise both are
     * requested under permissionRequestCode and the answer arrives in onRequestPermissionsResult.
     * Below 23 no request is made, and the camera is reopened only if opening it failed.
     */
    private void requestCameraPermissions() {
        //判断系统版本 6.0以上需要动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//回调方法onRequestPermissionsResult
            // If either permission is missing, both are requested again, and permissionsGranted
            // stays false until the result arrives.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ){
                permissionsGranted = true;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, permissionRequestCode);
                permissionsGranted = false;
            }
        } else {//低于6.0 打开相机失败时重新打开
            if (cameraOpenFailed){
                Log.d("CJT","6.0以下 监听openCamera 失败reOpenCamera");
                jCameraView.reOpenCamera();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode://写sd+相机

                // An empty result, as when the request is interrupted, changes nothing, and the
                // activity stays open.
                if (grantResults.length >= 1) {
                    // Results follow the order of the request: index 0 is storage and index 1 is
                    // camera, and any refused entry finishes the activity. Example: {GRANTED,
                    // DENIED} passes index 0 and finishes at index 1.
                    int storageResult = grantResults[0];//写sd
                    boolean storageGranted = storageResult == PackageManager.PERMISSION_GRANTED;
                    if (!storageGranted) {
                        finish();
                        return;
                    }
                    if (grantResults.length > 1) {
                        int cameraResult = grantResults[1];//相机权限
                        boolean cameraGranted = cameraResult == PackageManager.PERMISSION_GRANTED;
                        if (!cameraGranted) {
                            finish();
                            return;
                        }
                    }
                    // A third result, if present, is checked the same way.
                    if (grantResults.length > 2) {
                        int thirdResult = grantResults[2];
                        boolean thirdGranted = thirdResult == PackageManager.PERMISSION_GRANTED;
                        if (!thirdGranted) {
                            finish();
                            return;
                        }
                    }
                    // With everything granted, the camera view resumes and is reopened if an
                    // earlier open failed.
                    permissionsGranted = true;
                    jCameraView.onResume();
                    if (cameraOpenFailed){
                        jCameraView.reOpenCamera();
                    }
                }
                break;

        }
    }

    /**
     * 观察者
     *
     * @param arg 是否在前台
     */
    @Override
    public void update(Observable o, Object arg) {
        // arg must be a Boolean; it is unboxed into isForeground.
        isForeground = (boolean) arg;
        Logger.info("Camera2Activity", "isForeground = " + isForeground);
    }
}
