/*
 * A WebViewClient shared by three kinds of owner, with the `kind` code choosing the branch in each
 * callback: 0 for a WebViewFallbackActivity, 1 for a Shell, and any other value for a popup window
 * opened through a ShellChromeClient. For kind 0, navigations that leave the allowed origins go to
 * an external activity, and a renderer crash rebuilds the WebView and reloads the activity's Uri.
 * For kind 1, the callbacks keep the Shell's state in step with the page: current URL, readiness
 * flags, injected settle and media scripts, and microphone service shutdown. Also for kind 1,
 * renderer losses lead to a reload, or to a manual reload screen when they repeat. For other
 * kinds, only the WebResourceRequest overload acts: it hands the popup's URL to the shell. `owner`
 * must be of the type its kind expects, because every branch casts it without checking.
 */
package app.trusted;

import app.insets.IntentOptionsPair;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.elias.app.R;

import com.renvovel.elias.MediaService;
import com.renvovel.elias.Shell;
import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;

import java.util.ArrayList;

import app.tabs.ActivityOptionsBuilder;
import app.call.support.OfflineDismissListener;
import app.call.support.ShellChromeClient;
import app.ui.ToolbarColorParams;

public final class FallbackWebViewClient extends WebViewClient {
    /**
     * Branch selector for every callback: 0 and 1 have their own handling, and any other value
     * falls to the default branches.
     */
    public final int kind;
    /**
     * Cast per kind to WebViewFallbackActivity, Shell or ShellChromeClient, so a mismatched pair
     * fails with ClassCastException on the first callback.
     */
    public final Object owner;

