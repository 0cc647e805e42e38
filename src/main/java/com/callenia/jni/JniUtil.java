package com.callenia.jni;

import com.callenia.main.BaseGameActivity;

/**
 * Bridge between the Java host and the native game (libgame). The game screen hands its lifecycle
 * to the game here; commands for the game go to callCCMD on the GL thread, and events for the game
 * go through the activity's handler, which holds some while the game is paused.
 */
public class JniUtil {
    /** BaseGameActivity.GameHandler.SEND_MSG: payload { Integer code, String param }. */
    private static final int SEND_MSG = 141;
    private static BaseGameActivity activity;

    public static void init(BaseGameActivity gameActivity) {
        activity = gameActivity;
        nativeInit();
    }

    public static BaseGameActivity getActivity() {
        return activity;
    }

    public static void resume() {
        nativeResume();
    }

    public static void pause() {
        nativePause();
    }

    public static void destroy() {
        nativeDestroy();
    }

    /** Sends a Java event code to the game; already on the GL thread. 90147 becomes command 30008. */
    public static void sendCCMD(int code, String param) {
        callCCMD((code - 123) / 3, param);
    }

    /** Event for the game's handler switch (30129/30132/30135 are held while paused). */
    public static void reportEvent(int code, String param) {
        activity.handler.obtainMessage(code, param).sendToTarget();
    }

    /** Event sent to the game at once, as command (code-123)/3 with its parameter. */
    public static void postEvent(int code, String param) {
        activity.handler.obtainMessage(SEND_MSG, new Object[] { code, param }).sendToTarget();
    }

    private static native void nativeInit();

    private static native void nativeResume();

    private static native void nativePause();

    private static native void nativeDestroy();

    /** The game's command entry; called on the GL thread. */
    public static native void callCCMD(int cmd, String param);

    /** Hands a message from MSG_JAVA, by its code, to the game's dispatcher. */
    public static native void dispatch(String code, String json);
}
