package chat.valririx.com.chat.base;

/**
 * Action of the left button of a host alert.
 */
public interface LeftButtonBlock {
    void invoke();
}
