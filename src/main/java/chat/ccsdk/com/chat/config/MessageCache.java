/*
 * Keeps one process-wide list of pending outgoing rows. add appends, even duplicates, and remove
 * drops the first entry matching by equals, which here means the same instance.
 */
package chat.ccsdk.com.chat.config;

import chat.ccsdk.com.chat.bean.LocalAppMessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Outgoing messages still being prepared (videos being transcoded), kept across chat screens.
 */
public class MessageCache {
    private static final MessageCache INSTANCE = new MessageCache();

    public List<LocalAppMessageBean> messages = new ArrayList<>();

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    public void add(LocalAppMessageBean message) {
        messages.add(message);
    }

    public void remove(LocalAppMessageBean message) {
        messages.remove(message);
    }
}
