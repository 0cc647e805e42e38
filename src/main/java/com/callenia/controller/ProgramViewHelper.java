/*
 * Connects native code to the in-app web view activity. open starts the activity, the static
 * setters forward to the instance held in pActivity, and the native methods carry page events
 * back. The forwarding calls do nothing when pActivity is null.
 */
package com.callenia.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.callenia.main.MainGameActivity;
import com.callenia.main.ProgramViewActivity;
import com.callenia.main.ProgramViewLandscapeActivity;

public class ProgramViewHelper {

    private static String Tag = "ProgramViewHelper";

    /**
     * Holds the web view activity that is open; close clears it.
     */
    public static ProgramViewActivity pActivity;

    /**
     * Callback id from the last open call, kept for the viewDidLoad notice; it stays -1 until open
     * runs.
     */
    public static int viewDidLoadCallback = -1;

    public static String customUserAgent = "custom-user-agent";

    /**
     * type 1 opens the portrait activity and any other value opens the landscape one. The launch
     * runs on the UI thread with FLAG_ACTIVITY_NEW_TASK, because the context from getContext may
     * not be an Activity.
     */
    public static void open(final String url, final int callback,final int type) {
        Log.d(Tag, "url:" + url);
        viewDidLoadCallback = callback;
        MainGameActivity.instance2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = MainGameActivity.getContext();
                Class clz;
                if (type == 1){
                    clz = ProgramViewActivity.class;
                }else{
                    clz = ProgramViewLandscapeActivity.class;
                }
                Intent starter = new Intent(context, clz);
                starter.putExtra(ProgramViewActivity.EXTRA_URL, url);
                starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(starter);
            }
        });

    }


    /**
     * The callback id lets native code match the later onEvaluateJavaScript result to this
     * request. Nothing runs unless an activity is open.
     */
    public static void evaluateJavaScript(String javascript, int callback) {

        if (pActivity != null) {
            pActivity.evaluateScript(javascript, callback);
        }

    }

    public native static void userContentControllerDidReceiveScriptMessage(String message);

    // call when view did load
    public native static void viewDidLoad(int callback);

    public native static void onEvaluateJavaScript(int callback, String result);

    public native static void onPageStarted(String url);

    public native static void onPageFinished(String url);

    public native static void onReceivedError(int errorCode, String description);

    public native static void onClose();

    public static void setProgramIconVisible(boolean visible) {
        if (pActivity != null) {
            pActivity.setProgramIconVisible(visible);
        } else {
            Log.d(Tag, "activity is null");
        }

    }

    public static void setProgramIcon(String iconUrl) {

        if (pActivity != null) {
            pActivity.setProgramIcon(iconUrl);
        } else {
            Log.d(Tag, "activity is null");
        }

    }

    public static void setProgramNameVisible(boolean visible) {
        if (pActivity != null) {
            pActivity.setProgramNameVisible(visible);
        } else {
            Log.d(Tag, "activity is null");
        }
    }

    /**
     * Unlike the other setters, this one logs nothing when no activity is open.
     */
    public static void setProgramName(String name) {
        if (pActivity != null) {
            pActivity.setProgramName(name);
        }
    }

    public static void setCustomUserAgent(String userAgent) {
        customUserAgent = userAgent;
    }

    /**
     * Native code is told through onClose on the GL thread; then the activity is finished and the
     * reference dropped, so later setters do nothing.
     */
    public static void close() {
        if (pActivity != null) {
            MainGameActivity.instance2.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onClose();
                }
            });
            pActivity.finish();
            pActivity = null;
        }
    }


}
