// Stand-in for code-scanner's CodeScanner: shows the camera preview (android.hardware.Camera) in a
// CodeScannerView and decodes the preview frames with zxing, one frame at a time, off the main
// thread. Results and errors are reported from the decoding thread.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;
    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final CodeScannerView view;
    private final MultiFormatReader reader = new MultiFormatReader();
    private int cameraId = CAMERA_BACK;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled = true;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private volatile boolean decoding;
    private boolean surfaceReady;
    private boolean previewRequested;
    private volatile boolean singleDone;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
        view.getPreviewView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (previewRequested) {
                    startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                stopCamera();
            }
        });
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocusMode(AutoFocusMode mode) {
        this.autoFocusMode = mode;
    }

    public void setScanMode(ScanMode mode) {
        this.scanMode = mode;
    }

    public void setAutoFocusEnabled(boolean enabled) {
        this.autoFocusEnabled = enabled;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        this.errorCallback = callback;
    }

    public void startPreview() {
        previewRequested = true;
        singleDone = false;
        if (!surfaceReady || camera != null) {
            return;
        }
        try {
            camera = Camera.open(resolveCameraId());
            if (camera == null) {
                throw new IllegalStateException("no camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            if (autoFocusEnabled && autoFocusMode == AutoFocusMode.CONTINUOUS
                    && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(view.getPreviewView().getHolder());
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            reader.setHints(hints);
            decodeThread = new HandlerThread("cs-decoder");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    onFrame(data, cam);
                }
            });
            camera.startPreview();
            if (autoFocusEnabled && autoFocusMode == AutoFocusMode.SAFE) {
                // Focus is requested once here. The library's SAFE mode instead asks again at a
                // fixed interval.
                camera.autoFocus(null);
            }
        } catch (Exception e) {
            stopCamera();
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    private int resolveCameraId() {
        if (cameraId >= 0) {
            return cameraId;
        }
        int facing = cameraId == CAMERA_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private void onFrame(final byte[] data, Camera cam) {
        if (decoding || singleDone || scanMode == ScanMode.PREVIEW || decodeHandler == null || data == null) {
            return;
        }
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = decode(data, size.width, size.height);
                    if (result != null && decodeCallback != null) {
                        // In SINGLE mode only decoding stops here and the camera preview keeps
                        // running. The library stops the preview after the first code until
                        // startPreview is called again.
                        singleDone = scanMode == ScanMode.SINGLE;
                        decodeCallback.onDecoded(result);
                    }
                } catch (Exception e) {
                    if (errorCallback != null) {
                        errorCallback.onError(e);
                    }
                } finally {
                    decoding = false;
                }
            }
        });
    }

    /** Decodes one NV21 preview frame; null when it holds no code. */
    Result decode(byte[] nv21, int width, int height) {
        // The whole frame is decoded as it comes, with no crop to the view's scanning frame as the
        // library does.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0,
                width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    public void releaseResources() {
        previewRequested = false;
        stopCamera();
    }
}
