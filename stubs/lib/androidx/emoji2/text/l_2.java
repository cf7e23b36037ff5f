// Stand-in for androidx emoji2's load callback, only the members this app calls: a failure is passed on and
// the loading executor shut down.
package androidx.emoji2.text;

import app.call.support.ApiClient;

import java.util.concurrent.ThreadPoolExecutor;

public final class l_2 extends ApiClient {
    public final ApiClient callback;
    public final ThreadPoolExecutor executor;

    public l_2(ApiClient callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            callback.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
