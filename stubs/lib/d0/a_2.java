// Stand-in for an androidx colour bar description (a side, as 1 left, 2 top, 4 right, 8 bottom, and its
// colour), only the members this app calls.
package d0;

public final class a_2 {
    public final int side;
    public final int color;

    public a_2(int side, int color) {
        this.side = side;
        this.color = color;
    }
}
