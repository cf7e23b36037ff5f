package com.renvovel.elias;

import app.scheduling.CallbackTask;
import app.scheduling.ReceiverTask;

import app.trusted.BackgroundTask;
import app.trusted.FallbackWebViewClient;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.b_2;

import chat.elias.app.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.setup.CallSetupTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.support.ApiClient;

import app.call.support.ShellActionTask;
import app.call.support.ShellScriptCallback;
import app.call.support.ScreenshotCopyListener;
import app.call.support.TouchForwardListener;
import app.call.support.InsetsListener;
import app.call.support.SessionRequest;
import app.call.support.ShareResultCallback;
import app.call.support.DownloadHandler;
import app.call.support.LiveStateCallback;
import app.call.support.ShellChromeClient;
import app.call.support.JsBridge;
import app.call.support.ClickDispatcher;
import launch.TrustedWebHelper;
import app.call.support.FirstFrameListener;
import app.call.support.UpdateManager;
import app.call.support.WindowInsetsHelper;

/**
 * Native Android shell around the hosted web app.
 */
public class Shell extends Activity {

    private static final int FILE_CHOOSER = 7;
    private static final int MIC_PERMISSION = 8;
    private static final int FILES_PERMISSION = 9;

    private static final String KEY_URL = "url";

    /** Minimum spacing between forced session refreshes. */
    private static final long SESSION_WINDOW = 20_000L;
    private static final long SESSION_MAX_AGE = 120 * 60_000L;
    private static final long SESSION_MARGIN = 60_000L;
    private static final long DELAYED_STOP_MS = 300_000L;

    public static volatile String pageInFront = "";
    public static volatile boolean resumed;

    /** Shared content waiting to be handed to the page. */
    public static String pendingShareId;
    public static Intent pendingShareIntent;

    public WebChromeClient.FileChooserParams fileChooserParams;
    public boolean recreatePending;
    public String stashedText;
    public String stashedName;
    public volatile int signInGeneration;
    public FrameLayout rootLayout;
    public FrameLayout contentLayout;
    public View statusBarView;
    public int statusBarColor;
    public int pageStatusBarColor;
    public int loadAttempts;
    public WebView webView;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /** Screenshot of the last page, shown until the live page has settled. */
    public ImageView snapshotView;
    public boolean snapshotEnabled;
    public long lastSettleTime;
    public String currentUrl = "";
    public ValueCallback<Uri[]> filePathCallback;
    public Uri cameraUri;
    public PermissionRequest pendingPermission;
    public long lastSessionRefresh;
    public long sessionStart;
    public boolean sessionRefreshing;
    public boolean mediaActive;
    public boolean pageReady;
    public boolean darkMode;
    public String pendingUrl;
    public String signInState;
    public String signInVerifier;
    public boolean webReady;
    public boolean started;
    public boolean firstStart;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayDeque rendererLossTimes = new ArrayDeque<>();
    public final ShellActionTask sessionRefreshRunnable = new ShellActionTask(this, 2);
    public final b_2 delayedStopRunnable = new b_2(11, this);
    public final ShellActionTask debounceRunnable = new ShellActionTask(this, 3);

    /** Extracts a safe file name from a Content-Disposition header. */
    public static String fileNameFromDisposition(String disposition) {
        String name = "";
        if (disposition == null) {
            return "";
        }
        Matcher encoded = Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").matcher(disposition);
        try {
            if (encoded.find()) {
                name = URLDecoder.decode(encoded.group(1).trim().replace("+", "%2B"), "UTF-8");
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        if (name.isEmpty()) {
            Matcher quoted = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"").matcher(disposition);
            if (quoted.find()) {
                name = quoted.group(1);
            }
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_").trim();
    }

    public static void logMark(String label) {
        Log.i("EliasShell",
                "mark " + (SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis()) + " " + label);
    }

    /** Turns a file input's accept list into MIME types; anything unknown widens to all files. */
    public static String[] normalizeMimeTypes(String[] acceptTypes) {
        LinkedHashSet<String> types = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                if (accept != null) {
                    String[] parts = accept.split(",");
                    for (String part : parts) {
                        String type = part.trim().toLowerCase(Locale.ROOT);
                        if (!type.isEmpty()) {
                            if (type.equals("*/*") || type.equals("*") || type.equals("application/octet-stream")) {
                                return new String[]{"*/*"};
                            }
                            if (type.startsWith(".")) {
                                String mimeType = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(type.substring(1));
                                if (mimeType == null) {
                                    return new String[]{"*/*"};
                                }
                                types.add(mimeType);
                            } else if (type.contains("/")) {
                                types.add(type);
                            }
                        }
                    }
                }
            }
        }
        if (types.isEmpty()) {
            return new String[]{"*/*"};
        }
        return types.toArray(new String[0]);
    }

