// Stand-in for the Android browser helper's launcher activity (LauncherActivity), only the members this app
// calls: it opens the launch link as a trusted web activity in a browser that offers Custom Tabs, or in the
// WebView fallback when there is none, and tells a() how the launch went.
package app.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import app.browser.TrustedIntentBuilder;

import chat.elias.app.R;

import e2.b_2;

import java.util.List;

public abstract class d extends Activity {
    /** States told to a(): 1 launching, 2 handed to the browser, 3 opened in the WebView fallback. */
    public abstract b_2 a();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Uri link = getIntent().getData() != null ? getIntent().getData() : Uri.parse(getString(R.string.launchUrl));
        b_2 listener = a();
        listener.onStateChanged(1);
        List<ResolveInfo> browsers = getPackageManager().queryIntentServices(new Intent("android.support.customtabs.action.CustomTabsService"), 0);
        if (browsers.isEmpty()) {
            new FallbackStrategy().launch(this, new TrustedIntentBuilder(link), null, null);
            listener.onStateChanged(3);
        } else {
            new TrustedActivityBase(this, browsers.get(0).serviceInfo.packageName, null, null).launchIntent(new TrustedIntentBuilder(link), null);
            listener.onStateChanged(2);
        }
        finish();
    }
}
