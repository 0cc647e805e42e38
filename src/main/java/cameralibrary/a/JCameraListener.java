package cameralibrary.a;

import android.graphics.Bitmap;

/**
 * Results of the camera widget.
 */
public interface JCameraListener {
    /** A confirmed photo. */
    void captureSuccess(Bitmap bitmap);

    /** A confirmed video: its file, first frame, length in ms and width/height ratio. */
    void recordSuccess(String url, Bitmap firstFrame, int duration, float ratio);
}
