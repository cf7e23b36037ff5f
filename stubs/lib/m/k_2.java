// Stand-in for androidx.collection's SimpleArrayMap, only what this app uses: a map.
package m;

import java.util.HashMap;

public class k_2 extends HashMap<String, Object> {
    public k_2(int capacity) {
        super(capacity);
    }
}
