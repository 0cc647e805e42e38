package chat.ccsdk.com.chat.constants;

/**
 * Folders the SDK writes to. mediaDir is the public folder for saved media.
 */
public class AppPaths {
    public static String mediaDir;
}
