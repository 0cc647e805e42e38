package com.callenia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtil
{
	/**
	 * Returns true whenever the lookup does not throw IllegalArgumentException. The installer name
	 * itself is discarded, so a null result still counts.
	 */
	public static boolean hasInstallerPackage(Context context, String s)
	{
		boolean flag;
		PackageManager packagemanager;
		flag = false;
		packagemanager = context.getPackageManager();
		try
		{
			packagemanager.getInstallerPackageName(s);
		} catch (IllegalArgumentException illegalargumentexception)
		{
			return flag;
		}
		return true;
	}

	public static String getSystemProperty(Context context, String s)
	{
		try
		{
			// Loaded by reflection because SystemProperties is not part of the public SDK.
			Class clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
			return (String)clazz.getMethod("get", new Class[]{
				java.lang.String.class
			}).invoke(clazz, new Object[]{
				new String(s)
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
