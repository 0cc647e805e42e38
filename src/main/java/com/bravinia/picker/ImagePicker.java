/*
 * Lets an activity pick an image from the gallery or camera, prepare a square copy, and hand it to
 * a system crop activity, reporting through PickerListener. pickFromGallery and takePhoto go
 * through requestPermission and launch intents with REQUEST_GALLERY or REQUEST_CAMERA. The host
 * must forward results to onActivityResult or onResult, which turns the pick into a file URI and
 * runs CropTask. CropTask loads and writes the image in the background, then launches the crop
 * with REQUEST_CROP. photoUri and cameraFilePath carry state from takePhoto to the camera result,
 * and tempFile, resultFile and outputUri carry it from CropTask to the crop result.
 */
package com.bravinia.picker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.bravinia.image.TimeFormatter;
import com.bravinia.image.UriResolver;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.dialog.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePicker {
    /**
     * The host activity must pass results with these request codes back into onActivityResult.
     */
    public static final int REQUEST_GALLERY = 800;
    public static final int REQUEST_CAMERA = 801;
    public static final int REQUEST_CROP = 802;
    /**
     * These public, mutable labels are the title and message texts of the permission-denied
     * dialogs.
     */
    public static String GO_AUTH_LABEL = "前往授权";
    public static String DIALOG_TITLE = "提示";
    public static String CAMERA_PERMISSION_MSG = "相机没有被授权，无法拍照和扫描二维码，请先授权";
    public static String STORAGE_PERMISSION_MSG = "相册没有被授权，无法发送和保存照片，请先授权";
    /**
     * Side length of the square image CropTask writes before cropping. Changing it affects every
     * later crop.
     */
    public static int thumbnailSize = 280;
    /**
     * Width and height requested from the crop activity.
     */
    private static final int OUTPUT_SIZE = 1024;
    Activity activity;
    PickerListener listener;
    /**
     * The URI handed to the camera. A non-null value is what lets the camera branch of
     * onActivityResult run.
     */
    Uri photoUri;
    /**
     * A file-scheme string for the same photo, which onActivityResult parses so the loader can
     * read it by path.
     */
    String cameraFilePath = "";
    private final BitmapLoader bitmapLoader = new BitmapLoader();
    /**
     * tempFile holds the intermediate square and is deleted after the crop. resultFile is where
     * the crop activity writes.
     */
    private File resultFile, tempFile;
    /**
     * Null until a CropTask run saves successfully. It is reset at the start of each run.
     */
    private Uri outputUri;
    /**
     * Prefix of the FileProvider authority used in toContentUri.
     */
    private String authority;

    public ImagePicker(String authority, Activity activity, PickerListener listener) {
        this.authority = authority;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Below API 24 this returns a file URI. From API 24 on it asks FileProvider for a content URI
     * under authority + ".fileprovider", which must be declared with paths covering the file, or
     * getUriForFile throws IllegalArgumentException.
     */
    public Uri toContentUri(File file) {
        Uri returnUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            returnUri = FileProvider.getUriForFile(activity, authority + ".fileprovider", file);
        }
        return returnUri;
    }

    /**
     * If PermissionUtils reports storage permissions as held, TedPermission checks read and write
     * storage and calls back on grant. Otherwise it shows the denied dialog without asking. On
     * denial, the callback is not invoked.
     */
    public void requestPermission(@NonNull final PermissionCallback callback) {
        if (PermissionUtils.hasPermissions(activity, PermissionUtils.storagePermissions)) {
            TedPermission.with(activity).setPermissionListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    callback.onPermissionGranted();
                                }

                                @Override
                                public void onPermissionDenied(List<String> deniedPermissions) {

                                    // Shows one dialog per matching denied permission. For
                                    // example, if read and write storage are both denied, two
                                    // storage dialogs appear, each offering the app settings or
                                    // dismissal.
                                    for (int i = 0; i < deniedPermissions.size(); i++) {
                                        String permission = deniedPermissions.get(i);
                                        if (permission.equals(Manifest.permission.CAMERA)) {
                                            PermissionUtils.createPermissionDialog(activity, DIALOG_TITLE, CAMERA_PERMISSION_MSG,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            PermissionUtils.openAppSettings(activity);
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                                permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            PermissionUtils.createPermissionDialog(activity, DIALOG_TITLE, STORAGE_PERMISSION_MSG,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            PermissionUtils.openAppSettings(activity);
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }

            ).setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        } else
            PermissionUtils.showPermissionDeniedDialog(activity, PermissionUtils.storagePermissions);
    }

    /**
     * Notifies onBeforeLaunch, then opens a chooser for any image content. Failure to start
     * reports onFailed.
     */
    public void pickFromGallery() {
        requestPermission(new PermissionCallback() {
            public void onGranted() {
                if (listener != null)
                    listener.onBeforeLaunch();
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent pickIntent = Intent.createChooser(intent, "Select Picture");
                    startIntentForResult(pickIntent, REQUEST_GALLERY);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null)
                        listener.onFailed();
                }
            }
        });
    }

    /**
     * Proceeds only if some activity handles image capture, otherwise it reports onFailed. The
     * photo file is named from the current milliseconds inside my_images under getStoragePath.
     */
    public void takePhoto() {
        requestPermission(new PermissionCallback() {
            public void onGranted() {
                if (listener != null)
                    listener.onBeforeLaunch();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    File file;
                    String fileName = "tmp" + System.currentTimeMillis() + ".jpg";
                    File folder = new File(getStoragePath(), "my_images");
                    if (!folder.exists()) {
                        // mkdir creates only this last folder level and relies on the storage path
                        // already existing.
                        folder.mkdir();
                    }
                    file = new File(folder, fileName);
                    cameraFilePath = "file:" + file.getAbsolutePath();
                    // From API 24 on this is a content URI, which the camera can write only
                    // through the grants below.
                    photoUri = toContentUri(file);
                    takePictureIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The intent flags are backed by explicit grants to every package that
                    // resolves the capture intent.
                    grantUriPermissions(takePictureIntent, photoUri);
                    startIntentForResult(takePictureIntent, REQUEST_CAMERA);
                } else {
                    if (listener != null)
                        listener.onFailed();
                }

            }

        });
    }

    /**
     * Uses the app-specific pictures directory when external storage is mounted, and the internal
     * files directory otherwise. Returns an empty string if neither is available.
     */
    public String getStoragePath() {
        File mediaStorage = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mediaStorage = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else
            mediaStorage = activity.getFilesDir();
        if (mediaStorage != null)
            return mediaStorage.getPath();
        else
            return "";
    }

    /**
     * Grants read and write on uri to each package matching MATCH_DEFAULT_ONLY. It also grants
     * outputUri when an earlier CropTask run left it set.
     */
    private void grantUriPermissions(Intent takePictureIntent, Uri uri) {
        List<ResolveInfo> resolvedIntentActivities = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (outputUri != null) {
                getActivity().grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private Activity getActivity() {
        if (activity != null) {
            return activity;
        }
        return null;
    }

    /**
     * Throws if the activity is null. Exceptions from starting the intent propagate, and
     * pickFromGallery and launchCrop catch them.
     */
    public void startIntentForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    private void cropImage(Uri resultPhoto) {

        // Runs CropTask asynchronously, so the crop starts later from onPostExecute.
        new CropTask(resultPhoto).execute();

    }


    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Treats the result as successful by forwarding RESULT_OK.
     */
    public void onResult(int requestCode, Intent data) {
        onActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled camera result produces no listener callback.
        if (requestCode == REQUEST_CAMERA && photoUri != null) {
            if (resultCode == Activity.RESULT_OK && photoUri != null) {
                photoUri = Uri.parse(cameraFilePath);
                cropImage(photoUri);
            }
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The returned URI is resolved to a filesystem path, because CropTask's loader
                // reads by path.
                UriResolver.ResolvedUri resolved = UriResolver.getInstance().resolvePath(activity, data.getData());
                cropImage(Uri.fromFile(new File(resolved.path)));
            }

        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // tempFile is deleted on both outcomes, and resultFile is reported either way,
                // with the flag taken from resultCode.
                deleteTempFile();
                if (listener != null)
                    listener.onCropResult(true, resultFile);
            } else {
                deleteTempFile();
                if (listener != null)
                    listener.onCropResult(false, resultFile);
            }
        }
    }

    /**
     * onBeforeLaunch precedes any gallery or camera intent. onCropResult follows the crop
     * activity's result. onFailed covers no camera app, a failed load or save, or a crop that
     * cannot start.
     */
    public interface PickerListener {
        void onBeforeLaunch();

        void onCropResult(boolean success, File file);

        void onFailed();
    }

    /**
     * Adapts a PermissionListener to a single onGranted method. Denials do nothing here.
     */
    abstract class PermissionCallback implements PermissionListener {
        public abstract void onGranted();

        @Override
        public void onPermissionGranted() {
            onGranted();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {

        }
    }

    /**
     * Loads the source with EXIF rotation applied and writes a thumbnailSize square to tempFile.
     * It then repoints sourceUri and outputUri at content URIs for tempFile and resultFile before
     * launching the crop. If loading or writing fails, outputUri stays null and the listener gets
     * onFailed instead of a crop.
     */
    private class CropTask extends AsyncTask {

        /**
         * Starts as the picked file URI and is replaced by tempFile's URI after a successful save.
         */
        private Uri sourceUri;
        /**
         * Both start at 0 and stay 0 if loading fails, which selects the 1:1 aspect extras in
         * launchCrop.
         */
        private int width, height = 0;

        public CropTask(Uri uri) {
            sourceUri = uri;
        }

        /**
         * Runs on the background thread. It writes the outer fields tempFile, resultFile and
         * outputUri, which are read later on the main thread.
         */
        protected Void decodeAndSave(Void... params) {
            // The reset makes a failed run report onFailed instead of reusing the previous crop's
            // URI.
            outputUri = null;
            Bitmap bmp = bitmapLoader.loadFromUri(activity, sourceUri);
            if (bmp != null) {
                WeakReference<Bitmap> source = new WeakReference<Bitmap>(bmp);

                width = source.get().getWidth();
                height = source.get().getHeight();

                // Names tempFile to the second, so two runs within the same second use the same
                // file name.
                String currentTimeString = TimeFormatter.format(System.currentTimeMillis(), "yyyy-MM-ddHH_mm_ss");
                FileOutputStream out;
                try {
                    File parent = new File(Environment.getExternalStorageDirectory(), "temp");
                    if (!parent.exists()) parent.mkdirs();
                    // Written under a temp folder at the external storage root, not under
                    // getStoragePath.
                    tempFile = new File(parent, currentTimeString + ".jpg");
                    out = new FileOutputStream(tempFile.getAbsolutePath());

                    Bitmap croppedBmp = bitmapLoader.cropToFill(source.get(), thumbnailSize, thumbnailSize);
                    WeakReference<Bitmap> result = new WeakReference<Bitmap>(croppedBmp);

                    source.clear();

                    // PNG is lossless, so the quality value 80 is ignored. The file keeps its .jpg
                    // name even though its contents are PNG.
                    result.get().compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.flush();
                    out.close();
                    result.clear();
                    currentTimeString = "tmp" + System.currentTimeMillis();

                    // Only the name is chosen here. The crop activity writes the file through
                    // outputUri.
                    resultFile = new File(parent, currentTimeString + ".png");
                    sourceUri = toContentUri(tempFile);
                    // Set only after the write succeeds, so any exception above leaves outputUri
                    // null.
                    outputUri = toContentUri(resultFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            decodeAndSave();
            return null;
        }

        @Override
        protected void onPostExecute(Object param) {
            if (outputUri == null) {
                if (listener != null)
                    listener.onFailed();
                return;
            }
            launchCrop();
        }

        /**
         * With return-data false, the crop activity writes to outputUri rather than returning
         * pixels in the intent. When dimensions are known, both aspect extras receive width, so
         * the requested ratio is 1:1 in either branch.
         */
        protected void launchCrop() {
            // Not every device handles this action. If starting it throws, the listener gets
            // onFailed.
            Intent i = new Intent("com.android.camera.action.CROP");

            // Grants the crop activity access to sourceUri, which from API 24 on is a content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.setDataAndType(sourceUri, "image/*");

            i.putExtra("crop", true);
            if (width > 0 && height > 0) {
                i.putExtra("aspectX", width);
                i.putExtra("aspectY", width);
            } else {
                i.putExtra("aspectX", 1);
                i.putExtra("aspectY", 1);
            }
            i.putExtra("outputX", OUTPUT_SIZE);
            i.putExtra("outputY", OUTPUT_SIZE);
            i.putExtra("scale", false);
            i.putExtra("return-data", false);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

            try {
                startIntentForResult(i, REQUEST_CROP);

            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onFailed();
            }

        }
    }
}
