/*
 * Offers two static helpers: one checks whether the package manager recognizes a package name, and
 * the other reads a system property by reflection.
 */
package com.callenia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtil
{
	public static boolean hasInstallerPackage(Context context, String packageName)
	{
		PackageManager packageManager = context.getPackageManager();
		try
		{
			// The returned installer name is ignored; only the IllegalArgumentException, thrown
			// for an unknown package, decides the result.
			packageManager.getInstallerPackageName(packageName);
		} catch (IllegalArgumentException e)
		{
			return false;
		}
		return true;
	}

	public static String getSystemProperty(Context context, String key)
	{
		try
		{
			// android.os.SystemProperties is a hidden class, so its static get(String) method is
			// looked up and invoked reflectively.
			Class clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
			return (String)clazz.getMethod("get", new Class[]{
				java.lang.String.class
			}).invoke(clazz, new Object[]{
				key
			});
		}
		catch(IllegalArgumentException illegalargumentexception)
		{
			throw illegalargumentexception;
		}
		catch(Exception exception)
		{
			throw null;
		}
	}
}
