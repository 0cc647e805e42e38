/*
 * Camera widget that stacks the preview SurfaceView, an ImageView for the taken shot, a tip text
 * and the capture bar, and drives the shared CameraController. The camera is opened only when the
 * view is resumed, the surface exists and no shot is waiting: picture holds a photo, and videoUrl
 * with firstFrame holds a video. Showing a shot closes the camera. Retake (resetState) deletes a
 * video file, clears the shot and reopens the camera; confirm (confirmState) hands the shot to the
 * JCameraListener. The host must forward onResume and onPause.
 */
package cameralibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cameralibrary.a.ClickListener;
import cameralibrary.a.ErrorListener;
import cameralibrary.a.JCameraListener;
import cameralibrary.callback.CameraCallback;

/**
 * Camera widget: the back camera's preview with a shutter bar. A tap takes a photo, holding the
 * button records a video (as the features allow); the shot is shown with retake and confirm, and
 * confirm hands it to the listener.
 */
public class JCameraView extends FrameLayout implements CameraCallback, SurfaceHolder.Callback {
    /**
     * Values accepted by CaptureButton's feature checks; the TYPE values choose the branch in
     * confirmState and resetState.
     */
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_VIDEO = 2;

    /** Camera permission answer, checked on each resume. */
    public interface OnCameraPermissionCallback {
        void onPermissionResult(boolean isAuthorized);
    }

    public final CaptureLayout mCaptureLayout;
    /**
     * True from playVideo until the video is confirmed or reset.
     */
    public boolean isPlayingVideo;

