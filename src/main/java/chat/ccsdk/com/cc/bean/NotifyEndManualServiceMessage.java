package chat.ccsdk.com.cc.bean;

/**
 * Content of a NOTIFY_END_MANUAL_SERVICE message: the text shown to the user.
 */
public class NotifyEndManualServiceMessage {
    public String user_text;
}
