// Stand-in for androidx's insets value (androidx.core.graphics.Insets), only the member this app calls.
package app.graphics;

public final class EdgeInsets {
    public EdgeInsets(int left, int top, int right, int bottom) {
    }

    public static EdgeInsets of(int left, int top, int right, int bottom) {
        return new EdgeInsets(left, top, right, bottom);
    }
}
