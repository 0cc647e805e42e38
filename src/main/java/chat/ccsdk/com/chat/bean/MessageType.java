package chat.ccsdk.com.chat.bean;

/**
 * Kinds of host-supplied texts and alerts (see Session.getMessageProvider()).
 */
public enum MessageType {
    /**
     * The alert shown when the user leaves the chat.
     */
    CT_AlertOnQuit
}
