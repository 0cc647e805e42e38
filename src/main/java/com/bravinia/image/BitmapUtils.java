/*
 * Decodes image files into Bitmaps that are sized down for memory and turned upright, and also
 * scales, fits and letterboxes bitmaps. There are two decode paths. decodeSampledFile and
 * decodeFromUri halve the image until it fits maxImageDimension, then rotate it by its EXIF
 * orientation. The loadBitmap overloads open a file stream and pass its descriptor to
 * decodeWithOrientation, which takes the rotation from EXIF or else from MediaStore and sizes the
 * decode with calculateInSampleSize. The size limits are static and shared, so changing
 * maxImageDimension affects every later decodeSampledFile call.
 */
package com.bravinia.image;

import android.content.Context;
import android.database.Cursor;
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Utility functions for Bitmap
 */
public class BitmapUtils {
    /**
     * Longest side, in pixels, that decodeSampledFile halves an image down to. It is public and
     * static, so a change made by any caller applies to all others.
     */
    public static int maxImageDimension = 1280;
    protected String tag = getClass().getSimpleName();
    /**
     * Default decode bounds for the loadBitmap overloads that take no size; both are passed on to
     * calculateInSampleSize.
     */
    private static int maxBitmapWidth = 4096;
    private static int maxBitmapHeight = 3072;
    /**
     * Fixed sample size used in place of the computed one on API level 10 and below, whatever the
     * image size.
     */
    private static final int SAMPLE_SIZE_DEFAULT = 4;

