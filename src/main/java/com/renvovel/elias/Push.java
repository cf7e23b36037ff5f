package com.renvovel.elias;

import app.trusted.ApiResponse;
import app.trusted.NotificationChannelHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import chat.elias.app.R;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import e2.b_2;
import e2.g_2;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import m.f_2;
import m.k_2;

import o1.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.call.support.CompatCallHelper;
import app.call.support.NotificationHelper;

import z2.o_2;
import z2.v;
import app.calls.CallInfo;

/**
 * Push notifications through Firebase Cloud Messaging. Firebase is set up from the
 * configuration the server hands out.
 */

public class Push extends FirebaseMessagingService {

    /**
     * Fetches the Firebase configuration from the server, sets Firebase up with it and sends
     * the token to the server.
     *
     * The result is stored in the preferences ("state" plus the time of this run). Returns
     * "on" if registered with push, "none" if the server has no push, otherwise a short reason.
     */
    public static synchronized String registerWithServer(Context ctx) {
        // The method is synchronized on the class, so overlapping calls run one after another and
        // never register twice at once.
        String state;
        try {
            ApiResponse response = ApiClient.request(ctx, "GET",
                "/v1/elias/push/fcm?package=" + Uri.encode(ctx.getPackageName()), null,
                10000);
            // Any status but 200 throws, so the stored state becomes a reason such as "the server
            // said 503".
            if (response.status != 200)
                throw new IOException("the server said " + response.status);
            // A response without an "app" object means the server has no push for this package.
            JSONObject app = ((JSONObject) response.body).optJSONObject("app");
            if (app == null) {
                // No push on the server: forget the stored configuration.
                ctx.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .remove("app").apply();
                state = "none";
            } else {
                e2.i_2 opts = parseFirebaseOptions(app.toString());
                if (opts == null) throw new IOException("the server's Firebase is not one");
                // A default app set up with other options is deleted and set up anew.
                for (Object o : g_2.c()) {
                    g_2 old = (g_2) o;
                    old.a();
                    if ("[DEFAULT]".equals(old.b)) {
                        String id = opts.b;
                        old.a();
                        if (!id.equals(old.c.b))
                            old.b();
                    }
                }
                // Firebase is set up only when no app is left after the loop above.
                if (g_2.c().isEmpty())
                    g_2.h(ctx, opts);
                // The configuration is stored only after it parsed into usable options.
                ctx.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .putString("app", app.toString()).apply();
                FirebaseMessaging fm;
                synchronized (FirebaseMessaging.class) {
                    fm = FirebaseMessaging.getInstance(g_2.d());
                }
                // Wait up to 30 seconds for the token, then hand it to the server.
                z1.o_2 gotToken = fm.e();
                // Any exception on the way, including one from this wait, lands in the catch
                // below, and its message becomes the state.
                sendToken(ctx, (String) b_2.b(gotToken, 30L));
                state = "on";
            }
        } catch (Exception e) {
            Log.w("EliasPush", "not registered: " + e);
            // The message is preferred and toString is the fallback, so the state is never null.
            state = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The outcome is remembered only while still signed in.
        if (ApiClient.isSignedIn(ctx))
            ctx.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                .putString("state", state).putLong("registered",
                    System.currentTimeMillis()).apply();
        // The state is returned even when it was not stored because the user is signed out.
        return state;
    }

    /** Parses the server's JSON into the options; null if it is not usable. */
    public static e2.i_2 parseFirebaseOptions(String json) {
        // A null input is refused like malformed JSON.
        if (json == null) return null;
        try {
            JSONObject config = new JSONObject(json);
            String appId = config.optString("appId");
            String apiKey = config.optString("apiKey");
            String projectId = config.optString("projectId");
            String senderId = config.optString("senderId");
            // optString yields "" for a missing key, so a missing field and an empty one are both
            // refused.
            if (appId.isEmpty() || apiKey.isEmpty()
                    || projectId.isEmpty() || senderId.isEmpty()) return null;
            j1.o_2.c(appId, "ApplicationId must be set.");
            j1.o_2.c(apiKey, "ApiKey must be set.");
            return new e2.i_2(appId, apiKey, null, null, senderId, null,
                projectId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Registers again when it is due: an hour after a failed run, a day after a successful
     * one, and on every call as long as the server has not taken a token with notes.
     */
    public static void registerIfDue(Context ctx) {
        // When the last state is not "on", the interval is min(86400000, 3600000) = 3600000 ms
        // (one hour); when it is "on", 86400000 ms (one day).
        long interval = !"on".equals(ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getString("state", ""))
                ? Math.min(86400000L, 3600000L) : 86400000L;
        // Until the server has taken a token with notes, due is 0, so the early return below never
        // fires and every call registers.
        long due = !ctx.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getBoolean("notes", false) ? 0L : interval;
        long since = System.currentTimeMillis()
                - ctx.getSharedPreferences("push", Context.MODE_PRIVATE).getLong("registered", 0L);
        // A missing "registered" reads as 0, so since is huge and registration runs. A negative
        // since (clock moved back) also registers.
        if (since >= 0L && since < due) return;
        registerWithServer(ctx);
    }

    @Override
    public final void onNewToken(String token) {
        // A new token goes to the server as well.
        if (ApiClient.isSignedIn(this)) {
            // A failure is only logged; the next registration run sends a token again.
            try { sendToken(this, token); } catch (IOException e) {
                Log.w("EliasPush", "token not sent: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onMessageReceived(v msg) {
        // Clearing the state and time makes the next due check register again after sign-in.
        if (!ApiClient.isSignedIn(this)) {
            // No longer signed in: drop the registration.
            resetRegistration(this);
            return;
        }

        // The message's data, built once and kept on the message.
        if (msg.b == null) {
            BaseBundle raw = msg.a;
            f_2 cleaned = new f_2(0);
            for (String key : raw.keySet()) {
                Object val = raw.get(key);
                // Values that are not strings are left out of the data.
                if (val instanceof String) {
                    // FCM metadata does not belong in the data.
                    if (key.startsWith("google.") || key.startsWith("gcm.")
                            || key.equals("from") || key.equals("message_type")
                            || key.equals("collapse_key")) continue;
                    cleaned.put(key, (String) val);
                }
            }
            msg.b = cleaned;
        }
        k_2 d = msg.b;

        String kind = (String) d.get("t");
        if ("ring".equals(kind)) {
            // Incoming call: look it up and ring.
            String id = (String) d.get("id"), name = (String) d.get("name");
            // A ring with a missing id or one that does not match the pattern falls through and
            // shows nothing.
            if (id != null && CallNotifications.CALL_ID_PATTERN.matcher(id).matches()) {
                CallInfo call = new CallInfo(id, name, "", "");
                // A null result means there is no call to show.
                call = CallNotifications.fetchCall(this, id, call, 3000);
                if (call != null) CallNotifications.showIncomingCall(this, call);
                return;
            }
        } else if ("calls".equals(kind)) {
            // The calls changed: end the one that is over, then sync with the server.
            String endedId = (String) d.get("over");
            if (endedId != null) CallNotifications.endCall(this, endedId, true);
            // The sync runs whether or not a call ended.
            CompatCallHelper.syncCallsFromServer(this);
            return;
        } else if ("note".equals(kind)) {
            // A notification for the user; one marked "decided" withdraws the earlier one
            // with the same tag.
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            String chat = d.get("chat") == null ? "" : (String) d.get("chat");
            String tag = (String) d.get("tag");
            // The tag falls back to "chat-<chat>" (chat "42" gives "chat-42"), then
            // "note-<millis>", so untagged notes without a chat never replace each other.
            String tagNote = tag != null && !tag.isEmpty() ? tag : !chat.isEmpty()
                    ? "chat-" + chat : "note-" + System.currentTimeMillis();
            // The cancel uses the same tag and id 922021 as notify below; they must stay in step.
            // A withdrawal without a tag or chat gets a fresh tag and cancels nothing.
            if ("1".equals(d.get("decided"))) {
                nm.cancel(tagNote, 922021);
                return;
            }
            // Someone is already reading that chat on-screen when the push arrives? Do not push
            // in a chat you can see.
            if (!chat.isEmpty() && Shell.resumed && chat.equals(Shell.pageInFront)) return;
            if (!nm.areNotificationsEnabled()) return;

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Raw resource names cannot hold '-', so "ding-dong" is looked up as "ding_dong".
                String sound = d.get("sound") == null ? ""
                        : ((String) d.get("sound")).replace('-', '_');
                // The soft sound is the same name with "_soft": used when asked for and
                // present in the app, else the normal sound.
                if ("1".equals(d.get("soft")) && !sound.isEmpty() && !sound.equals("none")
                        && getResources().getIdentifier(sound + "_soft", "raw",
                        getPackageName()) != 0)
                    sound = sound + "_soft";
                // An empty or "default" sound uses the messages channel, as does a sound for which
                // no channel comes back.
                String channel = sound.isEmpty() || sound.equals("default") ? null
                        : DelegationService.ensureSoundChannel(this, nm, sound);
                if (channel == null) {
                    // The messages channel is created only if it does not exist yet.
                    if (NotificationHelper.messagesChannel(nm) == null)
                        nm.createNotificationChannel(NotificationChannelHelper.createMessagesChannel());
                    channel = "elias_messages";
                }
                builder = NotificationHelper.pushNotification(this, channel);
            } else {
                // Before Android O there are no channels; priority and defaults are set further
                // down instead.
                builder = new Notification.Builder(this);
            }
            String title = d.get("title") == null ? "" : (String) d.get("title");
            String body = d.get("body") == null ? "" : (String) d.get("body");
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setColor(getColor(R.color.badge_red))
                    .setContentTitle(title.isEmpty() ? "Elias" : title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setCategory("1".equals(d.get("ring"))
                    ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE);
            // One request code per tag.
            int noteId = tagNote.hashCode();
            // A web link opens as it is; otherwise the app's page, on the chat if there is one.
            String link = d.get("link") == null ? "" : (String) d.get("link");
            String url = d.get("url") == null ? "" : (String) d.get("url");
            // Only http and https links open directly; any other link is ignored. A url counts
            // only when it starts with "/app/". Chat "a b" gives "/app/?chat=a%20b".
            Intent open = link.startsWith("https://") || link.startsWith("http://")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    : new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://" + getString(R.string.hostName)
                            + (url.startsWith("/app/") ? url
                                : !chat.isEmpty() ? "/app/?chat=" + Uri.encode(chat)
                                    : "/app/")))
                        .setClassName(this, "com.google.androidbrowserhelper.trusted.LauncherActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code is the tag's hash, so a later note with the same tag reuses the
            // PendingIntent and FLAG_UPDATE_CURRENT puts the new intent in it. Android 12 and up
            // require FLAG_IMMUTABLE or FLAG_MUTABLE.
            builder.setContentIntent(PendingIntent.getActivity(this, noteId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
            // Tag plus the fixed id 922021: a note with the same tag replaces the one shown.
            nm.notify(tagNote, 922021, builder.build());
        }
    }

    /** Upserts the push token for this device into the server. */
    public static void sendToken(Context ctx, String token) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // "notes" is always sent as true.
            body.put("token", token).put("model", Build.MANUFACTURER + " " + Build.MODEL)
                .put("notes", true);
        } catch (JSONException e) { throw new IOException(e); }
        ApiResponse response = ApiClient.request(ctx, "POST", "/v1/elias/push/fcm", body,
            10000);
        // A refusal throws before "notes" is set, so registerIfDue goes on registering on every
        // call.
        if (response.status != 200)
            throw new IOException("the server took no token (" + response.status + ")");
        // Remember that the server took the token with notes.
        ctx.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
            .putBoolean("notes", true).apply();
    }

    /**
     * Drops the push registration: forgets the last result and deletes the Firebase token.
     */
    public static void resetRegistration(Context ctx) {
        // Without a stored result the next check registers again.
        ctx.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
            .remove("state").remove("registered").apply();
        // Delete the token at Firebase, if there is one.
        try {
            // Without a Firebase app nothing is deleted.
            if (!g_2.c().isEmpty()) {
                FirebaseMessaging fm;
                synchronized (FirebaseMessaging.class) {
                    fm = FirebaseMessaging.getInstance(g_2.d());
                }
                if (fm.f() == null) {
                    b_2.u(null);
                    return;
                }
                z1.i_2 done = new z1.i_2();
                // The deletion runs on a new thread; this method returns without waiting for it.
                ExecutorService io = Executors.newSingleThreadExecutor(new a_2("Firebase-Messaging-Network-Io"));
                io.execute(new o_2(fm, done, 1));
                // Shut down once the deletion has run, so its thread ends.
                io.shutdown();
            }
        } catch (RuntimeException ignored) {
            // Firebase not usable: nothing to delete.
        }
    }

}
