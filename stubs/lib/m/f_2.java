// Stand-in for androidx.collection's ArrayMap, only what this app uses: a map made with a capacity.
package m;

public final class f_2 extends k_2 {
    public f_2(int capacity) {
        super(capacity);
    }
}
