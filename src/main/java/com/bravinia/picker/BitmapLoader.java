/*
 * Decodes image files into downsampled Bitmaps, applies EXIF rotation, and reshapes bitmaps to
 * target sizes. There are two decode paths. decodeFile and loadFromUri halve the dimensions until
 * they fit MAX_SIZE. loadImageFromPath and decodeSampledBitmap read bounds through an open file
 * descriptor and pick a power-of-two sample with calculateSampleSize. The sized loaders all funnel
 * into loadImageFromPath. scaleToFit and cropToFill build new bitmaps from an existing one, and
 * recycleBitmap is the shared release helper used after intermediate copies.
 */
package com.bravinia.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapLoader {
    /**
     * Public, static and non-final, so any caller can change the bound for every later decodeFile
     * call in the process.
     */
    public static int MAX_SIZE = 1280;
    /**
     * Used on API 10 and below in place of the computed sample size, whatever the image
     * dimensions.
     */
    private static final int FALLBACK_SAMPLE_SIZE = 4;
    /**
     * Together with DEFAULT_HEIGHT, this is the request bound that loadImage and loadImageScaled
     * pass down.
     */
    private static int DEFAULT_WIDTH = 4096;
    private static int DEFAULT_HEIGHT = 3072;

    /**
     * Reads the file twice: once for bounds only, then for pixels. Example: a 4000x3000 image
     * becomes 2000x1500 (sample 2) and then 1000x750 (sample 4), so it decodes at a quarter of
     * each side. Throws IOException if the file cannot be opened, and returns null if the pixels
     * cannot be decoded.
     */
    public static Bitmap decodeFile(File f) throws IOException {

        int sampleSize = 1;
        BitmapFactory.Options opt1 = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
        opt1.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(f)) {
            BitmapFactory.decodeStream(in, null, opt1);
        }
        int imageWidth = opt1.outWidth;
        int imageHeight = opt1.outHeight;
        // If the bounds pass fails, BitmapFactory sets outWidth to -1, the loop never runs, and
        // the sample stays 1.
        while (imageWidth > MAX_SIZE || imageHeight > MAX_SIZE) {
            imageWidth /= 2;
            imageHeight /= 2;
            sampleSize *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            opt.inSampleSize = FALLBACK_SAMPLE_SIZE;
        } else {
            opt.inSampleSize = sampleSize;
        }
        // A fresh stream is needed because the bounds pass consumed the first one.
        try (FileInputStream in = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(in, null, opt);
        }
    }

    /**
     * Returns null when external storage is not mounted. Otherwise it decodes the URI's path with
     * decodeFile and reads EXIF orientation from the same path. It then rotates by 90, 180 or 270
     * degrees into a new bitmap. Any exception is logged and whatever bmp holds at that point is
     * returned, possibly null or unrotated.
     */
    public Bitmap loadFromUri(Context context, Uri outputFileUri) {
        Bitmap bmp = null;
        String state = "";
        try {
            state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return null;
            }

            ExifInterface attr = null;
            try {
                Log.d(TAG, "getSnapShot outputFileUri == null " + (outputFileUri == null));
                Log.d(TAG, "getSnapShot context == null " + (context == null));
                // getPath is used as a filesystem path, so only file-scheme URIs map to a real
                // file here.
                bmp = decodeFile(new File(outputFileUri.getPath()));
                attr = new ExifInterface(outputFileUri.getPath());
            } catch (FileNotFoundException e) {
                android.util.Log.e("grandroid", null, e);
            } catch (Exception e) {
                android.util.Log.e("grandroid", null, e);
            }
            if (bmp != null) {
                // A missing tag yields the default 0, which falls to the default case and leaves
                // the bitmap unrotated.
                int orientation = attr.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                int angle = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                    default:
                        angle = 0;
                        break;
                }
                Log.d(TAG, "getSnapShot bmp == null " + (bmp == null));
                if (angle > 0) {
                    Matrix mat = new Matrix();
                    mat.postRotate(angle);
                    // The rotated copy replaces bmp, and the unrotated bitmap is not recycled
                    // here.
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, false);
                }
            }
        } catch (Exception ex) {
            android.util.Log.d("grandroid", null, ex);
        }
        return bmp;
    }

    /**
     * Enables bitmap filtering, anti-aliasing and dithering so the scaled draw in cropToFill is
     * smoothed.
     */
    private Paint createPaint() {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * ScaleToFit.CENTER keeps the aspect ratio, so the output fits inside newW x newH rather than
     * matching it. Example: a 200x100 source into 100x100 gets scale 0.5, giving a bitmap of about
     * 100x50.
     */
    public Bitmap scaleToFit(Bitmap source, int newW, int newH) {
        Matrix m = new Matrix();
        RectF src = new RectF(0, 0, source.getWidth(), source.getHeight());
        RectF dst = new RectF(0, 0, newW, newH);
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    /**
     * Returns the source unchanged when either target side is not positive or the source is null.
     * The caller's source bitmap is never recycled here.
     */
    public Bitmap cropToFill(Bitmap source, int newW, int newH) {
        if (!(newW > 0 && newH > 0 && source != null))
            return source;
        Bitmap result;

        int srcW = source.getWidth();
        int srcH = source.getHeight();
        float rw = (float) newW / srcW;
        float rh = (float) newH / srcH;

        // scale by the width ratio, or by the height ratio if that exceeds the target size
        int w = (int) Math.floor(srcW * rw);
        int h = (int) Math.floor(srcH * rw);
        // Example with 400x200 into 100x100: rw is 0.25, giving 100x50, which fits, so the height
        // ratio 0.5 is not used.
        if (w > newW || h > newH) {
            w = (int) Math.floor(srcW * rh);
            h = (int) Math.floor(srcH * rh);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        WeakReference<Bitmap> sourceBmp = new WeakReference<Bitmap>(scaled);
        // The target-sized canvas keeps the source config, and any area the scaled image does not
        // cover keeps the new bitmap's initial pixels.
        result = Bitmap.createBitmap(newW, newH, source.getConfig());

        Canvas canvas = new Canvas(result);
        float scaledRatio = (float) w / h;
        float originalRatio = (float) newW / newH;
        // center the scaled image along the axis it does not fill
        float srcLeft = scaledRatio >= originalRatio ? 0f : (newW - w) / 2f;
        float srcTop = scaledRatio < originalRatio ? 0f : (newH - h) / 2f;
        canvas.drawBitmap(sourceBmp.get(), srcLeft, srcTop, createPaint());
        // createScaledBitmap can hand back the source itself when the size is unchanged, so only a
        // distinct copy is recycled.
        if (scaled != source) {
            recycleBitmap(scaled);
        }
        sourceBmp.clear();
        return result;
    }

    /**
     * Safe to call with null or an already recycled bitmap.
     */
    public static void recycleBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            if (bitmap.isRecycled() == false) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Built from the runtime class, so subclasses log under their own simple name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Uses the default 4096x3072 bound with screen-fixed sampling through loadImageSized.
     */
    public Bitmap loadImage(Context context, String path) {
        return loadImageSized(context, path, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * When screenFixed is false, decodeSampledBitmap ignores the request size and decodes at full
     * resolution.
     */
    public Bitmap loadImageScaled(Context context, String path, boolean screenFixed) {
        return loadImageFromPath(context, path, DEFAULT_WIDTH, DEFAULT_HEIGHT, screenFixed);
    }

    /**
     * Returns null for an empty path, an unreadable file or a failed decode.
     */
    public Bitmap loadImageFromPath(Context context, String path, int requestWidth, int requestHeight, boolean screenFixed) {
        Bitmap newb = null;
        Log.d(TAG, "try to loadImageFromSdcard, path: " + path);
        if (!TextUtils.isEmpty(path)) {
            try (FileInputStream fis = new FileInputStream(path)) {
                FileDescriptor fd = fis.getFD();
                Log.d(TAG, "FileDescriptor v??? " + fd.valid());
                // Decoding must stay inside the try block, because the descriptor is invalid once
                // the stream closes.
                newb = decodeSampledBitmap(context, path, fd, requestWidth, requestHeight, screenFixed);
            } catch (IOException ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
        return newb;
    }

    /**
     * Applies the EXIF rotation to the decoded bitmap, recycles the unrotated decode, and returns
     * the rotated copy, or null if decoding fails.
     */
    public Bitmap decodeSampledBitmap(Context context, String path, FileDescriptor fd, int reqWidth, int reqHeight, boolean screenFixed) {
        Log.d(TAG, "decodeSampledBitmapFromDescriptor " + path);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds mode is switched off again before any pixel decode.
        options.inJustDecodeBounds = true;
        options.inDither = true;

        Matrix cameraRotateMatrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(path);
            // Any other value, including the default ORIENTATION_NORMAL, leaves the matrix at
            // identity.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "Exif: " + orientation);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                cameraRotateMatrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                cameraRotateMatrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                cameraRotateMatrix.postRotate(270);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "decodeSampledBitmapFromDescriptor inSampleSize " + options.inSampleSize);
        // Equal inDensity and inTargetDensity give a density scale factor of 1, so inScaled causes
        // no resize.
        options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inPurgeable = true;
        if (screenFixed) {
            options.inPreferQualityOverSpeed = false;
            options.inScaled = true;
            // Fills outWidth and outHeight, which calculateSampleSize reads.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        } else {
            options.inPreferQualityOverSpeed = true;
            options.inScaled = false;
            // Sample 1 decodes at full resolution.
            options.inSampleSize = 1;
        }
        Bitmap tempMap = BitmapFactory.decodeFileDescriptor(fd, null, options);

        if (tempMap != null) {
            Log.d(TAG, "decodeSampledBitmapFromDescriptor tempMap == null " + (tempMap == null));
            tempMap.setHasAlpha(true);
            Bitmap newb = Bitmap.createBitmap(tempMap, 0, 0, tempMap.getWidth(), tempMap.getHeight(), cameraRotateMatrix, true);
            if (newb != null) {
                newb.setHasAlpha(true);
                // The decoded bitmap is released once the rotated copy exists.
                recycleBitmap(tempMap);
                new WeakReference<Bitmap>(tempMap).clear();
                return newb;
            }
        }
        return null;
    }

    /**
     * Example with a 4000x3000 image and a 1000x1000 request. The halves are 2000x1500, and the
     * sample rises to 2, since 1000 is not above 1000. pixels is 12,000,000 / 2 = 6,000,000
     * against 2,000,000 offered, so the sample doubles to 4 and then 8, where pixels drops to
     * 1,500,000. The result is 8. Returns 1 when the image is within the request or its bounds
     * were not filled.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / sampleSize) > reqHeight) && ((halfWidth / sampleSize) > reqWidth)) {
                sampleSize *= 2;
            }
            // Anything more than 2x the requested pixels we'll sample down further
            long pixels = width * height / sampleSize;
            long offerredPixels = reqWidth * reqHeight * 2;
            while (pixels > offerredPixels) {
                sampleSize *= 2;
                pixels /= 2;
            }
        }
        return sampleSize;
    }

    public Bitmap loadImageSized(Context context, String path, int requestWidth, int requestHeight) {
        return loadImageFromPath(context, path, requestWidth, requestHeight, true);
    }

    public Bitmap loadThumbnail(Context context, String sourcePath) {
        // Bounds sampling for a 350x350 request, so the result can be larger than 350 on either
        // side.
        return loadImageSized(context, sourcePath, 350, 350);
    }
}
