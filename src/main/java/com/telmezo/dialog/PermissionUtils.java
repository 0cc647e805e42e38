/*
 * Checks Android permissions and explains denials to the user. hasPermissions takes a strict path
 * when RomPermissionHelper.useStrictCheck() is true, probing the camera by opening it and other
 * permissions through hasSinglePermission's AppOps checks plus PermissionChecker. Otherwise it
 * takes a lighter path that only runs checks on API 23 and above. showPermissionDeniedDialog turns
 * the first camera or storage permission it meets into a message dialog built by
 * createPermissionDialog, whose positive button sends the user to settings through
 * openAppSettings. Dialogs must be created from a context that can show them, normally a running
 * activity on the UI thread.
 */
package com.telmezo.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

public class PermissionUtils {

    private static final String logTag = "";

    /**
     * Permission set that can be passed as the varargs of hasPermissions or
     * showPermissionDeniedDialog; CAMERA comes first, which decides how both of those methods
     * treat this array.
     */
    public static String[] cameraAndStoragePermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Storage-only set; READ comes before WRITE, so both the dialog loop and the permission checks
     * meet it first.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shows at most one dialog: the loop walks the permissions in order, skips any permission that
     * is neither camera nor storage, and stops at the first one that is. With
     * cameraAndStoragePermissions the camera message is shown because CAMERA is first. An empty
     * array, or one with no camera or storage entry, shows nothing.
     */
    public static void showPermissionDeniedDialog(final Activity activity, String... permissions) {
        for (int x = 0; x < permissions.length; x++) {
            String permission = permissions[x];
            //相机
            if (permission.equals(Manifest.permission.CAMERA)) {
                // The positive button opens this app's permission settings. The negative listener
                // is empty but non-null, so createPermissionDialog uses it instead of its own
                // dismiss listener, and the AlertDialog still closes after the click.
                createPermissionDialog(activity, "", "相机没有被授权，无法拍照与扫描二维码，请先授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.openAppSettings(activity);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Breaking here keeps later storage entries from stacking a second dialog over
                // this one.
                break;
            }
            //读写存储卡
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Read and write share one message, and the break below means a set holding both
                // still yields a single dialog.
                createPermissionDialog(activity, "", "相册没有被授权，无法发送和保存照片，请先授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.openAppSettings(activity);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            }
        }
    }

    /**
     * Tells whether the app's own manifest requests the permission. It finds this package in the
     * installed list fetched with GET_PERMISSIONS and searches that entry's requestedPermissions.
     * It answers false when the list can't be fetched, when the package requests no permissions,
     * and when nothing matches. It also answers false when the app itself is flagged as a system
     * app, since those entries are skipped. A declared permission is not necessarily granted;
     * hasPermissions answers that.
     */
    public static boolean isPermissionDeclared(Activity context, String permission) {

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = null;
        try {
            packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The null test in the loop guard covers a failed lookup, which then ends in a false
        // result.
        for (int i = 0; packages != null && i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            // Entries flagged FLAG_SYSTEM are skipped before their package name is compared.
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue;
            }

            if (context.getPackageName().equals(p.packageName)) {

                String[] requested = p.requestedPermissions;

                if (requested != null) {
                    for (String requestedPermission : requested) {
                        if (permission.equals(requestedPermission)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false at the first permission that fails, and true for an empty list. In strict mode
     * a CAMERA entry ends the check at once with the camera probe's result, so entries after it
     * are never checked: for cameraAndStoragePermissions the answer comes from the camera alone.
     * Other entries need both the AppOps check in hasSinglePermission and a PermissionChecker
     * grant.
     */
    @SuppressLint("RestrictedApi")
    public static boolean hasPermissions(Activity context, String... permissions) {
        boolean isMeizu = RomUtils.isMeizu();
        boolean isMiui = RomUtils.isMiui();

        if (RomPermissionHelper.useStrictCheck()) {
            Log.d(logTag, "checkPermissions....");
            Log.d(logTag, "checkPermissions....isMeizu " + isMeizu);
            Log.d(logTag, "checkPermissions....isMiui " + isMiui);
            for (int x = 0; x < permissions.length; x++) {

                //相机权限通过实际打开相机来判断
                if (permissions[x].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    return canOpenCamera();
                }

                //判断权限当前APP是否行权
                if (!PermissionUtils.hasSinglePermission(context, permissions[x])) {
                    return false;
                }

                // Any result other than PERMISSION_GRANTED rejects the permission, whether the
                // manifest grant or the app-op was denied.
                if (PermissionChecker.checkCallingOrSelfPermission(context, permissions[x])
                    == PermissionChecker.PERMISSION_DENIED_APP_OP
                    || PermissionChecker.checkCallingOrSelfPermission(context, permissions[x])
                    == PermissionChecker.PERMISSION_DENIED
                    || PermissionChecker.checkCallingOrSelfPermission(context, permissions[x])
                    != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {

            // Before API 23 permissions are granted at install time, so that case returns true
            // without checking anything, and so does a null array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
                for (int x = 0; x < permissions.length; x++) {

                    //手机系统是miui系统，按6.0以上检查
                    if (isMiui) {
                        // On MIUI this adds the AppOps test, as the strict path does for every
                        // entry.
                        if (!hasSinglePermission(context, permissions[x])) {
                            return false;
                        }
                    }

                    // Here a permission fails only on PermissionChecker's denial codes; the camera
                    // gets no special probe in this branch.
                    if (PermissionChecker.checkCallingOrSelfPermission(context, permissions[x])
                        == PermissionChecker.PERMISSION_DENIED_APP_OP
                        || PermissionChecker.checkCallingOrSelfPermission(context, permissions[x])
                        == PermissionChecker.PERMISSION_DENIED) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Builds an AlertDialog with the given title and message, wires listener to the positive
     * button and a cancel-labelled negative button, then makes the dialog non-cancelable, shows it
     * and returns it. A null cancelListener is replaced by one that dismisses the dialog. Because
     * the dialog is shown here, the caller must be on the UI thread with a context that can host a
     * window, such as an activity.
     */
    public static Dialog createPermissionDialog(Context context, String title, String content, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder permissionSettingDialogBuilder = new AlertDialog.Builder(context);
        permissionSettingDialogBuilder.setTitle(title);
        permissionSettingDialogBuilder.setMessage(content);
        permissionSettingDialogBuilder.setPositiveButton("", listener);
        if (cancelListener != null) {
            permissionSettingDialogBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
        } else {
            permissionSettingDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        // With false, the back key and touches outside do not close the dialog, so the user has to
        // pick a button.
        Dialog dialog = configureDialog(permissionSettingDialogBuilder.create(), false);
        dialog.show();
        return dialog;
    }


    /**
     * Probes camera access by opening camera 0, and returns true only if the open succeeds and the
     * camera returns parameters. Camera.open throws a RuntimeException when access is denied or
     * the camera is in use, so a camera busy in another app also gives false, as does a device
     * with no camera 0.
     */
    public static boolean canOpenCamera() {
        // Try to open camera 0 to see whether it can be used.
        Camera camera = null;
        boolean result = false;
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        // The result is decided here, not in the catch blocks: a failed open leaves camera null,
        // which makes the result false.
        result = camera != null && camera.getParameters() != null;

        Log.d(logTag, "checkPermissions....camera == null " + (camera == null));
        Log.d(logTag, "checkPermissions....result " + result);

        // The camera is released after the probe; leaving it open would make later Camera.open
        // calls, here or in other apps, fail.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
        return result;
    }

    /**
     * The settings buttons of showPermissionDeniedDialog reach the settings screen only through
     * this method.
     */
    public static void openAppSettings(Activity context) {
        RomPermissionHelper.openPermissionSettings(context);
    }

    /**
     * Maps the camera permission and both storage permissions to their AppOps operation names. Any
     * other string comes back unchanged, so RECORD_AUDIO, for example, yields its own permission
     * name rather than an op.
     */
    public static String permissionToAppOp(String permission) {
        if (permission.equals(Manifest.permission.CAMERA)) {
            return "android:camera";
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return "android:read_external_storage";
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "android:write_external_storage";
        }
        return permission;
    }


    /**
     * Checks one permission through AppOps and the permission grant. On API 19 and up, a non-empty
     * op must pass noteProxyOp as MODE_ALLOWED. After that, a granted permission gives true when
     * checkOp is allowed and false when checkOp is ignored. Any exception in these calls switches
     * to a PermissionChecker and ContextCompat fallback. Below API 19, noteOp decides, combined
     * with PermissionChecker.
     */
    @SuppressLint("RestrictedApi,NewApi")
    public static boolean hasSinglePermission(Activity context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {

                String op = AppOpsManagerCompat.permissionToOp(permission);
                Log.d(logTag, "hasSelfPermissionForXiaomi....op " + op);
                Log.d(logTag, "hasSelfPermissionForXiaomi....context.getPackageName " + context.getPackageName());

                // Permissions with no AppOps operation skip the proxy note and go straight to the
                // grant checks.
                if (!TextUtils.isEmpty(op)) {
                    // noteProxyOp records the operation as done on behalf of this package and
                    // returns its mode; anything but MODE_ALLOWED rejects.
                    int mode = AppOpsManagerCompat.noteProxyOp(context, op, context.getPackageName());

                    if (mode != AppOpsManagerCompat.MODE_ALLOWED) {
                        return false;
                    }
                }

                int auth = ActivityCompat.checkSelfPermission(context, permission);
                // Outside a binder call getCallingUid returns the app's own uid, so this reads the
                // op mode for this app.
                int checkOp = appOps.checkOp(op, Binder.getCallingUid(), context.getPackageName());

                Log.d(logTag, "hasSelfPermissionForXiaomi....checkOp " + checkOp);
                Log.d(logTag, "hasSelfPermissionForXiaomi....auth " + auth);
                if (auth == PackageManager.PERMISSION_GRANTED && checkOp == AppOpsManagerCompat.MODE_ALLOWED) {
                    return true;
                }

                // A granted permission whose op is ignored is treated as denied, a case that a
                // grant check alone would miss.
                if (auth == PackageManager.PERMISSION_GRANTED && checkOp == AppOpsManagerCompat.MODE_IGNORED) {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();

                // The fallback needs every check to report granted; a single non-granted result
                // returns false.
                int permissionCheck = PermissionChecker.checkCallingOrSelfPermission(context, permission);

                boolean denied = permissionCheck == PermissionChecker.PERMISSION_DENIED_APP_OP ||
                        PermissionChecker.checkCallingOrSelfPermission(context, permission) == PermissionChecker.PERMISSION_DENIED ||
                        PermissionChecker.checkCallingOrSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED ||
                        PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                        ;

                if (denied ||
                        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            // Reached when the try ends without returning, or when the fallback finds every check
            // granted.
            return true;
        } else {

            // Below API 19 a permission with no operation counts as granted.
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op == null) {
                return true;
            }
            int mode = AppOpsManagerCompat.noteOp(context, op, android.os.Process.myPid(), context.getPackageName());

            // An ignored op rejects; otherwise the op must be allowed and PermissionChecker must
            // also grant the permission.
            if (mode == AppOpsManagerCompat.MODE_IGNORED) {
                return false;
            }

            return (mode == AppOpsManagerCompat.MODE_ALLOWED &&
                    PermissionChecker.checkCallingOrSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
        }

    }

    /**
     * Sets whether the dialog can be canceled and makes it consume search key events.
     */
    private static <T extends Dialog> T configureDialog(T dialog, boolean canBeCanceled) {
        dialog.setCancelable(canBeCanceled);

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first event of a press, with a repeat count of 0, is consumed; repeats
                // of a held key return false.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    //Consume search key
                    return true;
                }
                // Returning false leaves every other key, back included, to the dialog's normal
                // handling, and a non-cancelable dialog does not close on back.
                return false;
            }
        };
        //Disable searching while a modal dialog is shown.
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }

}
