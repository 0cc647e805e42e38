package chat.ccsdk.com.chat.config;

/**
 * Chat SDK state shared by its screens. imageDir is the folder for the chat's media files.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public String imageDir;

    public static SessionManager getInstance() {
        return INSTANCE;
    }
}
