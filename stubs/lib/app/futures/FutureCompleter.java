// Stand-in for the concurrent-futures completer, only the members this app calls: its future and failing it.
package app.futures;

import app.concurrent.FutureState;
import app.threads.TaskFuture;

public final class FutureCompleter {
    public TaskFuture future;

    /** Unless the future is done already, its value becomes the failure. */
    public void setException(Throwable failure) {
        if (FutureState.ATOMIC.compareAndSetValue(future, null, failure)) {
            FutureState.complete(future);
        }
    }
}
