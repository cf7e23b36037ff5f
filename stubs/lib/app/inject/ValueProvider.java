// Stand-in for Firebase components' provider, only the member this app calls.
package app.inject;

public interface ValueProvider {
    Object get();
}
