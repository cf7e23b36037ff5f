// Stand-in for Play services' task completion source (TaskCompletionSource), only what this app uses: its task.
package z1;

public final class i_2 {
    public final o_2 a = new o_2();
}
