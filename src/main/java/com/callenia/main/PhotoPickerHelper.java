/*
 * Connects a WebView file chooser to the device camera or the Matisse album picker and returns the
 * chosen files to whichever page callbacks are registered. handleFileChooser records video mode
 * from the accept types, stores the Uri-array callback and shows an action sheet. The sheet items
 * check permissions through TedPermission before they start the camera screen or Matisse. The
 * hosting Activity must forward its onActivityResult here; that method turns the returned paths
 * into file Uris. Cancelling, the permission dialogs and empty results deliver null to each
 * registered callback and then clear all three.
 */
package com.callenia.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.RequiresApi;

import chat.ccsdk.com.chat.bean.VideoInfoBean;

import com.app.release.R;
import com.callenia.photo.listener.ItemClickListener;
import com.callenia.photo.widget.ActionSheet;
import com.callenia.photo.widget.SheetItem;
import com.callenia.util.LogUtil;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.dialog.PermissionUtils;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.filter.GifSizeFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets a WebView pick photos or videos through an action sheet with
 * camera, album and cancel options.
 */
public class PhotoPickerHelper {

    /** Request code for the album picker. */
    public static final int REQUEST_PHOTO_PICK = 4369;

    /** Alternate request code also handled as an album result. */
    public static final int REQUEST_PHOTO_PICK_ALT = 4370;

    /** Request code for the camera screen. */
    public static final int REQUEST_CAMERA = 4371;

    /** Minimum duration, in milliseconds, between handling rapid action-sheet taps. */
    public static final long DEBOUNCE_INTERVAL_MS = 1_000L;

    private static final int MAX_EDGE_PX = 960;
    private static final int MAX_FILE_BYTES = 100_000;
    private static final int AUDIO_BITRATE = 96_000;
    private static final int VIDEO_BITRATE = 14_000_000;

    /**
     * Ids matched in the sheet's click switch; they are final constants so they can serve as case
     * labels.
     */
    private final int cameraItemId = 1;
    private final int albumItemId = 2;
    private final int cancelItemId = 3;

    /**
     * Used for dialogs, permission requests and starting screens; it must be set before
     * showChooserSheet or either launcher runs.
     */
    private Activity activity;
    private ValueCallback<Uri> uriCallback;
    private ValueCallback<Uri[]> uriArrayCallback;
    private File tempFile;
    private Uri pendingUri;
    /**
     * Time of the last handled sheet tap; it persists across sheet shows, so the debounce also
     * spans separate choosers.
     */
    private long lastClickTime = 0;
    /**
     * Album selection limit in image mode; video mode ignores it and allows one item.
     */
    private int maxImageCount = 5;
    private ValueCallback<List<String>> uriListCallback;
    private ActionSheet actionSheet;
    /**
     * Set per request in handleFileChooser and read later by the permission and launch steps,
     * where it picks the camera screen and the Matisse media type, and decides whether microphone
     * access is needed.
     */
    private boolean videoMode = false;

