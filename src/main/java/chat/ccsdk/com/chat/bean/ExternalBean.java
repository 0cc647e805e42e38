package chat.ccsdk.com.chat.bean;

/**
 * Payload of an EXTERNAL message: {"type": "...", "content": "..."}; content is often JSON itself.
 */
public class ExternalBean {
    public String type;
    public String content;
}
