/*
 * Checks that WalletThread.execute runs a Callable off the main thread and delivers its result to
 * a ResultCallback on the main looper's thread.
 */
package chat.ccsdk.com.chat.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletThreadTest {

    /** The task runs on the IO thread; its result comes back on the main thread. */
    @Test
    public void executeDeliversOnTheMainThread() throws Exception {
        // One-element arrays let the anonymous classes write back their results: threads[0] is the
        // task's thread and threads[1] is the callback's.
        final Thread[] threads = new Thread[2];
        final String[] results = new String[1];
        final CountDownLatch posted = new CountDownLatch(1);
        WalletThread.execute(WalletThread.ID.IO, new Callable<String>() {
            @Override
            public String call() {
                threads[0] = Thread.currentThread();
                return "done";
            }
        }, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                threads[1] = Thread.currentThread();
                results[0] = result;
            }
        });
        // The test waits for this later IO task as a sign that the earlier one has run, which
        // holds when IO tasks run in the order they were submitted.
        WalletThread.post(WalletThread.ID.IO, new Runnable() {
            @Override
            public void run() {
                posted.countDown();
            }
        });
        posted.await(5, TimeUnit.SECONDS);
        // Draining the main looper runs the callback that execute posted there.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("done", results[0]);
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }
}
