/*
 * Each method hands the host one job: lay out the GL surface, edit text and frame, show the update
 * dialog, restart, exit, or take an SDK id, key and name.
 */
package com.callenia.a;

import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Calls the game makes on its host screen.
 */
public interface GameCallback {
    void onCreateLayout(Cocos2dxGLSurfaceView glSurfaceView, Cocos2dxEditText editText, FrameLayout frameLayout);

    void showUpdateDialog();

    void restartApp();

    void exitApp();

    void setSdkInfo(String id, String key, String name);
}
