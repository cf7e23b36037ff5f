// Stand-in for Kotlin's shared empty list, only the member this app reads.
package app.collections;

import java.util.Collections;
import java.util.List;

public final class EmptyListHolder {
    public static final List EMPTY = Collections.emptyList();
}
