package chat.valririx.com.chat.base;

/**
 * Action of the right button of a host alert.
 */
public interface RightButtonBlock {
    void invoke();
}