    private final SurfaceView previewView;
    private final ImageView shotView;
    private final TextView tipView;
    private final CameraController camera;
    private JCameraListener cameraListener;
    private ClickListener leftClickListener;
    private OnCameraPermissionCallback permissionCallback;
    private ErrorListener errorListener;
    private String saveVideoPath;
    /**
     * surfaceReady and resumed together decide when openCamera may run; either callback that
     * completes the pair opens the camera.
     */
    private boolean surfaceReady;
    private boolean resumed;
    /**
     * Non-null while a photo waits for confirmation; retake and confirm treat a null picture as
     * the video case.
     */
    private Bitmap picture;
    private Bitmap firstFrame;
    private String videoUrl;
    /**
     * Recording length in milliseconds, passed on to recordSuccess.
     */
    private int videoDuration;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        camera = CameraController.getInstance(context);
        previewView = new SurfaceView(context);
        previewView.getHolder().addCallback(this);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        previewView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift asks the camera to refocus, and the result of that request is
                // returned to the touch system.
                return event.getAction() == MotionEvent.ACTION_UP && handlerFoucs(event.getX(), event.getY());
            }
        });
        // Added after the preview, so when visible it covers the stopped preview with the shot.
        shotView = new ImageView(context);
        shotView.setBackgroundColor(Color.BLACK);
        shotView.setVisibility(View.GONE);
        addView(shotView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        LayoutParams tipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 140 dp keeps the tip above the 120 dp capture bar.
        tipParams.bottomMargin = (int) (140 * getResources().getDisplayMetrics().density);
        addView(tipView, tipParams);
        // Photos and videos are both allowed until setFeatures changes it.
        mCaptureLayout = new CaptureLayout(context, BUTTON_STATE_BOTH, new CaptureButton.Listener() {
            @Override
            public void takePicture() {
                camera.takePicture(new CameraController.PhotoCallback() {
                    @Override
                    public void onPhoto(Bitmap bitmap) {
                        // A failed decode leaves the preview screen as it is instead of showing an
                        // empty shot.
                        if (bitmap != null) {
                            showPicture(bitmap, true);
                        }
                    }
                });
            }

            @Override
            public void recordStart() {
                startRecording();
            }

            @Override
            public void recordEnd() {
                stopVideo();
            }
        });
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (120 * getResources().getDisplayMetrics().density), Gravity.BOTTOM);
        addView(mCaptureLayout, barParams);
        mCaptureLayout.back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
        mCaptureLayout.retake.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no picture is held, the screen is taken to be showing a video.
                resetState(picture != null ? TYPE_PICTURE : TYPE_VIDEO);
            }
        });
        mCaptureLayout.confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmState(picture != null ? TYPE_PICTURE : TYPE_VIDEO);
            }
        });
    }

    public void setFeatures(int features) {
        // Written straight into the button, so it takes effect on the next press.
        mCaptureLayout.captureButton.features = features;
    }

    @Override
    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setJCameraLisenter(JCameraListener listener) {
        cameraListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        leftClickListener = listener;
    }

    public void setOnCameraPermissionCallBack(OnCameraPermissionCallback callback) {
        permissionCallback = callback;
    }

    public void setErrorLisenter(ErrorListener listener) {
        errorListener = listener;
    }

    public void onResume() {
        resumed = true;
        // Checked on every resume, so a permission granted in the settings is picked up on return.
        boolean authorized = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (permissionCallback != null) {
            permissionCallback.onPermissionResult(authorized);
        }
        // A waiting shot keeps the camera closed; without a surface, surfaceCreated opens the
        // camera later.
        if (authorized && surfaceReady && picture == null && videoUrl == null) {
            openCamera();
        }
    }

    public void onPause() {
        resumed = false;
        // close also discards a recording still in progress.
        camera.close();
    }

    /**
     * Unlike onResume, this opens the camera whenever the surface exists, without checking for a
     * waiting shot.
     */
    public void reOpenCamera() {
        camera.close();
        if (surfaceReady) {
            openCamera();
        }
    }

    /**
     * Any failure, such as an IOException for a missing camera or a RuntimeException when the
     * camera is busy, is reported as onOpenCameraError; on success, startPreviewCallback puts the
     * UI back into capture mode.
     */
    private void openCamera() {
        try {
            camera.open(previewView.getHolder());
            startPreviewCallback();
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onOpenCameraError();
            }
        }
    }

    private void startRecording() {
        // Without microphone permission, no recorder is created and the error listener is told
        // instead.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (errorListener != null) {
                errorListener.onAudioPermissionError();
            }
            return;
        }
        try {
            // Videos go to the app's cache directory unless setSaveVideoPath gave another folder.
            camera.startRecording(previewView.getHolder(), saveVideoPath != null ? saveVideoPath
                    : getContext().getCacheDir().getAbsolutePath());
            tipView.setText("");
        } catch (Exception e) {
            // If recording had already begun, stopRecording(true) deletes the partial file.
            camera.stopRecording(true);
            if (errorListener != null) {
                errorListener.onRecordPermissionError();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Same condition as in onResume, seen from the surface side.
        if (resumed && picture == null && videoUrl == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview display is gone, so the camera is closed; a recording in progress is
        // discarded.
        camera.close();
    }

    @Override
    public void confirmState(int type) {
        // Without a listener, confirm does nothing and the shot stays on screen.
        if (cameraListener == null) {
            return;
        }
        if (type == TYPE_PICTURE && picture != null) {
            cameraListener.captureSuccess(picture);
        } else if (type == TYPE_VIDEO && videoUrl != null) {
            // Width divided by height of the cover frame: 1080x1920 gives 0.5625. The ratio is 0
            // when there is no frame or its height is 0.
            float ratio = firstFrame != null && firstFrame.getHeight() > 0
                    ? (float) firstFrame.getWidth() / firstFrame.getHeight() : 0f;
            isPlayingVideo = false;
            cameraListener.recordSuccess(videoUrl, firstFrame, videoDuration, ratio);
        }
    }

    @Override
    public void resetState(int type) {
        if (type == TYPE_VIDEO && videoUrl != null) {
            // Only a video has a file to delete; a photo exists only in memory.
            new java.io.File(videoUrl).delete();
        }
        picture = null;
        firstFrame = null;
        videoUrl = null;
        isPlayingVideo = false;
        shotView.setVisibility(View.GONE);
        mCaptureLayout.showCapture();
        // The camera comes back only if the view could show it; otherwise onResume or
        // surfaceCreated reopens it.
        if (resumed && surfaceReady) {
            openCamera();
        }
    }

    @Override
    public void stopVideo() {
        // Read before stopRecording, while recordStart still belongs to this clip.
        videoDuration = camera.recordedMillis();
        String url = camera.stopRecording(false);
        // Null means the clip was discarded, for example because the hold was too short, so the
        // widget returns to capture mode.
        if (url == null) {
            resetState(TYPE_VIDEO);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(url);
            // The frame at no given time serves as the cover; if it cannot be read, frame stays
            // null and the video is still offered.
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException ignored) {
            // no frame: the cover stays empty
        } finally {
            try {
                // Released inside its own try, so a failure here does not prevent the video from
                // being shown.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        playVideo(frame, url);
    }

    @Override
    public void startPreviewCallback() {
        // Called after each successful open, so a reopened camera always shows the capture bar.
        shotView.setVisibility(View.GONE);
        mCaptureLayout.showCapture();
    }

    @Override
    public boolean handlerFoucs(float x, float y) {
        // Returns false while the camera is closed or recording.
        return camera.focus();
    }

    @Override
    public void playVideo(Bitmap firstFrame, String url) {
        this.firstFrame = firstFrame;
        this.videoUrl = url;
        isPlayingVideo = true;
        // Closing the camera here means it stays closed until resetState or a resume reopens it.
        camera.close();
        // The frame is shown as a still image only; a null frame leaves the view black.
        shotView.setImageBitmap(firstFrame);
        shotView.setVisibility(View.VISIBLE);
        mCaptureLayout.showConfirm();
    }

    @Override
    public void showPicture(Bitmap bitmap, boolean isVertical) {
        picture = bitmap;
        camera.close();
        // A vertical photo is stretched to fill the view; otherwise it is scaled to fit, with bars
        // at the sides.
        shotView.setScaleType(isVertical ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        shotView.setImageBitmap(bitmap);
        shotView.setVisibility(View.VISIBLE);
        mCaptureLayout.showConfirm();
    }
}
