/*
 * Lets the user take a photo or pick album images through PhotoPickerHelper, then passes each
 * result to native code. openCamera and openAlbum run on the UI thread and register a fresh result
 * callback before launching the picker. For each returned path, the callback writes a small JPEG
 * thumbnail under files/resources. It then sends either the original file or a Luban-compressed
 * copy, with the thumbnail path, to userSelectImages on the GL thread, one image per call.
 */
package com.callenia.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.webkit.ValueCallback;

import chat.ccsdk.com.chat.utils.FileUtils;
import com.callenia.main.MainGameActivity;
import com.callenia.main.PhotoPickerHelper;
import com.callenia.util.FileNameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerHelper {

    private static String TAG = "ImagePickerHelper";

    /**
     * Shared by openCamera and openAlbum; its callback is replaced each time either of them runs.
     */
    public static PhotoPickerHelper photoPickerHelper = new PhotoPickerHelper();

    private static ArrayList<String> iconPaths = new ArrayList<>();

    /**
     * Returns the path of the written thumbnail, or null if any step throws. The file name is name
     * plus ".jpg", so a later image with the same name overwrites the earlier thumbnail.
     */
    public static String saveToJPEGIcon(Context context, String filePath, String name) {
        // Create the path to the jpg file
        String newPath = context.getFilesDir() + "/resources/" + name + ".jpg";
        // Create a new file instance
        File newFile = new File(newPath);
        newFile.getParentFile().mkdirs();
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first pass decodes only the dimensions, so the sample size can be chosen without
            // loading the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int height = options.outHeight;
            int width = options.outWidth;
            int samplesize = 1;
            Log.d(TAG, "width&height:" + width + " " + height);
            if (width > 256 || height > 256) {
                // Integer division, so the thumbnail is only roughly 256 px on its long side:
                // 1024x768 gives 4 and about 256x192, while 600x300 gives 2 and about 300x150.
                // Images of 256 px or less keep sample size 1.
                samplesize = Math.max(width, height) / 256;

            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = samplesize;
            Bitmap bm = BitmapFactory.decodeFile(filePath, options);
            height = options.outHeight;
            width = options.outWidth;
            Log.d(TAG, ">>>>>> width&height:" + width + " " + height);

            // Makes a mutable ARGB_8888 copy. If decoding failed, bm is null and this line throws,
            // which the outer catch turns into a null return.
            Bitmap output = bm.copy(Bitmap.Config.ARGB_8888, true);
            if (output == null) {
                Log.d(TAG, "bm is null");
                return null;
            }

            ExifInterface exifInterface = null;
            try {

                exifInterface = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int degree = 0;
            // Only the three plain rotations are applied; mirrored or undefined orientations leave
            // the image as stored.
            if (exifInterface != null) {
                int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                switch (ori) {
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
            }
            //Rotate the image
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                // A 90 or 270 degree rotation swaps width and height, so the thumbnail comes out
                // upright.
                output = Bitmap.createBitmap(output,
                        0, 0, output.getWidth(), output.getHeight(),
                        m, true);
            }

            OutputStream outStream = null;

            outStream = new FileOutputStream(newFile);

            // Quality is 70 out of 100; the return value of compress is not checked.
            output.compress(Bitmap.CompressFormat.JPEG, 70, outStream);

            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newPath;
    }

    /**
     * Implemented in native code. The two arrays run in parallel: thumbPaths[i] belongs to
     * filePaths[i].
     */
    public native static void userSelectImages(String[] thumbPaths, String[] filePaths);

    public static void openCamera() {
        Log.d(TAG, "openCamera");
        iconPaths.clear();
        // The picker must be launched on the UI thread, and MainGameActivity.instance2 must
        // already be set.
        MainGameActivity.instance2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCallback();
                photoPickerHelper.setActivity(MainGameActivity.instance2);
                photoPickerHelper.launchCamera();
            }
        });

    }

    /**
     * maxImageCount is passed to the picker before the album opens.
     */
    public static void openAlbum(final int maxImageCount) {
        Log.d(TAG, "openAlbum");
        iconPaths.clear();
        MainGameActivity.instance2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCallback();
                photoPickerHelper.setMaxImageCount(maxImageCount);
                photoPickerHelper.setActivity(MainGameActivity.instance2);
                photoPickerHelper.openAlbum();
            }
        });

    }

    private static void userSelectImage(String thumbPath, String filePath) {
        final String[] thumbPaths = {thumbPath};
        final String[] filePaths = {filePath};
        // The native receiver runs on the GL thread, not on the UI thread that delivered the
        // picker result.
        MainGameActivity.instance2.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                userSelectImages(thumbPaths, filePaths);
            }
        });
    }

    private static void initCallback() {
        photoPickerHelper.setUriListCallback(new ValueCallback() {

            @Override
            public void onReceiveValue(Object value) {
                handlePaths((List) value);
            }

            // A null list returns without calling native code. The thumbnail is made first, and
            // its path, which may be null, is sent along with the image.
            public void handlePaths(List<String> paths) {
                Log.d(TAG, "callback 2");
                if (paths == null){
                    return;
                }

                for (String path : paths) {
                    String name = FileNameUtil.getFileName(path);
                    String thumbPath = saveToJPEGIcon(MainGameActivity.instance2, path, name);

                    final File fp = new File(path);
                    // Small ".jpg" files are sent as they are; everything else is compressed. The
                    // suffix test is case-sensitive, so ".JPG" or ".jpeg" goes down the copy
                    // branch.
                    if (!FileUtils.isLargeFile(fp.getAbsolutePath())) {
                        if(path.endsWith(".jpg")){
                            userSelectImage(thumbPath, path);
                        }else{
                            // A non-jpg image is copied to a new image path and compressed from
                            // the copy; if the copy fails, the image is skipped.
                            final String copyPath = FileUtils.createImageFilePath(
                                    FileUtils.getImageExtension(fp.getAbsolutePath()));
                            if (FileUtils.copyFile(fp.getAbsolutePath(),copyPath)) {
                                compressByLuban(new File(copyPath), thumbPath);
                            }
                        }
                    } else {
                        if(path.endsWith(".jpg")){
                            compressByLuban(fp, thumbPath);
                        }else {
                            final String copyPath = FileUtils.createImageFilePath(
                                    FileUtils.getImageExtension(fp.getAbsolutePath()));
                            if (FileUtils.copyFile(fp.getAbsolutePath(),copyPath)) {
                                compressByLuban(new File(copyPath), thumbPath);
                            }
                        }

                    }

                }

            }
        });
    }

    /**
     * Luban writes the compressed image to files/resources, and ignoreBy(0) sets no size
     * threshold, so even small files are compressed. Only onSuccess reaches native code; on an
     * error the image is logged and never reported.
     */
    public static void compressByLuban(File file, final String thumbPath) {
        if (file == null) {
            Log.d("PhotoPickerHelper", "compress file is null");
            return;
        }
        final String savePath = MainGameActivity.instance2.getFilesDir() + "/resources/";

        top.zibin.luban.Luban.with(MainGameActivity.instance2)
                .load(file)
                .ignoreBy(0)
                .setTargetDir(savePath)
                .setCompressListener(new top.zibin.luban.OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.d("PhotoPickerHelper", "compressByLuban onStart");
                    }

                    @Override
                    public void onSuccess(File compressedFile) {
                        Log.d("PhotoPickerHelper", "compressByLuban onSuccess");
                        userSelectImage(thumbPath, compressedFile.getAbsolutePath());


                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("PhotoPickerHelper", "compressByLuban onError");

                    }
                })
                .launch();
    }
}
