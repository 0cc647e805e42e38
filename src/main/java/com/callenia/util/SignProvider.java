/*
 * Resolves a sign string for the running app with the same cache, preferences and version-check
 * flow as the sid lookup, but under its own keys. When nothing valid is cached or saved,
 * readSignFromApk first takes the third ';'-separated field of the APK comment. A second
 * ';'-separated field of the appended data then replaces that value. A META-INF entry name is used
 * only when both leave the result empty. A non-empty result is saved with the current version
 * code, so it is read again after an app update.
 */
package com.callenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 签名提供者。
 */
public class SignProvider {
	private static final String KEY_SIGN = "cztsign";
	private static final String KEY_SIGN_VERSION = "cztsign_version";

	/**
	 * An empty value here makes the next call repeat the preference and APK lookups.
	 */
	private static String cachedSign;

	/**
	 * 获取sign，如果获取不到则返回空字符串。
	 */
	public static String getSign(Context context) {
		return getSignOrDefault(context, "");
	}

	/**
	 * 获取sign，如果apk没有嵌入sign，则返回默认值。
	 * @param defaultSign 默认值。
	 */
	public static String getSignOrDefault(Context context, String defaultSign) {
		if (!TextUtils.isEmpty(cachedSign)) {
			return cachedSign;
		}

		cachedSign = loadSavedSign(context);
		if (!TextUtils.isEmpty(cachedSign)) {
			return cachedSign;
		}

		cachedSign = readSignFromApk(context, KEY_SIGN);
		if (!TextUtils.isEmpty(cachedSign)) {
			saveSign(context, cachedSign);
			return cachedSign;
		}

		return defaultSign;
	}

	private static String readSignFromApk(Context context, String signKey) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String appName = appInfo.sourceDir;
		String prefix = "META-INF/"+signKey;
		String sid = "";
		ZipFile zip = null;
		// Index 2 needs at least three parts: "a;b;c" yields "c", while "a;b" leaves sid
		// unchanged.
		String apkV2Sign = ApkCommentReader.readComment(new File(context.getPackageCodePath()));

		if(apkV2Sign != null){
			String[] splitString = apkV2Sign.split(";");
			if(splitString.length > 2){
				sid = splitString[2];
				LogUtil.log("ApkCommentToolV2 getSign:"+sid);
			}

		}else
		{
			LogUtil.log("ApkCommentToolV2 getSign: "+ null);
		}
		// Runs after the comment lookup, so a second field here overrides the comment value; for
		// example, "x;y" yields "y".
		String apkV2appendData = ApkAppendDataReader.readAppendData(new File(context.getPackageCodePath()),"YOUR_APPEND_DATA_KEY");
		if(apkV2appendData != null){
			String[] splitString = apkV2appendData.split(";");
			if(splitString.length > 1){
				sid = splitString[1];
				LogUtil.log("ApkAppendDataTool getSign:"+sid);
			}

		}else
		{
			LogUtil.log("ApkAppendDataTool getSign: "+ null);
		}

		// The ZIP scan is only a fallback, reached when neither reader produced a non-empty value.
		if (sid == null || TextUtils.isEmpty(sid)) {
			String entryName = "";
			try {
				zip = new ZipFile(appName);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				String name;
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					name = entry.getName();
					if (name.startsWith(prefix)) {
						entryName = name;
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

			// Unlike the sid reader, this leaves sid as it was (empty on this path) when there is
			// no underscore; META-INF/cztsign_42 gives "42".
			String[] list = entryName.split("_");
			if (list != null && list.length >= 2) {
				sid = entryName.substring(list[0].length() + 1);
			}
		}



		return sid;
	}




	private static void saveSign(Context context, String sign) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SIGN, sign);
		editor.putInt(KEY_SIGN_VERSION, getVersionCode(context));
		editor.commit();
	}

	private static String loadSavedSign(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int version = getVersionCode(context);

		// Without a readable version code a saved sign cannot be matched to this build, so it is
		// ignored.
		if (version == -1) {
			return "";
		}

		int savedVersion = sharedPreferences.getInt(KEY_SIGN_VERSION, -1);
		if (savedVersion == -1) {
			return "";
		}

		if (version != savedVersion) {
			return "";
		}

		return sharedPreferences.getString(KEY_SIGN, "");
	}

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
