// Stand-in for the browser library's stored verification token (its serialized bytes), only the member this
// app reads.
package app.browser;

public final class TokenBytes {
    public byte[] bytes;
}
