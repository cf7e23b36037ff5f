// Stand-in for the resolvable future's internals, only the members this app calls: the stand-in for a null
// result, the set-once step and the completion.
package app.concurrent;

import app.threads.TaskFuture;

public final class FutureState {
    public static final Object NULL_VALUE = new Object();
    public static final FutureState ATOMIC = new FutureState();

    /** Sets the value only while it is still the expected one. */
    public boolean compareAndSetValue(TaskFuture future, Object expected, Object value) {
        synchronized (future) {
            if (future.value != expected) {
                return false;
            }
            future.value = value;
            return true;
        }
    }

    /** Wakes the threads waiting on the future. */
    public static void complete(TaskFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
