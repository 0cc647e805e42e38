package chat.ccsdk.com.chat.base;

/**
 * Action types the emoticon keyboard reports with a tapped item.
 */
public class BaseConstants {
    /**
     * A built-in emoji: its text goes into the input box.
     */
    public static final int EMOTICON_TYPE = 1;
    /**
     * A big image (sticker) item, sent as a picture rather than typed.
     */
    public static final int TYPE_EMOTICON = 2;
}
