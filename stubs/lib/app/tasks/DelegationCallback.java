// Stand-in for Play services' task completion source as the delegation code uses it, only the members this
// app calls: a task completed with a result or a failure.
package app.tasks;

import z1.o_2;

public final class DelegationCallback {
    public final o_2 task = new o_2();

    public void complete(Object result) {
        task.complete(result);
    }

    public void deliver(Object result) {
        task.complete(result);
    }
}
