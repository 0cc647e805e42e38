/*
 * openImagePicker signals onPickStart and opens the gallery. The activity must forward its result
 * to handlePickResult, which maps the Uri to a file with UriResolver, loads a bitmap with
 * BitmapUtils and scans it with ZXing in decode. Success or a failure reason is reported through
 * onPickResult.
 */
package com.bravinia.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code or barcode from a picture the user picks in the gallery.
 */
public class ImagePicker {
    private final Activity activity;
    private final PickCallback callback;

    public ImagePicker(Activity activity, PickCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Opens the gallery; the answer comes back to handlePickResult with PhotoHelper.REQUEST_GALLERY. */
    public void openImagePicker() {
        callback.onPickStart();
        PhotoHelper.getInstance(activity).pickFromGallery(null);
    }

    /**
     * Other request codes are ignored, so the activity can pass every result here. The file
     * argument is null when no image was picked or no path was resolved. The message is the
     * decoded text on success and a reason otherwise.
     */
    public void handlePickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PhotoHelper.REQUEST_GALLERY) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            callback.onPickResult(false, null, "no image picked");
            return;
        }
        UriResolver.ResolvedUri resolved = UriResolver.getInstance().resolvePath(activity, data.getData());
        if (resolved == null || resolved.path == null) {
            callback.onPickResult(false, null, "image not found");
            return;
        }
        File file = new File(resolved.path);
        try {
            Bitmap bitmap = BitmapUtils.decodeSampledFile(file);
            if (bitmap == null) {
                callback.onPickResult(false, file, "not an image");
                return;
            }
            String text = decode(bitmap);
            if (text == null) {
                callback.onPickResult(false, file, "no code found");
            } else {
                callback.onPickResult(true, file, text);
            }
        } catch (Exception e) {
            // Any exception from loading or scanning counts as a failure; String.valueOf turns a
            // null exception message into the text "null".
            callback.onPickResult(false, file, String.valueOf(e.getMessage()));
        }
    }

    /** Text of the code in the bitmap, or null when it holds none. */
    static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, in rows of width ints, so a 640x480 bitmap fills 307200 entries.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            // Only NotFoundException, meaning no code was located, maps to null; other exceptions
            // reach the caller.
            return null;
        }
    }

    /**
     * Repairs text that was read as ISO-8859-1 although its bytes were UTF-8; other text is
     * returned unchanged.
     */
    public static String convertUtf8ToLatin1(String text) {
        if (text == null) {
            return null;
        }
        // A char above 0xff cannot come from ISO-8859-1 decoding, so such text is already real
        // Unicode and is kept.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xff) {
                return text;
            }
        }
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        // Example: "Ã©" (U+00C3 U+00A9) becomes the bytes C3 A9, which decode as UTF-8 to "é". A
        // U+FFFD means the bytes were not valid UTF-8, and equal text means pure ASCII, so both
        // cases keep the input.
        if (utf8.indexOf('\uFFFD') >= 0 || utf8.equals(text)) {
            return text;
        }
        return utf8;
    }

    public interface PickCallback {
        void onPickResult(boolean ok, File file, String msg);

        void onPickStart();
    }
}
