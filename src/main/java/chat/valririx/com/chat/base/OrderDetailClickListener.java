package chat.valririx.com.chat.base;

/**
 * Tap on the order link of a system message.
 */
public interface OrderDetailClickListener {
    void onOrderDetailClick(String content);
}
