/*
 * Hosts the native game, loaded from the "game" library, in one landscape activity and connects it
 * to a plugin SDK, photo pickers and WebView file choosers. onCreate keeps a single live instance
 * through a static weak reference and finishes any second launch at once. The surviving instance
 * is published in instance2 for other classes. Game commands such as startGame, update and
 * removeGame lazily create one SDKPluginHelper and forward to it. The helper reports back through
 * onComplete and onError, which pass results to LarryBirdHelper, or relaunch the app after an app
 * update. onActivityResult routes request code 900 and the picker request codes.
 */
package com.callenia.main;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.callenia.controller.ImagePickerHelper;
import com.callenia.photo.listener.FileChooserHandler;
import com.callenia.util.LogUtil;
import com.sportlottery.sdk.replugin.SDKListener;
import com.sportlottery.sdk.replugin.SDKPluginHelper;
import com.tencent.bugly.crashreport.BuglyLog;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.LarryBirdHelper;

public class MainGameActivity extends BaseGameActivity implements FileChooserHandler,SDKListener {
    /**
     * Static handle to the first, non-duplicate instance. It is assigned in onCreate and is not
     * cleared in onDestroy, and other classes use it to reach runOnGLThread.
     */
    public static MainGameActivity instance2;
    /**
     * Static and only ever set to false, so the display-size check in onWindowFocusChanged runs
     * once per process, not once per instance.
     */
    static boolean displayCheckPending = true;
    /**
     * Held weakly so this static field does not keep a destroyed activity in memory. A non-null
     * referent means an earlier instance is still alive.
     */
    private static WeakReference<MainGameActivity> activityRef;

    static {
        // The native library has to be loaded before any instance runs native code. The static
        // block does this once, when the class is first initialized.
        System.loadLibrary("game");

    }

    /**
     * Set only for a second launch, so that onCreate skips the immersive and logging setup after
     * super.onCreate.
     */
    private boolean duplicateLaunch = false;
    /**
     * Created by initPluginHelper. Every SDK-facing method calls that first, so this field is
     * non-null wherever it is used.
     */
    public SDKPluginHelper pluginHelper = null;
    private PhotoPickerHelper fileChooserHelper = new PhotoPickerHelper();

    /**
     * The immersive-sticky flags hide the status and navigation bars, and a swipe brings them back
     * only briefly. The LAYOUT flags lay content out as if the bars were absent, so it does not
     * shift when they reappear. Below KitKat nothing is changed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A live referent means another MainGameActivity already exists, for example when the
        // launcher starts the app again. This copy closes with no transition animation.
        if (null != activityRef && null != activityRef.get()) {
            duplicateLaunch = true;
            finish();
            overridePendingTransition(0, 0);
        } else {
            activityRef = new WeakReference<MainGameActivity>(this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        }

        // super.onCreate is called on both branches because Android requires it even for an
        // activity that is already finishing.
        super.onCreate(savedInstanceState);


        if (!duplicateLaunch) {
            instance2 = this;
            hideSystemUi();
            LogUtil.log("onCreate");
        }
    }


    @Override
    public void onGameStarted() {
        super.onGameStarted();
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.log("onPause");
    }

    @Override
    public void onGameIdle() {
        // Called off the UI thread, exitApp is queued and runs after super.onGameIdle returns.
        // Called on the UI thread, runOnUiThread runs it immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exitApp();
            }
        });
        super.onGameIdle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points to this instance. Destroying a finished
        // duplicate, whose reference names the original, must not remove the original's entry.
        if (null != activityRef && activityRef.get() == this) {
            activityRef = null;
        }
        LogUtil.log("onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MainGameActivity", "requestCode = " + requestCode);
        // Request 900 returns string extras that are parsed to ints and passed to
        // LarryBirdHelper.larryBirdAbnormalExitCallBack.
        if (requestCode == 900) {
            String code;
            String ip;
            String port;
            String desc;
            String serverType;
            String subType;
            String serverId;
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED || (data == null || data.getExtras() == null)) {
                if (resultCode == RESULT_OK && data != null) {

                    code = data.getStringExtra("code");
                    // Integer.parseInt throws NumberFormatException when an extra is missing or
                    // not numeric. So code, port, serverType and serverId must arrive as digit
                    // strings, and only a code of 1000 is forwarded.
                    int i_code = Integer.parseInt(code);

                    if (i_code == 1000) {

                        desc = data.getStringExtra("desc");
                        ip = data.getStringExtra("ip");

                        port = data.getStringExtra("port");
                        int i_port = Integer.parseInt(port);

                        serverType = data.getStringExtra("serverType");
                        int i_serverType = Integer.parseInt(serverType);

                        subType = data.getStringExtra("subType");
                        int i_subType;

                        // subType alone is optional. A missing extra becomes 1 and is not parsed.
                        if (subType == null) {
                            i_subType = 1;
                        } else {
                            i_subType = Integer.parseInt(subType);
                        }


                        serverId = data.getStringExtra("serverId");
                        int i_serverId = Integer.parseInt(serverId);
                        LarryBirdHelper.larryBirdAbnormalExitCallBack(i_code, ip, i_port, i_serverType, i_subType, i_serverId);
                    }

                } else if (resultCode == RESULT_CANCELED && data != null) {
                    // cancelled with a result: nothing to report
                } else {
                    // Reached, for example, by RESULT_OK or RESULT_CANCELED with null data. The
                    // callback then gets zeros and the literal "ip".
                    LarryBirdHelper.larryBirdAbnormalExitCallBack(0, "ip", 0, 0, 0, 0);
                }
            } else {
                data.getExtras().getString("message");
            }

        }else if (requestCode == PhotoPickerHelper.REQUEST_PHOTO_PICK
                || requestCode == PhotoPickerHelper.REQUEST_PHOTO_PICK_ALT
                || requestCode == PhotoPickerHelper.REQUEST_CAMERA) {

            Log.d("MainGameActivity", "REQUEST_CODE_TAKE_CAMERA"
                    + "or REQUEST_CODE_PICK_IMAGE");
            // The same picker result goes to two receivers: the helper serving file choosers
            // opened from this activity, and the static one in ImagePickerHelper.
            fileChooserHelper.onActivityResult(requestCode, resultCode, data);
            ImagePickerHelper.photoPickerHelper.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if  (displayCheckPending)
        {
            displayCheckPending = false;
            WindowManager windowManager = this.getWindowManager();
            // Because the activity requests sensor landscape, a reading such as 1080 wide by 2340
            // high means the screen came up portrait-shaped. That case is logged to Bugly once.
            float height = windowManager.getDefaultDisplay().getHeight();
            float width = windowManager.getDefaultDisplay().getWidth();

            //竖屏设备
            if (height > width)
            {
                String strError = "wrong display size(" + width + "," + height + ") in Android";
                BuglyLog.d("_N1_BUGLY_ANDROID_", strError);
            }
        }

        super.onWindowFocusChanged(hasFocus);
        // Dialogs or other windows can bring the system bars back, so the immersive flags are
        // applied again each time focus returns.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true, even when the controller cannot handle it. So
        // the key never finishes this activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (getController().canHandleBack()) {
                getController().handleBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initGame() {

    }


    /**
     * Lazily creates the single helper, with this activity as both its context and its listener
     * for onComplete and onError.
     */
    public void initPluginHelper() {
        if (pluginHelper == null) {

            System.out.print("=======initLarryBirdHelper");
            pluginHelper = new SDKPluginHelper(this,this);
        }
    }

