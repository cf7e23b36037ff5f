// Stand-in for Play services' task (com.google.android.gms.tasks.Task): a result or a failure, set once; only
// the members this app calls.
package z1;

import java.util.concurrent.CompletableFuture;

public class o_2 extends CompletableFuture<Object> {
    public void setException(Exception failure) {
        completeExceptionally(failure);
    }
}
