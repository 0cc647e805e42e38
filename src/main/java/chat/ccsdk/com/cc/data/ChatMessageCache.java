package chat.ccsdk.com.cc.data;

import java.util.HashMap;
import java.util.Map;

import chat.Chat;

/**
 * Hands payment big cards and their templates from ChatVM to BigCardActivity in memory.
 */
public class ChatMessageCache {
    private static final ChatMessageCache INSTANCE = new ChatMessageCache();

    private final Map<String, Chat.ContentBigCard> bigCards = new HashMap<>();
    private final Map<String, Chat.ContentTemplateResponse> templates = new HashMap<>();

    public static ChatMessageCache getInstance() {
        return INSTANCE;
    }

    private static String key(String merchantId, int contentTypeId) {
        return merchantId + "/" + contentTypeId;
    }

    public synchronized void putBigCard(String merchantId, int contentTypeId, Chat.ContentBigCard card) {
        bigCards.put(key(merchantId, contentTypeId), card);
    }

    /**
     * The card, or null when none is cached; remove drops it from the cache.
     */
    public synchronized Chat.ContentBigCard takeBigCard(String merchantId, int contentTypeId, boolean remove) {
        String key = key(merchantId, contentTypeId);
        return remove ? bigCards.remove(key) : bigCards.get(key);
    }

    public synchronized void putTemplate(String templateId, Chat.ContentTemplateResponse template) {
        templates.put(templateId, template);
    }

    public synchronized Chat.ContentTemplateResponse takeTemplate(String templateId, boolean remove) {
        return remove ? templates.remove(templateId) : templates.get(templateId);
    }

    /**
     * The chat screen that filled the cache is gone: nothing is waiting for its entries.
     */
    public synchronized void clear() {
        bigCards.clear();
        templates.clear();
    }
}
