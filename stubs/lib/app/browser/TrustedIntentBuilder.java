// Stand-in for the browser library's trusted web activity intent builder, only the members this app calls.
package app.browser;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class TrustedIntentBuilder {
    public final Uri uri;
    /** A splash image handed over with the launch, or null. */
    public Uri splashImage;

    public TrustedIntentBuilder(Uri uri) {
        this.uri = uri;
    }

    public Intent build() {
        Bundle session = new Bundle();
        // A Custom Tabs intent carries a session entry, here without a session.
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).putExtras(session)
            .putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true);
        if (splashImage != null) {
            intent.setClipData(ClipData.newRawUri("splash", splashImage));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
