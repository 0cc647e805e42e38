package chat.ccsdk.com.chat.base;

/**
 * Receives the result of work run elsewhere, for example a WalletThread task.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
