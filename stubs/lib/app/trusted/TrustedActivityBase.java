// Stand-in for the Android browser helper's trusted web activity launcher (TwaLauncher), only the members this
// app calls: it starts a trusted web activity in the given browser package.
package app.trusted;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.browser.TrustedIntentBuilder;
import app.calls.CallInfo;
import app.scheduling.UpdateCheckResult;

import chat.elias.app.R;

public class TrustedActivityBase {
    public final Context context;
    public final String packageName;
    /** The browser session; this stand-in opens none. */
    public CallInfo session;

    public TrustedActivityBase(Context context, String packageName, Integer sessionId, TrustedAppBootstrap tokenStore) {
        this.context = context;
        this.packageName = packageName;
    }

    /** The launch as (intent, options); subclasses may change it. */
    public UpdateCheckResult configureIntent(UpdateCheckResult options) {
        return options;
    }

    public void launchIntent(TrustedIntentBuilder builder, Runnable done) {
        UpdateCheckResult options = configureIntent(new UpdateCheckResult(builder.build().setPackage(packageName), null, null, 0));
        context.startActivity((Intent) options.second, (Bundle) options.third);
        if (done != null) done.run();
    }

    /** Opens the app's launch link. */
    public void launch() {
        launchIntent(new TrustedIntentBuilder(Uri.parse(context.getString(R.string.launchUrl))), null);
    }
}
