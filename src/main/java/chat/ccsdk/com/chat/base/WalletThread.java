package chat.ccsdk.com.chat.base;

import android.os.Handler;
import android.os.Looper;

import chat.valririx.com.chat.base.CallbackFutureTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named background executors of the SDK. Results of execute come back on the main thread.
 */
public class WalletThread {

    public enum ID {
        IO,
        COMPUTE
    }

    private static final Map<ID, ExecutorService> executors = new HashMap<>();
    private static Handler mainHandler;
    private static final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    /**
     * Creates the executors; later calls keep the ones already made.
     */
    public static synchronized void init() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        for (ID id : ID.values()) {
            if (!executors.containsKey(id)) {
                executors.put(id, Executors.newSingleThreadExecutor());
            }
        }
    }

    private static synchronized ExecutorService executor(ID id) {
        init();
        return executors.get(id);
    }

    public static void post(ID id, Runnable runnable) {
        executor(id).execute(runnable);
    }

    /**
     * Runs the callable on the named executor and hands its result to the callback on the main
     * thread.
     */
    public static <T> void execute(ID id, Callable<T> callable, ResultCallback<T> callback) {
        executor(id).execute(new CallbackFutureTask<>(callable, callback, mainExecutor));
    }
}
