/*
 * Runs one shared back camera for the widget: preview, focus, JPEG photos and MP4 video recording.
 * JCameraView calls open once its surface exists and the activity is resumed, then takePicture,
 * focus or startRecording/stopRecording as the shutter is used, and close on pause or when the
 * surface goes away. The camera field is null whenever the camera is closed, and every entry point
 * checks it first. The recording flag guards the recorder. startRecording unlocks the camera for
 * MediaRecorder, and stopRecording locks it back, so the two must come in pairs; close performs
 * that stop itself.
 */
package cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

/**
 * The camera behind the widget (one per process): opens the back camera, shows its preview, takes
 * photos and records videos.
 */
public class CameraController {
    /**
     * Created lazily by the synchronized getInstance, so all widgets in the process share one
     * camera and one recorder.
     */
    private static CameraController instance;
    private Camera camera;
    /**
     * Non-null only between a successful startRecording and the next stopRecording.
     */
    private MediaRecorder recorder;
    /**
     * Path of the latest video file; stopRecording returns it, or deletes it when the clip is
     * discarded.
     */
    private String videoPath;
    /**
     * Wall-clock start of the current recording in milliseconds, read by recordedMillis.
     */
    private long recordStart;
    private boolean recording;

    public static synchronized CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /** True while a video is being recorded. */
    public boolean isRecording() {
        return recording;
    }

    /**
     * An already open camera is reused, so calling open again only rebinds the preview to the
     * given holder and restarts it.
     */
    void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            // Camera.open() gives null on a device without a back-facing camera; the IOException
            // lets JCameraView report an open error.
            if (camera == null) {
                throw new IOException("no back camera");
            }
        }
        // Rotates the preview 90 degrees for a portrait screen; photos and videos are rotated the
        // same way below.
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    void close() {
        // The recording is stopped and its file deleted before the camera is released, because the
        // recorder is still using the camera.
        stopRecording(true);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Back to null so the next open gets a fresh camera and the other methods return
            // early.
            camera = null;
        }
    }

    /** Asks the camera to focus again; false when no camera is open or it cannot focus. */
    boolean focus() {
        // Focus is refused while recording, because the recorder then holds the unlocked camera.
        if (camera == null || recording) {
            return false;
        }
        try {
            // autoFocus throws a RuntimeException when the camera cannot focus; this is reported
            // as false.
            camera.autoFocus(null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    interface PhotoCallback {
        void onPhoto(Bitmap bitmap);
    }

    void takePicture(final PhotoCallback callback) {
        if (camera == null) {
            return;
        }
        // Only the JPEG callback (the third argument) is set, so the callback receives compressed
        // bytes.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // A null or undecodable picture is still passed on as null, and the caller decides
                // what to do with it.
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // Rotated to match the portrait preview, so a 4000x3000 landscape JPEG becomes
                    // a 3000x4000 bitmap; true turns on filtering during the rotation.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                callback.onPhoto(bitmap);
            }
        });
    }

    void startRecording(SurfaceHolder holder, String dir) throws IOException {
        // Does nothing without an open camera or while already recording, so a second hold cannot
        // start a second recorder.
        if (camera == null || recording) {
            return;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The millisecond timestamp in the name keeps each recording in its own file.
        videoPath = new File(folder, "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        // MediaRecorder can only take the camera once the camera is unlocked; stopRecording locks
        // it again.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs this order: sources, then output format, then encoders and output,
        // then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOrientationHint(90);
        recorder.setOutputFile(videoPath);
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.prepare();
        recorder.start();
        // The start time and the flag are set only after start succeeds, so if prepare or start
        // throws, recording stays false.
        recordStart = System.currentTimeMillis();
        recording = true;
    }

    /** Stops recording; returns the video path, or null when discarded or nothing was recorded. */
    String stopRecording(boolean discard) {
        if (!recording) {
            return null;
        }
        // The flag is cleared first, so a repeated call (from close, for example) returns null at
        // once.
        recording = false;
        try {
            // MediaRecorder.stop throws when no valid data was recorded, such as after a very
            // short hold; that clip is then discarded.
            recorder.stop();
        } catch (RuntimeException e) {
            discard = true;
        }
        recorder.release();
        recorder = null;
        if (camera != null) {
            // Gives the camera back to this process for preview and photos once the recorder has
            // released it.
            camera.lock();
        }
        if (discard) {
            // On a discard or a failed stop, the file is deleted and no path is returned.
            new File(videoPath).delete();
            return null;
        }
        return videoPath;
    }

    int recordedMillis() {
        // Elapsed time since the recording started; a 3.2-second clip gives 3200. The value only
        // means something after startRecording.
        return (int) (System.currentTimeMillis() - recordStart);
    }
}