    public PhotoPickerHelper() {
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void handleFileChooser(Activity activity, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.e("hagan", "openFileChooser5CallBack " + fileChooserParams.toString());
        String[] accepts = fileChooserParams.getAcceptTypes();
        boolean vMode = false;
        for (String value : accepts) {
            Log.e("hagan", "openFileChooser5CallBack getAcceptTypes " + value);
            if (value.equals("video/*")) {
                vMode = true;
            }
        }

        this.videoMode = vMode;
        this.setActivity(activity);
        this.setUriArrayCallback(filePathCallback);
        this.showChooserSheet();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMaxImageCount(int maxImageCount) {
        Log.d("PhotoPickerHelper", "setMaxImageCount:" + maxImageCount);
        this.maxImageCount = maxImageCount;
    }

    /**
     * Registers a single-item callback.
     */

    public void setUriCallback(ValueCallback<Uri> callback) {
        uriCallback = callback;
    }

    /**
     * Registers a multi-item callback for {@code onShowFileChooser} picker results.
     */
    public void setUriArrayCallback(ValueCallback<Uri[]> callback) {
        uriArrayCallback = callback;
    }

    /**
     * Registers a callback that receives the picked file paths.
     */
    public void setUriListCallback(ValueCallback<List<String>> callback) {
        uriListCallback = callback;
    }

    /**
     * Handles {@link Activity#onActivityResult(int, int, Intent)} for the current picker.
     *
     * @return {@code false} when no callback is waiting, the pick was cancelled or nothing was returned.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // With nothing waiting, the result is not treated as a picker result.
        if (uriCallback == null && uriArrayCallback == null && uriListCallback == null) {
            return false;
        }

        // Every waiting callback gets null so the page can open a new chooser.
        if (resultCode == Activity.RESULT_CANCELED) {
            deliverUri(null);
            deliverUris(null);
            deliverPaths(null);
            clearCallbacks();
            return false;
        }

        // Result codes other than OK and CANCELED return true without delivering, so the callbacks
        // stay registered.
        if (resultCode != Activity.RESULT_OK) {
            return true;
        }

        String resDir = MainGameActivity.instance2.getFilesDir() + "/resources/";
        List<String> mSelected = null;

        // Both album codes read paths from Matisse, though startMatisse itself only uses
        // REQUEST_PHOTO_PICK.
        if (requestCode == REQUEST_PHOTO_PICK || requestCode == REQUEST_PHOTO_PICK_ALT) {
            mSelected = Matisse.obtainPathResult(data);
            Log.d("photo", "filePaths: " + mSelected.size());
        } else if (requestCode == REQUEST_CAMERA) {

            mSelected = data.getStringArrayListExtra("key_picture");

            // A video info extra replaces any picture list, so a recorded video yields a
            // single-path list.
            VideoInfoBean videoInfoBean = (VideoInfoBean) data.getSerializableExtra("key_video_info");
            if (videoInfoBean != null) {
                mSelected = new ArrayList<>();
                mSelected.add(videoInfoBean.getVideoUrl());
            }

        }

        // Also reached for an unknown request code or when the camera screen sent no picture list.
        if (mSelected == null) {
            deliverUri(null);
            deliverUris(null);
            deliverPaths(null);
            clearCallbacks();
            return false;
        }

        ArrayList<Uri> uriList = new ArrayList<>();
        // A path whose File or Uri conversion throws is skipped, so the list can come out shorter
        // or empty; deliverUriList treats an empty list like no result.
        for (String path : mSelected) {
            try {
                uriList.add(Uri.fromFile(new File(path)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        deliverUriList(uriList);

        return true;
    }


    /**
     * Shows the action sheet with camera, album and cancel options.
     */
    public void showChooserSheet() {

        // Created once and reused across choosers; activity must already be set, because it is
        // captured on first creation.
        if (actionSheet == null) {
            actionSheet = new ActionSheet(activity);
        }

        ItemClickListener itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(SheetItem item) {
                long currentTime = System.currentTimeMillis();
                // Taps within 1000 ms of the last handled tap are dropped. If a tap is handled at
                // 5000 ms, a tap at 5800 ms is ignored and one at 6001 ms runs. Ignored taps do
                // not move lastClickTime.
                if (currentTime - lastClickTime <= DEBOUNCE_INTERVAL_MS) {
                    return;
                }
                lastClickTime = currentTime;
                switch (item.getId()) {
                    case cameraItemId:
                        launchCamera();
                        break;
                    case albumItemId:
                        openAlbum();
                        break;
                    case cancelItemId:
                        cancelPicking();
                        break;
                    default:
                        break;
                }
            }
        };

        // Cancel is passed apart from the two option items and drawn in blue; choosing it delivers
        // null so the page can open a new chooser.
        SheetItem cancelItem = new SheetItem(cancelItemId, "取消", itemClickListener);
        cancelItem.setTextColor(Color.parseColor("#0076ff"));

        actionSheet.show("", true, cancelItem,
                new SheetItem(cameraItemId, "拍照", itemClickListener),
                new SheetItem(albumItemId, "从相册选择", itemClickListener)
        );

    }

    private void showPermissionDialog(String message) {
        // Both listeners cancel the pick first, so the callbacks get null before the user leaves;
        // the first listener then opens the app settings screen.
        PermissionUtils.createPermissionDialog(activity, "提示", message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPicking();
                        PermissionUtils.openAppSettings(activity);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelPicking();
                    }
                });
    }

    /**
     * Requests storage and camera permissions and opens the camera.
     */
    public void launchCamera() {

        String[] manifestPermission = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // When TedPermission reports these permissions cannot be requested, the dialog is shown
        // instead of a prompt.
        boolean canRequest = TedPermission.canRequestPermission(activity, manifestPermission);
        if (!canRequest) {
            showPermissionDialog("无法开启相机，请前往设置开启相机与相册权限");
            return;
        }

        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                LogUtil.log("onPermissionGranted");

                // Video capture also needs the microphone. It is checked as a second, nested
                // request only after camera and storage are granted; in photo mode the camera
                // screen starts at once.
                if (videoMode) {
                    //采集视频 需要权限
                    String[] audioPermission = {Manifest.permission.RECORD_AUDIO};
                    boolean canRequestAudio = TedPermission.canRequestPermission(activity, audioPermission);
                    if (canRequestAudio) {
                        PermissionListener audioPermissionListener = new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                startCameraActivity();
                            }

                            @Override
                            public void onPermissionDenied(List<String> deniedPermissions) {
                                LogUtil.log("deniedPermissions");
                                showPermissionDialog("麦克风没有被授权，请先授权");
                            }
                        };

                        TedPermission.with(activity)
                                .setPermissionListener(audioPermissionListener)
                                .setPermissions(audioPermission)
                                .check();

                    } else {
                        showPermissionDialog("麦克风没有被授权，请先授权");
                    }
                } else {
                    startCameraActivity();
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                LogUtil.log("deniedPermissions");
                showPermissionDialog("无法开启相机，请前往设置开启相机与相册权限");
            }
        };

        // The outcome arrives through the listener above; nothing runs after check() here.
        TedPermission.with(activity)
                .setPermissionListener(permissionListener)
                .setPermissions(manifestPermission)
                .check();

    }


    /**
     * Requests camera and storage permissions and opens the album picker.
     */
    public void openAlbum() {

        // Asks for the same two permissions as the camera path, in the other order, and needs no
        // microphone even in video mode.
        String[] manifestPermission = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        boolean canRequest = TedPermission.canRequestPermission(activity, manifestPermission);
        if (!canRequest) {
            showPermissionDialog("无法使用相册，请前往设置开启相机与相册访问权限");
            return;
        }

        PermissionListener permissionListener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                LogUtil.log("onPermissionGranted");
                startMatisse();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                LogUtil.log("deniedPermissions");
                showPermissionDialog("无法使用相册，请前往设置开启相机与相册访问权限");
            }
        };

        TedPermission.with(activity)
                .setPermissionListener(permissionListener)
                .setPermissions(manifestPermission)
                .check();

    }

    /**
     * Opens the Matisse picker; video mode allows a single video only.
     */
    private void startMatisse() {
        Set<MimeType> mimeTypeSet = MimeType.ofImage();
        int maxSelectable = maxImageCount;
        if (videoMode) {
            mimeTypeSet = MimeType.ofVideo();
            maxSelectable = 1;
        }

        // The result always returns under REQUEST_PHOTO_PICK. The GIF filter passes 320 by 320
        // pixels and 5 * 1024 * 1024 = 5,242,880 bytes.
        Matisse.from(activity)
                .choose(mimeTypeSet, true)
                .countable(true)
                .addFilter(new GifSizeFilter(320, 320, 5 * 1024 * 1024))
                .gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(1)
                .maxSelectable(maxSelectable)
                .showSingleMediaType(true)
                .originalEnable(true)
                .maxOriginalSize(10)
                .thumbnailScale(0.85f)
                .autoHideToolbarOnSingleTap(true)
                .imageEngine(new GlideImageLoader())
                .forResult(REQUEST_PHOTO_PICK);
    }

    /**
     * Starts the camera screen; video mode uses {@link Camera2Activity}.
     */
    private void startCameraActivity() {

        // The started screen must return paths in "key_picture" or a VideoInfoBean in
        // "key_video_info" under REQUEST_CAMERA, as onActivityResult reads them.
        Class cls = BridgeActivity.class;
        if (videoMode) {
            cls = Camera2Activity.class;
        }

        Intent intent = new Intent();
        intent.setClass(activity, cls);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Sends null to each registered callback and clears them, so the page can open another
     * chooser.
     */
    private void cancelPicking() {
        deliverUri(null);
        deliverUris(null);
        deliverPaths(null);
        clearCallbacks();
    }

    /**
     * Each deliver method skips a callback that is not registered, so any mix of the three may be
     * set.
     */
    private void deliverUri(Uri uri) {
        if (uriCallback != null) {
            uriCallback.onReceiveValue(uri);
        }
    }

    private void deliverUris(Uri[] uris) {
        if (uriArrayCallback != null) {
            uriArrayCallback.onReceiveValue(uris);
        }
    }

    private void deliverPaths(List<String> paths) {
        if (uriListCallback != null) {
            uriListCallback.onReceiveValue(paths);
        }
    }

    /**
     * Clearing after delivery keeps a callback from getting a second value from a later result.
     */
    private void clearCallbacks() {
        uriCallback = null;
        uriArrayCallback = null;
        uriListCallback = null;
    }

    /**
     * An empty or null list is delivered as null to every callback.
     */
    private void deliverUriList(ArrayList<Uri> uriList) {
        if (uriList == null || uriList.size() == 0) {
            deliverUri(null);
            deliverUris(null);
            deliverPaths(null);
            clearCallbacks();
            return;
        }

        Log.d("upload", "uriList " + uriList.size());
        // With two picked files, the Uri array holds both. The single-Uri callback gets only the
        // first, and the path callback gets each Uri's getPath(), which is the original file path.
        Uri[] mUri = new Uri[uriList.size()];
        mUri = uriList.toArray(mUri);

        List<String> uploadList = new ArrayList<String>();
        int i = 0;
        for (Uri uri : uriList) {
            String path = uri.getPath();
            uploadList.add(path);
            mUri[i] = uri;
            i++;
        }

        deliverUri(mUri[0]);
        deliverUris(mUri);
        deliverPaths(uploadList);
        clearCallbacks();

    }
}
