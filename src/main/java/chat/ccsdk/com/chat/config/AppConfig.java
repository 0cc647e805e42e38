package chat.ccsdk.com.chat.config;

/**
 * Values of the host app sent along with user data.
 */
public class AppConfig {
    public static String channel = "mobile";
    public static String appName = "";
}
