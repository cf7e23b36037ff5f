// Stand-in for androidx emoji2's font request loader, only the members this app calls: on its executor it
// fetches the emoji font from the font provider and keeps the typeface; a failure goes to the callback.
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import app.call.support.ApiClient;

import java.util.concurrent.Executor;

public final class q_2 implements j_2 {
    public final Object d_2 = new Object();
    public Executor f;
    public final Context context;
    public final FontRequest request;
    public Typeface typeface;

    public q_2(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void a(ApiClient callback) {
        Executor executor;
        synchronized (d_2) {
            executor = f;
        }
        executor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                typeface = FontsContract.buildTypeface(context, null, result.getFonts());
            } catch (Throwable th) {
                callback.onFailed(th);
            }
        });
    }
}
