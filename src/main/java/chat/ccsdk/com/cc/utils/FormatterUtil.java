package chat.ccsdk.com.cc.utils;

import java.util.Locale;

/**
 * Timer text.
 */
public class FormatterUtil {
    /**
     * Milliseconds as minutes and seconds, e.g. 125000 gives "02:05".
     */
    public static String formatDateShowMSTimer(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