    public FallbackWebViewClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Opens the uri outside the WebView unless it is a data uri or belongs to the
     * launch origin or one of the extra origins.
     */
    public boolean launchExternalUri(Uri uri) {
        // Returns true only when an external activity was started; false lets the WebView load the
        // uri itself, which also covers the failed launch below.
        WebViewFallbackActivity webViewFallbackActivity = (WebViewFallbackActivity) this.owner;
        Uri launchUri = webViewFallbackActivity.a;
        // Data uris and uris matching the activity's own Uri stay in the WebView without checking
        // the list.
        if (!"data".equals(uri.getScheme()) && !DownloadFiles.sameOrigin(uri, launchUri)) {
            ArrayList extraOrigins = webViewFallbackActivity.d;
            int size = extraOrigins.size();
            for (int i = 0; i < size; i++) {
                // Any single matching entry keeps the navigation inside the WebView; an empty list
                // sends every other origin outside.
                if (DownloadFiles.sameOrigin((Uri) extraOrigins.get(i), uri)) {
                    return false;
                }
            }
            try {
                ActivityOptionsBuilder newActivityOptionsBuilder = new ActivityOptionsBuilder();
                int color = webViewFallbackActivity.b;
                ((ToolbarColorParams) newActivityOptionsBuilder.colorParams).toolbarColor = color | -16777216;
                IntentOptionsPair options = newActivityOptionsBuilder.build();
                Intent intent = (Intent) options.first;
                intent.setData(uri);
                webViewFallbackActivity.startActivity(intent, (Bundle) options.second);
                return true;
            } catch (ActivityNotFoundException unused) {
                Log.e("WebViewFallbackActivity", String.format("ActivityNotFoundException while launching '%s'", uri));
                return false;
            }
        }
        return false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        switch (this.kind) {
            case 1:
                ((Shell) this.owner).currentUrl = url;
                return;
            default:
                super.doUpdateVisitedHistory(webView, url, isReload);
                return;
        }
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        switch (this.kind) {
            case 1:
                com.renvovel.elias.Shell.logMark("page drawn");
                Shell shell = (Shell) this.owner;
                // From here the page counts as drawn, so snapshots may be taken, and
                // lastSettleTime gives the shell's settle checks their starting point.
                shell.snapshotEnabled = true;
                shell.lastSettleTime = SystemClock.uptimeMillis();
                // Installs once per page a MutationObserver that records the time of the last node
                // addition or removal. It also defines window.__eliasSettle, which returns "boot:"
                // while a #boot element exists or a .cv-scroll has no .cv-row, and "live:"
                // otherwise, followed by the milliseconds since that last change.
                webView.evaluateJavascript("(function(){if(window.__eliasSettle)return;var last=performance.now();new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){if(ms[i].addedNodes.length||ms[i].removedNodes.length){last=performance.now();return;}}}).observe(document.documentElement,{childList:true,subtree:true});window.__eliasSettle=function(){var own=!document.getElementById('boot')&&(!document.querySelector('.cv-scroll')||!!document.querySelector('.cv-row'));return(own?'live:':'boot:')+Math.round(performance.now()-last);};})()", null);
                // Wraps getUserMedia to track the audio tracks it returns and calls
                // EliasAndroid.media only when the count of live tracks crosses zero in either
                // direction. Stopped or ended tracks trigger a recount, and a 5-second interval
                // catches any other changes.
                webView.evaluateJavascript("(function(){var md=navigator.mediaDevices;if(window.__eliasMedia||!md||!md.getUserMedia)return;window.__eliasMedia=1;var live=new Set(),on=false;function tell(){var n=0;live.forEach(function(t){if(t.readyState==='live')n++;else live.delete(t);});if((n>0)!==on){on=n>0;try{EliasAndroid.media(on);}catch(e){}}}var stop=MediaStreamTrack.prototype.stop;MediaStreamTrack.prototype.stop=function(){stop.call(this);setTimeout(tell,0);};var gum=md.getUserMedia.bind(md);md.getUserMedia=function(c){return gum(c).then(function(s){s.getAudioTracks().forEach(function(t){live.add(t);t.addEventListener('ended',tell);});tell();return s;});};setInterval(tell,5000);})()", null);
                // Runs after the timestamp and both scripts are in place, so the check sees the
                // fresh state.
                shell.checkSettled();
                return;
            default:
                super.onPageCommitVisible(webView, url);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        switch (this.kind) {
            case 1:
                Shell shell = (Shell) this.owner;
                // Every navigation start clears readiness until the new page commits.
                shell.pageReady = false;
                // A new page cannot keep the old page's microphone use, so the media service is
                // stopped; the flag check keeps later page starts from repeating this.
                if (shell.mediaActive) {
                    shell.mediaActive = false;
                    MediaService.micActive = false;
                    Service mediaService = MediaService.instance;
                    if (mediaService != null) {
                        mediaService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        mediaService.stopSelf();
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onPageStarted(webView, url, favicon);
                return;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.kind) {
            case 0:
                ViewGroup viewGroup = (ViewGroup) webView.getParent();
                // The dead view is detached and destroyed before its replacement is made from the
                // same context.
                viewGroup.removeView(webView);
                webView.destroy();
                WebViewFallbackActivity webViewFallbackActivity = (WebViewFallbackActivity) this.owner;
                WebView freshWebView = new WebView(webView.getContext());
                webViewFallbackActivity.c = freshWebView;
                // The fresh view reuses this client, so later navigations and crashes are handled
                // the same way.
                freshWebView.setWebViewClient(this);
                // Only these four settings are applied to the replacement here.
                WebSettings settings = webViewFallbackActivity.c.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setMediaPlaybackRequiresUserGesture(false);
                viewGroup.addView(webViewFallbackActivity.c);
                Toast.makeText(webView.getContext(), "Recovering from crash", Toast.LENGTH_LONG).show();
                webViewFallbackActivity.c.loadUrl(webViewFallbackActivity.a.toString());
                // Returning true reports the crash as handled, so the WebView does not end the app
                // process.
                return true;
            case 1:
                Shell shell = (Shell) this.owner;
                boolean didCrash = renderProcessGoneDetail.didCrash();
                com.renvovel.elias.Shell.logMark("renderer gone" + (didCrash ? " (crashed)" : ""));
                // Losses of any other view, such as a popup, are acknowledged without touching the
                // shell's layout or state.
                if (webView == shell.webView) {
                    shell.contentLayout.removeView(webView);
                    webView.destroy();
                    shell.webView = null;
                    shell.snapshotEnabled = false;
                    shell.pageReady = false;
                    ImageView imageView = shell.snapshotView;
                    if (imageView != null) {
                        shell.contentLayout.removeView(imageView);
                        shell.snapshotView = null;
                    }
                    // The page's status bar color is cleared and the shell's default color is
                    // shown until a page sets a new one.
                    shell.pageStatusBarColor = 0;
                    shell.applyStatusBarColor(shell.getColor(R.color.shell_status));
                    if (shell.mediaActive) {
                        shell.mediaActive = false;
                        MediaService.micActive = false;
                        Service mediaService = MediaService.instance;
                        if (mediaService != null) {
                            mediaService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                            mediaService.stopSelf();
                        }
                    }
                    // Before the shell has started, the loss only marks that a first start is
                    // still due, and no page is reopened here.
                    if (!shell.started) {
                        shell.firstStart = true;
                    } else {
                        // Show a manual reload screen after three renderer losses within a minute
                        long uptimeMillis = SystemClock.uptimeMillis();
                        shell.rendererLossTimes.addLast(Long.valueOf(uptimeMillis));
                        // Entries older than 60 seconds are dropped. Example: with losses at 0 s
                        // and 30 s and a new one at 70 s, the 0 s entry is 70000 ms old and is
                        // removed, which leaves two entries and leads to a reload.
                        while (!shell.rendererLossTimes.isEmpty() && uptimeMillis - ((Long) shell.rendererLossTimes.peekFirst()).longValue() > 60000) {
                            shell.rendererLossTimes.removeFirst();
                        }
                        if (shell.rendererLossTimes.size() >= 3) {
                            LinearLayout linearLayout = new LinearLayout(shell);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.setPadding(48, 48, 48, 48);
                            TextView textView = new TextView(shell);
                            textView.setText("Elias stopped while showing this page");
                            textView.setGravity(Gravity.CENTER);
                            textView.setPadding(0, 0, 0, 32);
                            Button button = new Button(shell);
                            button.setText("Reload");
                            // The listener receives the layout it was built for, so pressing
                            // Reload can act on this overlay.
                            button.setOnClickListener(new OfflineDismissListener(shell, linearLayout));
                            linearLayout.addView(textView);
                            linearLayout.addView(button);
                            shell.contentLayout.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        } else {
                            // Fewer than three recent losses reopen the launch URL straight away.
                            shell.openPage(shell.resolveLaunchUrl(), false);
                        }
                    }
                }
                return true;
            default:
                return super.onRenderProcessGone(webView, renderProcessGoneDetail);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        switch (this.kind) {
            case 0:
                // The older string overload parses the URL and applies the same origin rule as the
                // request overload.
                return launchExternalUri(Uri.parse(url));
            default:
                return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                return launchExternalUri(webResourceRequest.getUrl());
            case 1:
                Shell shell = (Shell) this.owner;
                android.net.Uri url = webResourceRequest.getUrl();
                // Kind 1 leaves the decision to the shell: true cancels the load in the WebView.
                return shell.handleUrl(url);
            default:
                Uri popupUrl = webResourceRequest.getUrl();
                ShellChromeClient shellChromeClient = (ShellChromeClient) this.owner;
                // A URL the shell does not take is loaded in its main WebView with client
                // parameters added, and it is dropped if that view is null.
                if (!shellChromeClient.shell.handleUrl(popupUrl)) {
                    Shell popupOwner = shellChromeClient.shell;
                    WebView shellWebView = popupOwner.webView;
                    if (shellWebView != null) {
                        shellWebView.loadUrl(popupOwner.withClientParams(popupUrl));
                    }
                }
                // The popup view is destroyed in every case, and true stops it from loading the
                // URL itself.
                webView.destroy();
                return true;
        }
    }
}
