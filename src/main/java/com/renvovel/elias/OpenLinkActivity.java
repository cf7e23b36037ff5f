/*
 * Unwraps an elias-link URI whose url query parameter carries a web address, opens that address in
 * a browsable activity, then finishes. Addresses other than http or https with a host are dropped,
 * and a failed start shows a toast with the host.
 */
package com.renvovel.elias;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class OpenLinkActivity extends Activity {

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        Intent intent = getIntent();
        Uri tapped = null;
        Uri wrapped = intent == null ? null : intent.getData();

        // isHierarchical comes first because getQueryParameter throws on opaque URIs.
        if (wrapped != null && wrapped.isHierarchical() &&
            "elias-link".equals(wrapped.getScheme())) {
            String raw = wrapped.getQueryParameter("url");

            if (raw != null) {
                // Only http and https links with a host are opened
                Uri link = Uri.parse(raw).normalizeScheme();
                String scheme = link.getScheme();

                if (("https".equals(scheme) || "http".equals(scheme))
                    && link.getHost() != null
                    && !link.getHost().isEmpty()) {
                    tapped = link;
                }
            }
        }

        if (tapped != null) {
            // BROWSABLE keeps it to activities that open web links
            Intent open = new Intent(Intent.ACTION_VIEW, tapped)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(open);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(
                    getApplicationContext(),
                    "Nothing on this phone opens " + tapped.getHost(),
                    Toast.LENGTH_LONG
                ).show();
            }
        }

        // Finishing in every branch leaves no screen of this activity behind.
        finish();
    }

}
