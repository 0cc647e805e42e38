package chat.ccsdk.com.chat.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Image helpers.
 */
public class ImageUtils {
    /**
     * First frame of the video at path, or null when it cannot be read.
     */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
