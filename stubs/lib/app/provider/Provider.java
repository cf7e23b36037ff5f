// Stand-in for the injection library's provider, only the member this app uses.
package app.provider;

public interface Provider {
    Object get();
}
