/*
 * Detects the device ROM: isMeizu reads Build.MANUFACTURER, while isMiui and getSystemProperty
 * read Android system properties by running the getprop shell command and taking its first output
 * line. A failed read yields null, which isMiui treats like an empty value.
 */
package com.telmezo.dialog;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Description: Utils类-系统Rom检测工具类,一般用于判断是否是某Rom系统 ,或者Rom系统特性功能
 */
public class RomUtils {
    private static final String TAG = "RomUtils";

    /**
     * 检测是否是魅族手机
     */
    public static boolean isMeizu() {
        return Build.MANUFACTURER.contains("");
    }

    /**
     * 检测是否是小米系统
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty(""));
    }

    /**
     * 读取系统配置信息
     *
     * @param propName 属性名
     * @return 属性值，读取失败时返回null
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // getprop prints the value on its first line, and for an unset property that line is
            // empty, which isMiui reads as not MIUI.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read sysprop " + propName, ex);
            // Any failure, including exec being refused, returns null instead of a value.
            return null;
        } finally {
            // Closing again here covers the exception path; a second close on an already closed
            // reader has no effect.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }

}
