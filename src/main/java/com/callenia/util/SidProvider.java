/*
 * Resolves an sid string for the running app by trying an in-memory cache, then a copy saved in
 * default shared preferences, then an entry name inside the installed APK. A value read from the
 * APK is saved together with the current version code. The saved copy is accepted only while that
 * version code still matches, so an app update forces a fresh read from the APK. The static cache
 * is shared by all calls in the process.
 */
package com.callenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SidProvider {
	private static final String KEY_SID = "cztksid";
	private static final String KEY_SID_VERSION = "cztksid_version";

	/**
	 * Holds the last resolved sid; an empty or null value makes the next call repeat the
	 * preference and APK lookups.
	 */
	private static String cachedSid;

	/**
	 * 获取sid，如果获取不到则返回空字符串。
	 */
	public static String getSid(Context context) {
		return getSidOrDefault(context, "");
	}

	/**
	 * 获取sid，如果apk没有嵌入sid，则返回默认值。
	 * @param defaultSid 默认值。
	 */
	public static String getSidOrDefault(Context context, String defaultSid) {
		if (!TextUtils.isEmpty(cachedSid)) {
			return cachedSid;
		}

		cachedSid = loadSavedSid(context);
		if (!TextUtils.isEmpty(cachedSid)) {
			return cachedSid;
		}

		// Only a non-empty value from the APK is persisted, so when the APK has no matching entry
		// the lookup is retried on every call.
		cachedSid = readSidFromApk(context, KEY_SID);
		if (!TextUtils.isEmpty(cachedSid)) {
			saveSid(context, cachedSid);
			return cachedSid;
		}

		return defaultSid;
	}

	private static String readSidFromApk(Context context, String sidKey) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = appInfo.sourceDir;
		String prefix = "META-INF/"+sidKey;
		String sid = "";
		ZipFile zip = null;

		try {
			zip = new ZipFile(appName);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			String name;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				name = entry.getName();
				if (name.startsWith(prefix)) {
					sid = name;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Keeps the text after the first underscore: an entry named META-INF/cztksid_abc gives
		// "abc", while a name with no underscore, or no matching entry at all, gives an empty
		// string.
		String[] list = sid.split("_");
		if (list != null && list.length >=2 )
		{
			sid = sid.substring(list[0].length() +1);
		}else
		{
			sid = "";
		}
		return sid;
	}

	private static void saveSid(Context context, String sid) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SID, sid);
		editor.putInt(KEY_SID_VERSION, getVersionCode(context));
		editor.commit();
	}

	private static String loadSavedSid(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int version = getVersionCode(context);

		// A version code of -1 means the package lookup failed, so a saved value cannot be matched
		// to this build and is ignored.
		if (version == -1) {
			return "";
		}

		int savedVersion = sharedPreferences.getInt(KEY_SID_VERSION, -1);
		if (savedVersion == -1) {
			return "";
		}

		if (version != savedVersion) {
			return "";
		}

		return sharedPreferences.getString(KEY_SID, "");
	}

	/**
	 * Returns -1 when the package manager cannot find this app's own package.
	 */
	private static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return -1;
	}
}
