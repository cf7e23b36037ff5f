/*
 * Runnable that packs several unrelated jobs into one class, picked by kind and given up to three
 * untyped arguments that each branch casts. Kind 0 launches a trusted intent, 1 loads the emoji
 * font configuration, and 2 re-enables a view and shows a toast. Kind 3 downloads a call greeting,
 * 4 saves an incoming share into the cache, 5 falls back on back navigation, and 6 schedules an
 * event through a transport backend. Any other kind delegates an intent to a handler. Callers must
 * pass arguments in the order and types the branch expects, since the casts are checked only at
 * run time.
 */
package app.trusted;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import app.backend.TransportBackend;
import app.browser.TrustedIntentBuilder;
import app.call.support.ApiClient;
import app.call.support.PickedCallAction;
import app.call.support.ShareUtils;
import app.tasks.DelegationCallback;
import app.emoji.FontConfigLoader;
import app.events.EventDecorator;
import app.insets.ScheduleCallback;
import app.scheduler.EventScheduler;
import app.scheduling.CallbackTask;
import app.common.IntentHandler;
import app.store.EventStore;
import app.store.ScheduleTask;
import app.sync.Guard;
import app.transport.EventRecord;
import app.transport.EventRoute;

import chat.elias.app.R;

import com.renvovel.elias.CallsActivity;
import com.renvovel.elias.PickedCallActivity;
import com.renvovel.elias.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(). Any value outside 0 to 6, negatives included, reaches the
     * intent-delegation branch.
     */
    public final int kind;
    public final Object second;
    public final Object third;
    public final Object first;
    /** Told how scheduling went (kind 6 only). */
    public final ScheduleCallback scheduleCallback;

    /**
     * General constructor for every kind except 6. It leaves scheduleCallback null, so kind 6 must
     * be built with the four-argument constructor further down, which sets it.
     */
    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.scheduleCallback = null;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String token;
        String text;
        if (this.kind != 0) {
            if (this.kind == 1) {
                TrustedAppBootstrap bootstrap = (TrustedAppBootstrap) this.first;
                ApiClient apiClient = (ApiClient) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    // A null configuration is turned into an exception so that it takes the same
                    // path as a load failure: the ApiClient is told through onFailed and the
                    // executor is shut down.
                    androidx.emoji2.text.r_2 fontConfig = FontConfigLoader.create(bootstrap.appContext);
                    if (fontConfig != null) {
                        androidx.emoji2.text.q_2 metadataLoader = (androidx.emoji2.text.q_2) fontConfig.a;
                        // The executor is stored under that object's lock before the load begins.
                        // On success the branch returns and leaves the executor running.
                        synchronized (metadataLoader.d_2) {
                            metadataLoader.f = threadPoolExecutor;
                        }
                        fontConfig.a.a(new androidx.emoji2.text.l_2(apiClient, threadPoolExecutor));
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable th) {
                    apiClient.onFailed(th);
                    threadPoolExecutor.shutdown();
                }
            } else if (this.kind == 2) {
                // Shows a failure message: the view becomes clickable again and the message stays
                // up for the long toast duration.
                CallsActivity callsActivity = (CallsActivity) this.first;
                View view = (View) this.second;
                String message = (String) this.third;
                // getClass() serves only to throw early if callsActivity is null.
                callsActivity.getClass();
                view.setEnabled(true);
                Toast.makeText(callsActivity, message, Toast.LENGTH_LONG).show();
            } else if (this.kind == 3) {
                // Downloads the greeting of the call into the cache.
                PickedCallActivity activity = (PickedCallActivity) this.first;
                String callId = (String) this.second;
                Context context = (Context) this.third;
                // Every download uses the same file name, so each greeting overwrites the previous
                // one in the cache.
                File file = new File(activity.getCacheDir(), "call-greeting.mp3");
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("https://").append(activity.getString(R.string.hostName));
                    sb.append("/v1/elias/calls/").append(callId).append("/greeting");
                    HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
                    try {
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(15000);
                        connection.setRequestProperty("User-Agent", ApiClient.userAgent(context));
                        // The bearer header is sent only when a stored account exists and yields a
                        // token. Otherwise the request goes out without authorization.
                        JSONObject account = ApiClient.loadAccount(context);
                        if (account != null) {
                            token = account.optString("token");
                        } else {
                            token = null;
                        }
                        if (token != null) {
                            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
                        }
                        // Any status other than 200 becomes an IOException and ends in the failure
                        // action sent to the UI thread.
                        if (connection.getResponseCode() != 200) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        try (InputStream inputStream = connection.getInputStream();
                             FileOutputStream outputStream = new FileOutputStream(file)) {
                            // The body is read whole through ApiClient.readAll, which is given
                            // 8388608 (8 MiB), and then written in one call. The
                            // try-with-resources closes both streams even when the write fails.
                            outputStream.write(ApiClient.readAll(inputStream, 8388608));
                        }
                    } finally {
                        // disconnect() sits in finally so the connection is released on success
                        // and on error alike.
                        connection.disconnect();
                    }
                    // Both outcomes return through runOnUiThread: success hands the cached file to
                    // CallbackTask kind 13, and an IOException runs PickedCallAction kind 0.
                    activity.runOnUiThread(new CallbackTask(activity, file, 13));
                } catch (IOException e) {
                    activity.runOnUiThread(new PickedCallAction(activity, 0));
                }
            } else if (this.kind == 4) {
                // Copies what was shared into a fresh folder of the cache and describes it in share.json.
                Shell shell = (Shell) this.first;
                Context context = (Context) this.second;
                Intent intent = (Intent) this.third;
                // Entries of the shares folder last changed more than 86400000 ms (24 hours) ago
                // are deleted before each new share. listFiles returns null when the folder does
                // not exist yet, which skips the pruning.
                File sharesDir = new File(context.getCacheDir(), "shares");
                File[] listFiles = sharesDir.listFiles();
                if (listFiles != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    for (File oldShare : listFiles) {
                        if (currentTimeMillis - oldShare.lastModified() > 86400000) {
                            ShareUtils.deleteRecursively(oldShare);
                        }
                    }
                }
                // The folder name is the current time in base 36 followed by eight random base-36
                // digits. For example, a time of 1000 ms gives "rs" (27 and 28) plus eight random
                // characters.
                StringBuilder shareName = new StringBuilder(Long.toString(System.currentTimeMillis(), 36));
                for (int i = 0; i < 8; i++) {
                    shareName.append(Character.forDigit(ShareUtils.RANDOM.nextInt(36), 36));
                }
                File shareDir = new File(sharesDir, shareName.toString());
                String shareId;
                try {
                    // mkdirs() returns false both when the folder cannot be made and when it
                    // already exists, and either case ends as "no room for it".
                    if (shareDir.mkdirs()) {
                        ContentResolver contentResolver = context.getContentResolver();
                        JSONArray jSONArray = new JSONArray();
                        ArrayList sharedUris = ShareUtils.getSharedUris(context, intent);
                        int size = sharedUris.size();
                        for (int index = 0; index < size; index++) {
                            Uri uri = (Uri) sharedUris.get(index);
                            // Each copy is named by the array length before its entry is added, so
                            // files are called 0, 1, 2 and so on, in the order getSharedUris
                            // returned them.
                            long copiedSize = ShareUtils.copyUriToFile(contentResolver, uri, new File(shareDir, Integer.toString(jSONArray.length())));
                            jSONArray.put(new JSONObject().put("name", ShareUtils.queryDisplayName(contentResolver, uri)).put("type", ShareUtils.getMimeType(contentResolver, uri, intent)).put("size", copiedSize));
                        }
                        CharSequence charSequenceExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
                        String stringExtra = intent.getStringExtra("android.intent.extra.SUBJECT");
                        JSONObject share = new JSONObject().put("at", System.currentTimeMillis()).put("title", stringExtra != null ? stringExtra : "");
                        if (charSequenceExtra == null) {
                            text = "";
                        } else {
                            text = charSequenceExtra.toString();
                        }
                        JSONObject shareJson = share.put("text", text).put("url", "").put("files", jSONArray);
                        // A share with no files and with blank text and title is refused. The
                        // IOException sends it through the same cleanup as any other failure.
                        if (jSONArray.length() == 0 && shareJson.getString("text").trim().isEmpty() && shareJson.getString("title").trim().isEmpty()) {
                            throw new IOException("nothing came");
                        }
                        try (OutputStream fileOutputStream = new FileOutputStream(new File(shareDir, "share.json"))) {
                            fileOutputStream.write(shareJson.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        shareId = shareName.toString();
                    } else {
                        throw new IOException("no room for it");
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.w("EliasShares", "not kept: " + e);
                    ShareUtils.deleteRecursively(shareDir);
                    shareId = null;
                }
                // DeferredAction's general constructor takes (first, third, second, callback,
                // kind). Here shareId lands in third and context in second, matching what its
                // default branch reads.
                shell.handler.post(new DeferredAction(shell, shareId, context, intent, 2));
            } else if (this.kind == 5) {
                Shell shell = (Shell) this.first;
                boolean[] handled = (boolean[]) this.second;
                WebView webView = (WebView) this.third;
                // handled is a one-element array shared with another path, and whichever sets it
                // first acts. This path also stays out if the shell has since switched WebView or
                // is finishing.
                if (!handled[0] && shell.webView == webView && !shell.isFinishing()) {
                    handled[0] = true;
                    Shell.logMark("back: no answer");
                    // Goes back in the WebView history when possible. Otherwise it sends the whole
                    // task to the background rather than finishing the activity.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        shell.moveTaskToBack(true);
                    }
                }
            } else if (this.kind == 6) {
                EventScheduler scheduler = (EventScheduler) this.first;
                EventRoute route = (EventRoute) this.second;
                String backendName = route.backendName;
                EventRecord record = (EventRecord) this.third;
                scheduler.getClass();
                Logger logger = EventScheduler.LOGGER;
                // Failures are logged and reach the caller through the schedule callback.
                try {
                    // An unregistered backend name is reported through the callback as an
                    // IllegalArgumentException instead of being thrown.
                    TransportBackend backend = scheduler.backends.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        scheduleCallback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        // The backend decorates the record, and a ScheduleTask stores it through
                        // the guard; success is reported with a null error. Failed casts and
                        // storage errors land in the catch below and are reported the same way.
                        EventRecord decorated = ((EventDecorator) backend).decorate(record);
                        Guard guard = scheduler.guard;
                        ScheduleTask scheduleTask = new ScheduleTask(scheduler, route, decorated);
                        ((EventStore) guard).runGuarded(scheduleTask);
                        scheduleCallback.onSchedule(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    scheduleCallback.onSchedule(e);
                }
            } else {
                IntentHandler intentHandler = (IntentHandler) this.first;
                Intent intent = (Intent) this.second;
                DelegationCallback delegationCallback = (DelegationCallback) this.third;
                // complete(null) runs in finally, so the callback is signalled even when handle
                // throws. That exception still propagates out of run().
                try {
                    intentHandler.handle(intent);
                } finally {
                    delegationCallback.complete(null);
                }
            }
        } else {
            ((TrustedActivityBase) this.first).launchIntent((TrustedIntentBuilder) this.second, (Runnable) this.third);
        }
    }

    /**
     * Kind 6 constructor. The callback is the only channel for results and errors, so it must be
     * non-null.
     */
    public BackgroundTask(EventScheduler scheduler, EventRoute route, ScheduleCallback scheduleCallback, EventRecord record) {
        this.kind = 6;
        this.first = scheduler;
        this.second = route;
        this.third = record;
        this.scheduleCallback = scheduleCallback;
    }
}
