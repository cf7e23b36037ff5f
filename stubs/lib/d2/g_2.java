// Stand-in for Guava's array-backed immutable list (RegularImmutableList: a fixed list over the first entries of an
// array), only the members this app calls.
package d2;

import java.util.AbstractList;

public final class g_2 extends AbstractList<Object> {
    public final Object[] array;
    public final int size;

    public g_2(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public Object get(int i) {
        if (i >= size) throw new IndexOutOfBoundsException("Index " + i);
        return array[i];
    }

    @Override
    public int size() {
        return size;
    }
}
