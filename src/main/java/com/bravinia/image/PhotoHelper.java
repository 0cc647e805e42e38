/*
 * Runs two storage jobs for an Activity, both behind a storage permission request made through
 * TedPermission. One opens the system gallery picker; the other copies an image file into the
 * public DCIM/Camera folder and registers it with MediaStore. pickFromGallery and saveToFile first
 * record the job in pendingAction (and the file in savedFile). If permission is already granted
 * they run the job at once; otherwise the grant handler runs the recorded job later. The
 * permission flag and pending job live in the instance, so the shared instance from getInstance
 * carries them across every Activity it is handed.
 */
package com.bravinia.image;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.dialog.PermissionUtils;

import java.io.File;
import java.util.List;

public class PhotoHelper {

    /**
     * Request code for the gallery pick; the chosen image comes back through the Activity's
     * onActivityResult with this code.
     */
    public static final int REQUEST_GALLERY = 10;
    public static final int REQUEST_SAVE = 95;
    private static PhotoHelper instance;
    private String tag = getClass().getSimpleName();
    private Activity activity;
    /**
     * Held only in memory and false for each new instance, so the first job on an instance always
     * goes through the permission request.
     */
    private boolean permissionGranted = false;
    private PendingAction pendingAction = PendingAction.None;
    private File savedFile;

    public PhotoHelper(@NonNull Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns one shared instance and swaps in the newest Activity on every call.
     */
    public synchronized static PhotoHelper getInstance(Activity activity) {
        if (null == instance) {
            instance = new PhotoHelper(activity);
        } else {
            instance.setActivity(activity);
        }
        return instance;
    }

    public void requestStoragePermission(final Callback callback) {
        TedPermission.with(activity)
                .setPermissionListener(new PermissionListener() {

                    @Override
                    public void onPermissionGranted() {
                        permissionGranted = true;
                        // pendingAction keeps its value after the job runs. For None nothing
                        // happens and the callback is not called. For Gallery, onSuccess means the
                        // picker was started, not that a picture was chosen.
                        switch (pendingAction) {
                            case Gallery:
                                startGalleryIntent();
                                if (null != callback) {
                                    callback.onSuccess();
                                }
                                break;
                            case SaveFile:
                                saveFileAndNotify(savedFile, callback);
                                break;
                            case None:
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        permissionGranted = false;
                        // The denial dialog is shown at most once, even if both storage
                        // permissions were refused; onFailure is reported for any denial.
                        for (int i = 0; i < deniedPermissions.size(); i++) {
                            String item = deniedPermissions.get(i);
                            if (item.equals("android.permission.READ_EXTERNAL_STORAGE")
                                    || item.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                                    ) {
                                PermissionUtils.showPermissionDeniedDialog(activity, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                                break;
                            }
                        }
                        if (null != callback) {
                            callback.onFailure();
                        }
                    }
                })
                .setPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .check();
    }

    private void startGalleryIntent() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(pickPhoto, REQUEST_GALLERY);
    }

    /**
     * Launch gallery in device
     */
    public void pickFromGalleryDefault() {
        pickFromGallery(null);
    }

    /**
     * When permission is already granted, the picker opens directly and callback is never called.
     */
    public void pickFromGallery(final Callback callback) {
        pendingAction = PendingAction.Gallery;
        if (permissionGranted) {
            startGalleryIntent();
        } else {
            requestStoragePermission(callback);
        }
    }


    /**
     * Save to DCIM Camera directory
     */
    public void saveToFile(final File file, final Callback callback) {
        // savedFile is stored before the request, so the grant handler can save this same file
        // later.
        savedFile = file;
        pendingAction = PendingAction.SaveFile;
        if (permissionGranted) {
            saveFileAndNotify(file, callback);
        } else {
            requestStoragePermission(callback);
        }
    }

    public void saveToPath(String path, final Callback callback) {
        final File file = new File(path);
        saveToFile(file, callback);
    }

    /**
     * Returns false when the folder is missing or unreadable, or when anything is thrown while
     * locating it.
     */
    public static boolean canReadCameraDir() {
        try {
            File dcim = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (dcim.canRead()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            // ignored
        }
        return false;
    }

    public static boolean canWriteCameraDir() {
        try {
            File dcim = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (dcim.canWrite()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            // ignored
        }
        return false;
    }

    /**
     * The copy is named temp plus the current time in milliseconds with a .png suffix. The
     * MediaStore row's title and description are both the copy's file name.
     */
    public boolean saveImage(File src, String title, String desc, String tags, final Callback callback) {
        // A null or non-existent source fails early with onFailure and returns false.
        if (!isFileValid(src)) {
            if (null != callback) {
                callback.onFailure();
            }
            return false;
        }
        File dcim = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // mkdir creates only the last folder level, Camera, not the DCIM folder above it.
        if (!dcim.exists()) {
            dcim.mkdir();
        }
        File savedPath = new File(dcim, "temp" + System.currentTimeMillis() + ".png");
        boolean success = FileUtils.copyFile(src, savedPath);
        if (!success) {
            if (null != callback) {
                callback.onFailure();
            }
            return false;
        }
        // Save the name and description of the image in a ContentValues map.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, savedPath.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket is the Camera folder, with the id MediaStore gives a folder: the hash of its
        // lower-case path.
        values.put(MediaStore.Images.Media.BUCKET_ID, dcim.getAbsolutePath().toLowerCase().hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dcim.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION, savedPath.getName());
        values.put(MediaStore.Images.Media.DATA, savedPath.getPath());

        // Add a new record (identified by uri) for the image, with the values just set.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Three scan requests follow for the same path: a SingleMediaScanner, the scan-file
        // broadcast, and MediaScannerConnection.scanFile with an empty completion handler.
        // notifyChange then alerts observers of the images collection.
        new SingleMediaScanner(activity, savedPath);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(savedPath);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
        MediaScannerConnection.scanFile(activity, new String[]{savedPath.getPath()}, new String[]{
                "image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // The callback hears onSuccess once the copy has worked; only the return value depends on
        // the insert result below.
        if (null != callback) {
            callback.onSuccess();
        }
        // A null URI, or one with no last segment, still counts as success. Otherwise the row id
        // must be above -1, and ContentUris.parseId throws if the segment is not a number.
        if (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())) {
            return ContentUris.parseId(uri) > -1;
        }
        return true;

    }

    /**
     * Also records the file as savedFile; this is the method the grant handler calls for a pending
     * save.
     */
    public boolean saveFileAndNotify(File file, final Callback callback) {
        savedFile = file;
        return saveImage(file, file.getName(), "", "", callback);
    }

    public boolean saveImage(String path) {
        savedFile = new File(path);
        return saveImage(savedFile, savedFile.getName(), "", "", null);

    }

    /**
     * The caller's title goes into the desc parameter and tags into tags, while the file's own
     * name is passed as title.
     */
    public boolean saveImage(File fileToSave, String title, String tags) {
        savedFile = fileToSave;
        return saveImage(fileToSave, fileToSave.getName(), title, tags, null);
    }

    public boolean saveImage(String path, String title, String tags) {
        savedFile = new File(path);
        return saveImage(savedFile, savedFile.getName(), title, tags, null);
    }

    /**
     * Returns false for null; otherwise the file's path must be non-empty and must exist.
     */
    public boolean isFileValid(File file) {
        if (null != file) {
            return fileExists(file.getPath());
        }
        return false;
    }

    public static boolean fileExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }


    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    private enum PendingAction {Gallery, SaveFile, None,}

}