    public static boolean acceptsImages(WebChromeClient.FileChooserParams params) {
        for (String type : normalizeMimeTypes(params.getAcceptTypes())) {
            if (type.equals("*/*") || type.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }

    public final String resolveLaunchUrl() {
        Uri uri;
        if (currentUrl.isEmpty()) {
            uri = null;
        } else {
            uri = Uri.parse(currentUrl);
        }
        if (uri != null && isAppLink(uri)) {
            return withClientParams(uri);
        }
        return getString(R.string.launchUrl);
    }

    public final void setSystemBarsVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (visible) {
                    controller.show(WindowInsets.Type.systemBars());
                    return;
                }
                WindowInsetsHelper.setTransientBarsBySwipe(controller);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            decorView.setSystemUiVisibility(visible ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (visible) {
                applyStatusBarColor(statusBarColor);
            }
        }
    }

    public final long getSessionAgeMillis() {
        long age = getSharedPreferences("shell", MODE_PRIVATE).getLong("session_age", 0L);
        if (age > 0L) {
            return Math.min(SESSION_MAX_AGE, age / 3L);
        }
        return SESSION_MAX_AGE;
    }

    public final void deliverPendingShare() {
        String text = pendingShareId;
        if (text != null) {
            WebView page = webView;
            if (page != null && pageReady) {
                Intent intent = pendingShareIntent;
                pendingShareId = null;
                pendingShareIntent = null;
                page.evaluateJavascript("typeof eliasShare == 'function' && eliasShare(" + JSONObject.quote(text) + ")",
                        new ShareResultCallback(this, text, intent));
            }
        }
    }

    public final boolean isAppLink(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && (getString(R.string.hostName).equals(host) || getString(R.string.oldHostName).equals(host))
                && path != null && (path.equals("/app") || path.startsWith("/app/"));
    }

    public final void applyStatusBarColor(int color) {
        statusBarColor = color;
        // Dark icons on a light bar.
        boolean light = Color.luminance(color) > 0.18F;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            statusBarView.setBackgroundColor(color);
            WindowInsetsHelper.applyStatusBarAppearance(getWindow().getInsetsController(),
                    light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0);
            return;
        }
        getWindow().setStatusBarColor(color);
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public final boolean launchFileChooser(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE");
        String[] types = normalizeMimeTypes(params.getAcceptTypes());
        intent.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) {
            intent.putExtra("android.intent.extra.MIME_TYPES", types);
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        if (acceptsImages(params) && params.isCaptureEnabled()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                File dir = new File(getCacheDir(), "camera");
                dir.mkdirs();
                File photo = File.createTempFile("photo-", ".jpg", dir);
                cameraUri = FileProvider.getUriForFile(this, getString(R.string.providerAuthority), photo);
                intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", cameraUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException | IllegalArgumentException e) {
                cameraUri = null;
            }
        }
        try {
            startActivityForResult(intent, FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
            return false;
        }
    }

    public final void refreshSessionSoon() {
        long now = SystemClock.uptimeMillis();
        ShellActionTask debounce = debounceRunnable;
        handler.removeCallbacks(debounce);
        long elapsed = now - lastSessionRefresh;
        if (elapsed < SESSION_WINDOW) {
            handler.postDelayed(debounce, SESSION_WINDOW - elapsed);
            return;
        }
        lastSessionRefresh = now;
        refreshSession(true, new ShellActionTask(this, 5));
    }

    public final void fadeOutSnapshot(long delay) {
        View snapshot = snapshotView;
        if (snapshot == null) {
            return;
        }
        snapshotView = null;
        snapshot.animate().alpha(0.0F).setStartDelay(delay).setDuration(150L).withStartAction(new ShellActionTask(this, 0))
                .withEndAction(new CallbackTask(this, snapshot, 14));
    }

    /** Decides where a navigation goes; returns false only when the WebView should load it itself. */
    public final boolean handleUrl(Uri uri) {
        String scheme;
        String path = "";
        if (uri.getScheme() == null) {
            scheme = "";
        } else {
            scheme = uri.getScheme();
        }
        if (scheme.equals("https") && getString(R.string.hostName).equals(uri.getHost())) {
            if (uri.getPath() != null) {
                path = uri.getPath();
            }
            if (path.equals("/app") || path.startsWith("/app/")) {
                return false;
            }
            if (path.startsWith("/auth/") || path.equals("/") || path.equals("/home")) {
                refreshSession(true, new ShellActionTask(this, 7));
                return true;
            }
        }
        if (scheme.equals("intent")) {
            Intent intent;
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return true;
            }
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null && fallback.startsWith("https://")) {
                    handleUrl(Uri.parse(fallback));
                }
                return true;
            }
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE");
            if (scheme.equals("elias-link")) {
                intent.setPackage(getPackageName());
            }
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app opens " + scheme + ": links", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    public final void checkSettled() {
        if (snapshotView != null && webView != null) {
            if (SystemClock.uptimeMillis() - lastSettleTime > 5000L) {
                logMark("settle cap");
                fadeOutSnapshot(0L);
                return;
            }
            webView.evaluateJavascript("window.__eliasSettle?window.__eliasSettle():'none'", new LiveStateCallback(this));
        }
    }

    public final File getSnapshotFile() {
        return new File(getNoBackupFilesDir(), "last-screen" + (darkMode ? "-dark" : "-light") + ".jpg");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER && filePathCallback != null) {
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    uris = new Uri[clip.getItemCount()];
                    for (int i = 0; i < uris.length; i++) {
                        uris[i] = clip.getItemAt(i).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    uris = new Uri[] { data.getData() };
                } else if (cameraUri != null) {
                    uris = new Uri[] { cameraUri };
                }
            }
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
            cameraUri = null;
        }
    }

    @Override
    public final void onBackPressed() {
        View fullscreen = customView;
        if (fullscreen == null) {
            if (webView == null) {
                moveTaskToBack(true);
                return;
            }
            if (snapshotView != null) {
                logMark("back: the page now");
                fadeOutSnapshot(0L);
                if (!pageReady) {
                    return;
                }
            }
            WebView page = webView;
            // The page gets a chance to handle back; the fallback runs if it does not answer in time.
            boolean[] handled = {false};
            BackgroundTask fallback = new BackgroundTask(this, handled, page, 5);
            handler.postDelayed(fallback, 700L);
            page.evaluateJavascript("typeof eliasBack == 'function' ? eliasBack() : null",
                    new ShellScriptCallback(this, handled, fallback, page));
            return;
        }
        rootLayout.removeView(fullscreen);
        customView = null;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        setSystemBarsVisible(true);
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (TrustedWebHelper.isTrustedSession(this)) {
            Intent launch = TrustedWebHelper.trustedIntent(this, getIntent().getData());
            Context context = getApplicationContext();
            new Thread(new CallSetupTask(context, 5), "elias-old-app").start();
            if (launch != null) {
                startActivity(launch);
                finish();
                return;
            }
        }

        logMark("create");
        darkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        for (String suffix : new String[] {"-light", "-dark"}) {
            new File(getFilesDir(), "last-screen" + suffix + ".jpg").delete();
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.shell_background));
        contentLayout = new FrameLayout(this);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusBarView = new View(this);
        rootLayout.addView(statusBarView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            rootLayout.setFitsSystemWindows(true);
        } else {
            WindowInsetsHelper.disableFitSystemWindows(getWindow());
            getWindow().getDecorView();
            WindowInsetsHelper.applyBarAppearance(getWindow().getInsetsController(), darkMode ? 0
                    : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        }
        applyStatusBarColor(getColor(R.color.shell_status));
        setContentView(rootLayout);

        Intent launchIntent = getIntent();
        // A restored activity or a launch from history does not replay its intent.
        if (savedState != null || launchIntent != null && (
                (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            launchIntent = null;
        }
        String action = launchIntent == null ? null : launchIntent.getAction();
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
            new Thread(new BackgroundTask(this, getApplicationContext(), launchIntent, 4),
                    "elias-share").start();
        }

        if (!ApiClient.isSignedIn(this)) {
            LinearLayout signInLayout = new LinearLayout(this);
            signInLayout.setOrientation(LinearLayout.VERTICAL);
            signInLayout.setGravity(Gravity.CENTER);
            signInLayout.setPadding(48, 48, 48, 48);

            TextView title = new TextView(this);
            title.setText(R.string.app_name);
            title.setTextSize(28);
            title.setGravity(Gravity.CENTER);

            TextView status = new TextView(this);
            status.setText("Sign in with your Elias account");
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, 16, 0, 32);

            Button signIn = new Button(this);
            signIn.setText("Sign in");
            signIn.setOnClickListener(new ClickDispatcher(this, 1));

            signInLayout.addView(title);
            signInLayout.addView(status);
            signInLayout.addView(signIn);
            contentLayout.addView(signInLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        new Thread(new CallSetupTask(getApplicationContext(), 6), "elias-calls-open").start();

        if (savedState != null) {
            String saved = savedState.getString(KEY_URL);
            if (saved != null && isAppLink(Uri.parse(saved))) {
                openPage(withClientParams(Uri.parse(saved)), true);
            } else {
                openPage(getString(R.string.launchUrl), true);
            }
        } else {
            Uri link = launchIntent != null ? launchIntent.getData() : null;
            openPage(link != null && isAppLink(link)
                            ? withClientParams(link) : getString(R.string.launchUrl),
                    // A deep link skips the saved screenshot.
                    launchIntent == null || launchIntent.getData() == null || !isAppLink(launchIntent.getData()));
        }

        // Ask for notifications once per app version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences perms = getSharedPreferences("shell", MODE_PRIVATE);
            if (!UpdateManager.getVersionName(this).equals(perms.getString("notify_asked_v", ""))) {
                perms.edit().putString("notify_asked_v", UpdateManager.getVersionName(this)).apply();
                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 10);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        WebView page = webView;
        if (page != null) {
            page.getSettings().setTextZoom(Math.round(configuration.fontScale * 100.0F));
        }
        boolean dark = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        if (dark == darkMode) {
            return;
        }
        // Media playback must not be torn down by a theme change; recreate later.
        if (mediaActive) {
            recreatePending = true;
            return;
        }
        recreate();
    }

    @Override
    public final void onDestroy() {
        signInGeneration++;
        handler.removeCallbacks(delayedStopRunnable);
        handler.removeCallbacks(sessionRefreshRunnable);
        handler.removeCallbacks(debounceRunnable);
        if (mediaActive) {
            MediaService.micActive = false;
            Service service = MediaService.instance;
            if (service != null) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            }
        }
        WebView page = webView;
        if (page != null) {
            contentLayout.removeView(page);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent == null ? null : intent.getAction();
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
            new Thread(new BackgroundTask(this,
                    getApplicationContext(), intent, 4), "elias-share").start();
            return;
        }
        Uri link = intent.getData();
        if (webView != null && link != null
                && isAppLink(link)) {
            if (!webReady) {
                // The page is not loaded yet: remember the link for when it is.
                pendingUrl = withClientParams(link);
                if (snapshotView != null) {
                    fadeOutSnapshot(0);
                }
            } else {
                if (pageReady) {
                    // A running page navigates itself; anything it cannot route is loaded instead.
                    JSONObject msg = new JSONObject();
                    boolean routed = true;
                    try {
                        String chat = link.getQueryParameter("chat");
                        String callId = link.getQueryParameter("call");
                        String approval = link.getQueryParameter("approval");
                        String monitor = link.getQueryParameter("monitor");
                        String persona = link.getQueryParameter("persona");
                        String appId = link.getQueryParameter("app");
                        String appPage = link.getQueryParameter("page");
                        String appParams = link.getQueryParameter("params");
                        if (chat != null && !chat.isEmpty()) {
                            msg.put("t", "open-chat").put("chat", chat);
                        } else if (callId != null && callId.matches("[a-z0-9]{12}")) {
                            msg.put("t", "open-call").put("call", callId)
                                    .put("answer", "1".equals(link.getQueryParameter("answer")));
                        } else if (approval != null && approval.matches("[0-9]{1,12}")) {
                            msg.put("t", "open-approval").put("approval", Long.parseLong(approval));
                        } else if (monitor != null && monitor.startsWith("/")) {
                            msg.put("t", "open-monitor").put("path", monitor);
                        } else if (persona != null && !persona.isEmpty()) {
                            msg.put("t", "open-persona").put("target", persona);
                        } else if (appId != null && appId.matches("[0-9]{1,12}")) {
                            msg.put("t", "open-app").put("view", "app:" + appId
                                    + (appPage != null && !appPage.isEmpty()
                                    ? "/" + appPage + (appParams != null && !appParams.isEmpty()
                                    ? "?" + appParams : "") : ""));
                        } else {
                            routed = false;
                        }
                    } catch (JSONException failure) {
                        routed = false;
                    }
                    if (routed) {
                        webView.evaluateJavascript("window.postMessage(" + msg + ", location.origin)", null);
                        return;
                    }
                }
                webView.loadUrl(withClientParams(link));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public final void onPause() {
        resumed = false;
        View page = webView;
        if (page != null && snapshotEnabled && snapshotView == null
                && page.getWidth() != 0 && webView.getHeight() != 0) {
            // Capture the page for the next start, unless the keyboard is showing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || webView.getRootWindowInsets() == null
                    || !webView.getRootWindowInsets()
                    .isVisible(WindowInsets.Type.ime()))) {
                int[] origin = new int[2];
                webView.getLocationInWindow(origin);
                Bitmap shot = Bitmap.createBitmap(
                        webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                File out = getSnapshotFile();
                int barColor = statusBarColor;
                Window window = getWindow();
                PixelCopy.request(window, new Rect(
                        origin[0], origin[1], origin[0] + webView.getWidth(),
                        origin[1] + webView.getHeight()), shot, new ScreenshotCopyListener(this, out, shot, barColor), handler);
            }
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == FILES_PERMISSION) {
            WebChromeClient.FileChooserParams params = fileChooserParams;
            fileChooserParams = null;
            if (params != null && filePathCallback != null && !launchFileChooser(params) && filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            return;
        }
        if (requestCode == MIC_PERMISSION && pendingPermission != null) {
            ArrayList<String> resources = new ArrayList<>();
            for (String resource : pendingPermission.getResources()) {
                String needed = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        ? Manifest.permission.RECORD_AUDIO
                        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA : null;
                if (needed != null && checkSelfPermission(needed) == PackageManager.PERMISSION_GRANTED) {
                    resources.add(resource);
                }
            }
            // Grant only the resources whose OS permission is held.
            if (resources.isEmpty()) {
                pendingPermission.deny();
            } else {
                pendingPermission.grant(resources.toArray(new String[0]));
            }
            pendingPermission = null;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!currentUrl.isEmpty()) {
            outState.putString(KEY_URL, currentUrl);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        handler.removeCallbacks(delayedStopRunnable);
        if (!ApiClient.isSignedIn(this) && webView == null && firstStart) {
            firstStart = false;
            recreate();
            return;
        }
        if (firstStart && ApiClient.isSignedIn(this)) {
            firstStart = false;
            openPage(resolveLaunchUrl(), true);
            WebView page = webView;
            if (page != null) {
                page.resumeTimers();
            }
        } else {
            WebView page = webView;
            if (page != null) {
                page.onResume();
                long remaining = getSharedPreferences("shell", MODE_PRIVATE).getLong("session_until", 0L)
                        - System.currentTimeMillis();
                if (!sessionRefreshing && ApiClient.isSignedIn(this) && remaining < 120000L) {
                    refreshSession(true, new ShellActionTask(this, 1));
                    return;
                }
                webView.resumeTimers();
                if (!sessionRefreshing && ApiClient.isSignedIn(this) && remaining < getSessionAgeMillis()) {
                    refreshSession(true, new ReceiverTask(1));
                }
            }
        }
    }

    @Override
    public final void onStop() {
        started = false;
        WebView page = webView;
        if (page != null) {
            page.onPause();
        }
        handler.postDelayed(delayedStopRunnable, DELAYED_STOP_MS);
        super.onStop();
    }

    /** Builds the WebView and loads a URL, optionally behind the last saved screenshot. */
    public final void openPage(String url, boolean useSnapshot) {
        pendingUrl = url;
        webReady = false;
        loadAttempts = 0;
        Bitmap snapshot = null;
        if (useSnapshot) {
            File file = getSnapshotFile();
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
                // A screenshot from another screen width would be stretched.
                if (decoded != null
                        && Math.abs(decoded.getWidth() - getResources().getDisplayMetrics().widthPixels) <= 2) {
                    snapshot = decoded;
                }
            }
        }
        webView = new WebView(this);
        logMark("webview made");
        WebView page = webView;
        WebView.setWebContentsDebuggingEnabled((ApplicationInfo.FLAG_DEBUGGABLE & getApplicationInfo().flags) != 0);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(settings.getUserAgentString() + " EliasAndroid/" + UpdateManager.getVersionName(this));
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100.0F));
        CookieManager.getInstance().setAcceptCookie(true);
        page.setBackgroundColor(getColor(R.color.shell_background));
        page.addJavascriptInterface(new JsBridge(this), "EliasAndroid");
        page.setWebViewClient(new FallbackWebViewClient(1, this));
        page.setWebChromeClient(new ShellChromeClient(this));
        page.setDownloadListener(new DownloadHandler(this));
        contentLayout.addView(webView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (snapshot != null) {
            snapshotView = new ImageView(this);
            snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
            snapshotView.setImageBitmap(snapshot);
            int savedColor = getSharedPreferences("shell", MODE_PRIVATE).getInt(getSnapshotFile().getName(), 0);
            if (savedColor != 0) {
                applyStatusBarColor(savedColor);
            }
            snapshotView.setOnTouchListener(new TouchForwardListener(this));
            contentLayout.addView(snapshotView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.getViewTreeObserver().addOnPreDrawListener(new FirstFrameListener(this));
        }
        refreshSession(false, new ShellActionTask(this, 4));
    }

    /** Points the link at the current host and tags it with the app version and package. */
    public final String withClientParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon().authority(getString(R.string.hostName));
        if (uri.getQueryParameter("apk") == null) {
            builder.appendQueryParameter("apk", UpdateManager.getVersionName(this)).appendQueryParameter("pkg", getPackageName());
        }
        return builder.build().toString();
    }

    /**
     * Refreshes the session in the background, or when it is still fresh enough (and not forced)
     * runs the callback right away and schedules the next refresh.
     */
    public final void refreshSession(boolean force, Runnable then) {
        SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
        long until = prefs.getLong("session_until", 0L);
        long remaining = until - System.currentTimeMillis();
        if (!force && remaining > getSessionAgeMillis()) {
            ShellActionTask refresh = sessionRefreshRunnable;
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, Math.max(SESSION_MARGIN, until - System.currentTimeMillis() - getSessionAgeMillis()));
            then.run();
            return;
        }
        if (!force && remaining > SESSION_MARGIN) {
            then.run();
            then = new ReceiverTask(1);
        }
        String host = getString(R.string.hostName);
        sessionRefreshing = true;
        long startedAt = SystemClock.uptimeMillis();
        new Thread(new SessionRequest(this, startedAt, host, prefs, then), "elias-session").start();
    }
}
