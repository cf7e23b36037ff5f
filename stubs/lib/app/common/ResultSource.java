// Stand-in for a task's result callable, only the member this app calls.
package app.common;

public interface ResultSource {
    Object compute() throws Exception;
}