    public void startGame(String serverName, int serverType, long uid, final String address, String token, String user, String other, int gameId,
                          int subType, int folder, float versionCode) throws Throwable {
        initPluginHelper();

        // Arguments are reordered for the helper: uid and address come first, then serverName and
        // serverType, and folder moves ahead of token.
        pluginHelper.startGame(uid, address, serverName, serverType, folder, token, user, other, gameId, subType, versionCode);
    }

    public void removeGame() {
        initPluginHelper();

        pluginHelper.removeGame();
    }

    public String getVersionString() {

        initPluginHelper();

        return pluginHelper.getVersionString();
    }

    public void update(String updateUrl, String folder, boolean isAppUpdate) {
        initPluginHelper();

        pluginHelper.update(updateUrl, folder, isAppUpdate);

    }

    public void killProcess() {

        initPluginHelper();

        pluginHelper.killProcess(this);
    }

    /**
     * makeRestartActivityTask builds an intent that clears the task and starts the launcher
     * component again. Exiting the runtime with status 0 ends this process, so the relaunch begins
     * in a fresh one.
     */
    public void restartApplication() {
        System.out.println("restartApplication");
        PackageManager packageManager = this.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        ComponentName restartComponent = intent.getComponent();
        Intent restartIntent = Intent.makeRestartActivityTask(restartComponent);

        this.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onComplete(int code, String message, boolean isAppUpdate) {
        // After an app update the plugin is asked to kill its process and the app relaunches
        // itself. Any other completion goes to LarryBirdHelper with isAppUpdate false.
        if (isAppUpdate) {

            killProcess();
            restartApplication();

        } else {
            LarryBirdHelper.larryBirdCallBack(code, message, isAppUpdate);
        }
    }

    @Override
    public void onError(int code, String message) {
        // Errors always reach the native side with isAppUpdate false, so they never trigger the
        // restart path.
        LarryBirdHelper.larryBirdCallBack(code, message, false);
    }

    @Override
    public void openChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        Log.e("hagan","openFileChooserCallBack 111" + acceptType);
        this.fileChooserHelper.setActivity(this);
        this.fileChooserHelper.setUriCallback(uploadFile);
        fileChooserHelper.showChooserSheet();
    }

    @Override
    public void showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Log.e("hagan","openFileChooser5CallBack");
        fileChooserHelper.handleFileChooser(this, filePathCallback, fileChooserParams);
    }
}
