package chat.valririx.com.chat.base;

import chat.ccsdk.com.chat.bean.MessageType;
import chat.valririx.com.chat.bean.Message;

/**
 * Texts and alerts the host supplies per message type.
 */
public interface MessageProvider {

    Entry get(MessageType type);

    /**
     * What the host supplies for one type.
     */
    interface Entry {
        Message getMessage();
    }
}
