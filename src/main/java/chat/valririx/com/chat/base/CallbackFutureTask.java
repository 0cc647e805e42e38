/*
 * Runs a Callable as a FutureTask and, once it completes without cancellation, posts the result to
 * a ResultCallback on the supplied Executor, so the callback runs on that executor's thread rather
 * than the worker's. Failures from the task or the callback are rethrown as RuntimeException.
 */
package chat.valririx.com.chat.base;

import chat.ccsdk.com.chat.base.ResultCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/** FutureTask that hands its result to a callback on the given executor when the task is done */
public class CallbackFutureTask<V> extends FutureTask<V> {

  private ResultCallback<V> callback = null;
  private Executor executor = null;

  public CallbackFutureTask(Callable<V> callable, ResultCallback<V> callback, Executor executor) {
    super(callable);
    // Both collaborators are required up front because done() uses them with no further null
    // handling.
    if (callback == null || executor == null) {
      throw new NullPointerException();
    }
    this.callback = callback;
    this.executor = executor;
  }

  @Override
  protected void done() {
    try {
      // A cancelled task has no result, and get() would throw CancellationException, so the
      // callback is skipped.
      if (isCancelled()) {
        return;
      }
      // done() runs only after completion, so get() returns at once instead of blocking.
      final V result = get();
      executor.execute(
          new Runnable() {
            public void run() {
              ResultCallback<V> listener = callback;
              if (listener == null) {
                return;
              }
              try {
                listener.onResult(result);
              } catch (RuntimeException e) {
                throw e;
              } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
              }
            }
          });
    } catch (InterruptedException | ExecutionException e) {
      // The cause is unwrapped so the RuntimeException carries the task's own exception and
      // message rather than the ExecutionException wrapper.
      throw new RuntimeException(e.getCause().getMessage(), e.getCause());
    }
  }
}
