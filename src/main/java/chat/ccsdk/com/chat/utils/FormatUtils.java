/*
 * Date and number formatting helpers using the Chinese or US locale. Fixed-pattern formatters are
 * created on their first call, kept in static fields and reused on later calls; timestamps are
 * formatted in the device's default time zone. formatCurrency, formatNumberEnglish and
 * formatNumber build a new formatter on each call and choose the number of decimals from the size
 * of the value. formatWithRounding clones the shared eight-decimal formatter, so changing its
 * rounding mode does not affect other callers.
 */
package chat.ccsdk.com.chat.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    private static NumberFormat format6;
    private static NumberFormat format8;
    private static NumberFormat format2;
    private static NumberFormat percentFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat dateMinuteFormat;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat yearMonthFormat;
    private static SimpleDateFormat monthDayFormat;
    /**
     * getSimpleName of NumberFormat, so the value is "NumberFormat".
     */
    public static final String TAG = NumberFormat.class.getSimpleName();

    /**
     * Uses Chinese grouping with up to six decimals and drops trailing zeros.
     */
    public static NumberFormat getFormat6() {
        if (format6 == null) {
            synchronized (FormatUtils.class) {
                format6 = NumberFormat.getNumberInstance(Locale.CHINA);
                format6.setMaximumFractionDigits(6);
            }
        }
        return format6;
    }

    public static NumberFormat getFormat8() {
        if (format8 == null) {
            synchronized (FormatUtils.class) {
                format8 = NumberFormat.getNumberInstance(Locale.CHINA);
                format8.setMaximumFractionDigits(8);
            }
        }
        return format8;
    }

    public static NumberFormat getFormat2() {
        if (format2 == null) {
            synchronized (FormatUtils.class) {
                format2 = NumberFormat.getNumberInstance(Locale.CHINA);
                format2.setMaximumFractionDigits(2);
            }
        }
        return format2;
    }

    /**
     * Always shows two decimals and adds "+" before positive values, so 0.1234 prints as
     * "+12.34%".
     */
    public static NumberFormat getPercentFormat() {
        if (percentFormat == null) {
            synchronized (FormatUtils.class) {
                percentFormat = NumberFormat.getPercentInstance(Locale.CHINA);
                percentFormat.setMaximumFractionDigits(2);
                percentFormat.setMinimumFractionDigits(2);
                ((DecimalFormat) percentFormat).setPositivePrefix("+");
            }
        }
        return percentFormat;
    }

    public static String formatUnixSeconds(long unixSeconds) {
        // Seconds are converted to milliseconds first, so 1 becomes 1000 ms.
        return formatDateTime(unixSeconds * 1000);
    }

    public static String formatDateTime(long timestamp) {
        if (dateTimeFormat == null) {
            synchronized (FormatUtils.class) {

                dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
        }
        return dateTimeFormat.format(new Date(timestamp));
    }

    public static String formatDateMinute(long timestamp) {
        if (dateMinuteFormat == null) {
            synchronized (FormatUtils.class) {
                dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            }
        }
        return dateMinuteFormat.format(new Date(timestamp));
    }

    public static String formatDate(long timestamp) {
        if (dateFormat == null) {
            synchronized (FormatUtils.class) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            }
        }
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Values below 1 in absolute size keep up to 6 decimals, values below 100 keep up to 4, and
     * larger values keep 2. At least 2 are always shown. For example, 12.3456789 prints with 4
     * decimals as 12.3457, and 0.5 prints as 0.50, each with the yuan symbol.
     */
    public static String formatCurrency(double value) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA);
        double absValue = value < 0 ? -value : value;

        if (absValue < 1.0) {
            numberFormat.setMaximumFractionDigits(6);
        } else if (absValue < 100.0) {
            numberFormat.setMaximumFractionDigits(4);
        } else {
            numberFormat.setMaximumFractionDigits(2);
        }
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format(value);
    }

    public static String formatNumberEnglish(double value) {
        // US grouping, so 1234567.891 is at or above 100 and prints as "1,234,567.89".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        double absValue = value < 0 ? -value : value;

        if (absValue < 1.0) {
            numberFormat.setMaximumFractionDigits(6);
        } else if (absValue < 100.0) {
            numberFormat.setMaximumFractionDigits(4);
        } else {
            numberFormat.setMaximumFractionDigits(2);
        }
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format(value);
    }

    public static String formatNumber(double value) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.CHINA);
        double absValue = value < 0 ? -value : value;

        if (absValue < 1.0) {
            numberFormat.setMaximumFractionDigits(6);
        } else if (absValue < 100.0) {
            numberFormat.setMaximumFractionDigits(4);
        } else {
            numberFormat.setMaximumFractionDigits(2);
        }
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format(value);
    }

    /**
     * Trailing zeros are dropped because the minimum is 0 decimals, so 3.0 prints without any
     * decimals.
     */
    public static String formatCurrencyCompact(double value) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA);
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format(value);
    }

    /**
     * Formats with a copy of the shared eight-digit formatter, e.g. 1.123456789
     * with DOWN gives "1.12345678" and with HALF_UP gives "1.12345679".
     */
    public static String formatWithRounding(double value, RoundingMode mode) {
        NumberFormat numberFormat = (NumberFormat) getFormat8().clone();
        RoundingMode prevRoundingMode = numberFormat.getRoundingMode();
        numberFormat.setRoundingMode(mode);
        String valueString = numberFormat.format(value);
        // Restores the mode on the clone only; the shared formatter was never changed.
        numberFormat.setRoundingMode(prevRoundingMode);
        return valueString;
    }

    public static String toUpperCaseLocale(String string) {
        return string.toUpperCase(Locale.CHINA);
    }

    public static String toLowerCaseLocale(String string) {
        return string.toLowerCase(Locale.CHINA);
    }

    public static String formatYearMonth(long timestamp) {
        if (yearMonthFormat == null) {
            synchronized (FormatUtils.class) {
                yearMonthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            }
        }
        return yearMonthFormat.format(new Date(timestamp));
    }

    public static String formatMonthDay(long timestamp) {
        if (monthDayFormat == null) {
            synchronized (FormatUtils.class) {
                // Despite the field name, the pattern also includes hours and minutes.
                monthDayFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            }
        }
        return monthDayFormat.format(new Date(timestamp));
    }

}
