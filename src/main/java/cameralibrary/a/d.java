package cameralibrary.a;

import android.graphics.Bitmap;

/**
 * Results of the camera widget.
 */
public interface d {
    /** A confirmed photo. */
    void a(Bitmap bitmap);

    /** A confirmed video: its file, first frame, length in ms and width/height ratio. */
    void a(String url, Bitmap firstFrame, int duration, float ratio);
}
