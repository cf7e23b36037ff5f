// Stand-in for the concurrent-futures resolvable future, only what this app reaches: its value, set once.
package app.threads;

public final class TaskFuture {
    public volatile Object value;
}
