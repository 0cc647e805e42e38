/*
 * Turns the EXIF orientation tag of an image stream into a clockwise rotation in degrees, and
 * always closes the stream it is given.
 */
package com.bravinia.image;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picture's EXIF orientation.
 */
public class ExifReader {
    /** Clockwise rotation in degrees (0, 90, 180 or 270) the stream's EXIF orientation asks for. */
    public static int readRotation(InputStream in) {
        // A null stream gives 0 without touching anything.
        if (in == null) {
            return 0;
        }
        try {
            // A missing tag reads as ORIENTATION_NORMAL and so gives 0.
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Any other value, including the flipped and transposed orientations, gives 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A read failure counts as no rotation.
            return 0;
        } finally {
            // Runs after every path out of try, so the caller must not read the stream afterwards.
            // A failure to close is ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
