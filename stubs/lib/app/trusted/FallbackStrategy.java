// Stand-in for the Android browser helper's WebView fallback strategy, only the member this app calls: the
// link opens in WebViewFallbackActivity.
package app.trusted;

import android.content.Context;
import android.content.Intent;

import app.browser.TrustedIntentBuilder;

import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;

public class FallbackStrategy {
    public void launch(Context context, TrustedIntentBuilder builder, String packageName, Runnable done) {
        context.startActivity(new Intent(context, WebViewFallbackActivity.class).setData(builder.uri));
        if (done != null) done.run();
    }
}
