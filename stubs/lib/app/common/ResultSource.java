// Stand-in for the callable that Play services' Tasks.call runs for a task's result, only the member this app calls.
package app.common;

public interface ResultSource {
    Object compute() throws Exception;
}
