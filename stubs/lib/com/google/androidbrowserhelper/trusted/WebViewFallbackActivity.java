// Stand-in for the Android browser helper's WebView fallback (WebViewFallbackActivity), only the members this
// app uses: it shows the link it is given in a WebView.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.trusted.FallbackWebViewClient;

import chat.elias.app.R;

import java.util.ArrayList;

public class WebViewFallbackActivity extends Activity {
    public static int e;
    /** The launch link. */
    public Uri a;
    /** The toolbar colour for links opened outside. */
    public int b;
    public WebView c;
    /** Origins besides the launch link's that stay in the WebView. */
    public final ArrayList d = new ArrayList();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        a = getIntent().getData();
        b = getColor(R.color.bar);
        c = new WebView(this);
        c.setWebViewClient(new FallbackWebViewClient(0, this));
        WebSettings settings = c.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setContentView(c);
        c.loadUrl(a.toString());
    }
}
