/*
 * Forwards game install, start, update, version, removal and restart requests from native code to
 * the MainGameActivity held in instance2. It also declares native callbacks for reporting results
 * and abnormal exits. Each forwarding method dereferences instance2 directly, so that instance
 * must exist before any call.
 */
package org.cocos2dx.lib;

import com.callenia.main.MainGameActivity;

public class LarryBirdHelper {

	public static native void larryBirdCallBack(int code, String msg, boolean result);

	public static void initLarryBirdHelper() {
		MainGameActivity.instance2.initPluginHelper();
	}

	public static void installGame(String updateUrl, String folder, boolean isAppUpdate) {
		MainGameActivity.instance2.update(updateUrl, folder, isAppUpdate);

	}

	public static void killProcess() {
		MainGameActivity.instance2.killProcess();
	}

	/**
	 * Every argument is passed through unchanged, and whatever startGame throws reaches the caller
	 * because of the throws Throwable clause.
	 */
	public static void startLarryBird(String serverName, int serverType, long uid, String address, String token,
			String user, String other, int gameId, int subType, int folder, float versionCode)
			throws Throwable {
		MainGameActivity.instance2.startGame(serverName, serverType, uid, address, token, user,
				other, gameId, subType, folder, versionCode);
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