    /**
     * The file is read twice: a bounds-only pass gets the size, then a real decode uses the chosen
     * sample size. Each halving of both sides doubles inSampleSize, so 3000x2000 becomes 1500x1000
     * at 2, then 750x500 at 4, and 4 is used. An image already within the limit decodes at size 1.
     */
    public static Bitmap decodeSampledFile(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int w = options.outWidth;
        int h = options.outHeight;
        int inSampleSize = 1;
        while (w > maxImageDimension || h > maxImageDimension) {
            w /= 2;
            h /= 2;
            inSampleSize *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // On GINGERBREAD_MR1 and below, the computed value is ignored and every image is decoded
        // at a quarter of each side.
        boolean isLowVersion = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? false : true;
        if (isLowVersion) {
            o2.inSampleSize = SAMPLE_SIZE_DEFAULT;
        } else {
            o2.inSampleSize = inSampleSize;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    /**
     * Decodes a Bitmap from a file URI, rotated by its EXIF orientation
     */
    public Bitmap decodeFromUri(Context context, Uri uri) {
        Bitmap res = null;
        try {
            // Nothing is decoded unless external storage is mounted; otherwise null comes back
            // before the file is touched.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return res;
            }
            ExifInterface exif = null;
            try {
                // Only the URI's path is used, so this reads file URIs. A read failure is logged
                // and leaves res or exif null; if decoding works but ExifInterface fails, the
                // bitmap is returned unrotated.
                res = decodeSampledFile(new File(uri.getPath()));
                exif = new ExifInterface(uri.getPath());
            } catch (FileNotFoundException e) {
                Log.e("grandroid", null, e);
            } catch (Exception e) {
                Log.e("grandroid", null, e);
            }
            if (res == null) {
                return res;
            }
            int degree = 0;
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                // Only the three rotation values change degree. Mirrored or transposed
                // orientations, and a missing tag (read as 0), leave the bitmap as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
                if (degree > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    res = Bitmap.createBitmap(res, 0, 0, res.getWidth(),
                            res.getHeight(), matrix, false);
                }
            }
        } catch (Exception e) {
            // An exception from createBitmap lands here, so res is still the unrotated bitmap and
            // that is returned.
            Log.d("grandroid", null, e);
        }
        return res;
    }

    public Bitmap loadBitmap(Context context, String path) {
        // Uses the 4096x3072 defaults and preferQuality true, which takes the sampled decode path.
        return loadBitmap(context, path, maxBitmapWidth, maxBitmapHeight);
    }

    public Bitmap loadBitmap(Context context, String path, boolean preferQuality) {
        return loadBitmap(context, path, maxBitmapWidth, maxBitmapHeight, preferQuality);
    }

    /**
     * The stream closes when the try block ends, so its descriptor is only valid during
     * decodeWithOrientation. An empty or null path, or any IOException, gives null.
     */
    public Bitmap loadBitmap(Context context, String path, int maxWidth, int maxHeight,
                             boolean preferQuality) {
        if (!TextUtils.isEmpty(path)) {
            try (FileInputStream is = new FileInputStream(path)) {
                return decodeWithOrientation(context, path, is.getFD(), maxWidth, maxHeight,
                        preferQuality);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The rotation comes from the file's EXIF. If ExifInterface cannot read path, path is parsed
     * as a content URI and the MediaStore orientation column is used instead; when that column
     * holds 0, the rotation comes from ExifReader.readRotation on the content stream. context must
     * not be null, because its display metrics are read below even on the EXIF path.
     */
    public Bitmap decodeWithOrientation(Context context, String path, FileDescriptor fd,
                                        int maxWidth, int maxHeight, boolean preferQuality) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Uri contentUri = Uri.parse(path);
            if (null != context && null != contentUri) {
                Cursor cur = context.getContentResolver().query(contentUri, new String[]{
                                MediaStore.Images.ImageColumns.ORIENTATION},
                        null, null, null);
                try {
                    // An empty cursor leaves the matrix as identity, so the image is not rotated.
                    if (cur != null && cur.moveToFirst()) {
                        if (cur.getInt(0) != 0) {
                            matrix.postRotate(cur.getInt(0));
                        } else {
                            try {
                                matrix.postRotate(ExifReader.readRotation(
                                        context.getContentResolver().openInputStream(contentUri)));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
        // All three densities are set to the display density, so density scaling does not change
        // the decoded size.
        options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inPurgeable = true;
        // When preferQuality is false, the whole image is decoded at full size with no scaling.
        // When it is true, a bounds pass runs first and the sample size comes from maxWidth and
        // maxHeight.
        if (preferQuality == false) {
            options.inPreferQualityOverSpeed = true;
            options.inScaled = false;
            options.inSampleSize = 1;

        } else {

            options.inPreferQualityOverSpeed = false;
            options.inScaled = true;
            options.inJustDecodeBounds = true;
            // Bounds only: this fills the outWidth and outHeight that calculateInSampleSize reads,
            // and returns no pixels.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        Bitmap rotatedBitmap = null;
        if (null != bitmap) {
            bitmap.setHasAlpha(true);
            // The rotation is applied by copying through the matrix with filtering; if the copy is
            // null, the method returns null.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            if (null != rotatedBitmap) {
                rotatedBitmap.setHasAlpha(true);
            } else {
                return null;
            }
            // The decoded bitmap is recycled once the rotated copy exists, so callers must use
            // only the returned bitmap.
            recycleBitmap(bitmap);
            WeakReference<Bitmap> ref = new WeakReference<Bitmap>(bitmap);
            ref.clear();
        } else {
            return null;
        }
        return rotatedBitmap;
    }

    public Bitmap loadBitmap(Context context, String path, int maxWidth, int maxHeight) {
        return loadBitmap(context, path, maxWidth, maxHeight, true);
    }

    /**
     * Uses a 350x350 bound with a sampled decode; calculateInSampleSize shows how coarse that can
     * get.
     */
    public Bitmap loadThumbnail(Context context, String path) {
        return loadBitmap(context, path, 350, 350);
    }

    private Paint createPaint() {
        Paint res = new Paint(Paint.FILTER_BITMAP_FLAG);
        res.setAntiAlias(true);
        res.setDither(true);
        res.setFilterBitmap(true);
        res.setStyle(Paint.Style.FILL);
        return res;
    }

    /**
     * Scales uniformly so the whole bitmap fits inside width x height, keeping its aspect ratio.
     * The result has the scaled size, not the box size: 400x200 into 100x100 gives 100x50. bitmap
     * must not be null.
     */
    public Bitmap fitBitmap(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0,
                width, height), Matrix.ScaleToFit.CENTER);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
        return bitmap;
    }

    /**
     * The source is fitted inside width x height and centred on a new canvas of that size. For
     * example, 400x200 into 100x100 draws 100x50 at top 25. A null bitmap or a non-positive size returns the input unchanged.
     */
    public Bitmap centerCropBitmap(Bitmap bitmap, int width, int height) {
        Bitmap result = bitmap;
        if (height <= 0 || width <= 0 || null == bitmap) {
            return result;
        }
        WeakReference<Bitmap> source = null;

        int bm_width = bitmap.getWidth();
        int bm_height = bitmap.getHeight();

        // The width scale is tried first, and the height scale is used if the width scale makes
        // the image too tall. For 200x400 into 100x100, scale_x 0.5 gives 100x200, which is too
        // tall, so scale_y 0.25 gives 50x100; that is then drawn at left 25, top 0.
        float scale_x = (float) width / (float) bm_width;
        float scale_y = (float) height / (float) bm_height;

        int scaledWidth = (int) Math.floor(scale_x * (float) bm_width);
        int scaledHeight = (int) Math.floor(scale_x * (float) bm_height);

        if (scaledWidth > width || scaledHeight > height) {
            scaledWidth = (int) Math.floor(scale_y * (float) bm_width);
            scaledHeight = (int) Math.floor(scale_y * (float) bm_height);
        }

        Bitmap tmp_bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        source = new WeakReference<Bitmap>(tmp_bitmap);

        Bitmap canvasTmp = Bitmap.createBitmap(width, height, bitmap.getConfig());

        Paint tmpPaint = createPaint();

        Canvas canvas = new Canvas(canvasTmp);

        float left = 0;
        float top = 0;

        // An image wider than the box sits at the left edge and is centred vertically; a taller
        // one sits at the top and is centred horizontally. Equal ratios take left 0 and are
        // centred vertically.
        if ((float) scaledWidth / (float) scaledHeight >= (float) width / (float) height) {
            left = 0;
        } else {
            left = (width - scaledWidth) / 2f;
        }

        if ((float) scaledWidth / (float) scaledHeight < (float) width / (float) height) {
            top = 0;
        } else {
            top = (height - scaledHeight) / 2f;
        }
        canvas.drawBitmap(source.get(), left, top, tmpPaint);
        // Only the scaled copy is recycled; the caller's bitmap is left alone, also when scaling
        // returned it unchanged.
        if (tmp_bitmap != bitmap) {
            recycleBitmap(tmp_bitmap);
        }
        source.clear();

        return canvasTmp;
    }

    /**
     * Null and already recycled bitmaps are skipped, so a second call on the same bitmap does
     * nothing.
     */
    public static void recycleBitmap(Bitmap bitmap) {

        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * First doubles the sample size while half of each side, divided by it, stays above the
     * requested side. It then keeps doubling while the pixel estimate exceeds twice the requested
     * pixel count. For 4000x3000 at 350x350, the first loop stops at 8; 12000000 / 8 = 1500000 is
     * above the cap of 245000, so it doubles three more times, to 64. An image within both limits
     * gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2
            // and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory budget
            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Each step halves the estimate while it doubles the sample size.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

}
