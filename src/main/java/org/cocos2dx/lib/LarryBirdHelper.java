package org.cocos2dx.lib;

import com.callenia.main.MainGameActivity;

/**
 * Static entry points for native code. Each forwards to MainGameActivity.instance2, which must
 * exist before any call.
 */
public class LarryBirdHelper {

	public static native void larryBirdCallBack(int code, String msg, boolean result);

	public static void initLarryBirdHelper() {
		MainGameActivity.instance2.initPluginHelper();
	}

	public static void installGame(String type, String name, boolean restart) {
		MainGameActivity.instance2.update(type, name, restart);

	}

	public static void killProcess() {
		MainGameActivity.instance2.killProcess();
	}

	/**
	 * Any Throwable from startGame propagates back to the native caller.
	 */
	public static void startLarryBird(String gameId, int gameCode, long gameSize, String gameMD5, String gameVersionCode,
			String gameVersionName, String gameData, int argLevel, int argr2, int argr4, float argr5)
			throws Throwable {
		MainGameActivity.instance2.startGame(gameId, gameCode, gameSize, gameMD5, gameVersionCode, gameVersionName,
				gameData, argLevel, argr2, argr4, argr5);
	}

	public static String getLarryBirdVersion() {
		return MainGameActivity.instance2.getVersionString();
	}

	public static void removeAPK() {
		MainGameActivity.instance2.removeGame();
	}

	public static native void larryBirdAbnormalExitCallBack(int reason, String msg, int curren, int next, int stat,
			int cnt);

	/**
	 * 重新启动本应用<br/>
	 */
	public static void restartApplication() {
		MainGameActivity.instance2.restartApplication();
	}

}
