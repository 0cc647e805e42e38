/*
 * Formats epoch milliseconds with the given pattern in the default locale and time zone.
 */
package com.bravinia.image;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for file names.
 */
public class TimeFormatter {
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
