/*
 * Decides whether and how an incoming call rings as a notification. showIncomingCall checks the id
 * and the notification settings, then claims the call under the class lock by writing a
 * "ringing_<id>" timestamp into the "ringer" preferences. It builds the notification, fetching the
 * caller's face through loadFaceBitmap, and posts it only if that mark still holds the same
 * timestamp. endCall clears the notification and the mark, and may write a "done_<id>" timestamp
 * that blocks the call from ringing again; getRingingCallIds and pruneStaleEntries read and trim
 * the same preferences. fetchCall and isRingingOrDue use the server's call record to decide
 * whether a call should still ring.
 */
package app.call.support;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import app.insets.PersonBuilderHelper;
import app.trusted.ActivityFinisher;
import app.trusted.ApiResponse;
import app.trusted.NotificationChannelHelper;
import chat.elias.app.R;

import com.renvovel.elias.CallReceiver;
import com.renvovel.elias.IncomingCallActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONObject;
import app.calls.CallInfo;

public abstract class CallNotifications {
    /**
     * Exactly twelve lowercase letters or digits; ids are checked against it before they go into
     * preference keys, URIs and notification tags.
     */
    public static final Pattern CALL_ID_PATTERN = Pattern.compile("^[a-z0-9]{12}$");

    /** Creates the call channel once: ringtone sound and a repeating vibration pattern. */
    public static void ensureChannel(Context context) {
        // Channels exist only from API 26; on older releases showIncomingCall sets sound and
        // vibration on each notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Returns once the channel exists, so the settings below apply only when it is created,
        // and later changes the user makes to the channel are kept.
        if (NotificationChannelHelper.getCallChannel(nm) != null) return;
        NotificationChannel channel = NotificationHelper.callsChannel();
        NotificationHelper.describeCallChannel(channel);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        NotificationHelper.enableChannelVibration(channel);
        // Starts at once, then vibrates 700 ms and pauses 300 ms, with three vibrations in all.
        channel.setVibrationPattern(new long[]{0, 700, 300, 700, 300, 700});
        NotificationHelper.showOnLockscreen(channel);
        nm.createNotificationChannel(channel);
    }

    public static boolean canShowNotifications(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created first so that on a first run the lookup below finds it
            // instead of null.
            ensureChannel(context);
            NotificationChannel channel = NotificationChannelHelper.getCallChannel(nm);
            // Notifications are allowed but the user silenced our channel: don't ring.
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /**
     * Loads a persona face or a bundled face from the app's host (cached on disk after the first
     * download) as a round bitmap; null when the path isn't allowed or loading fails.
     */
    public static Bitmap loadFaceBitmap(Context context, String face) {
        // A persona face has a numeric id of 1 to 12 digits with no leading zero, then 16 hex
        // digits and an image extension; any other path must match the bundled-face form, or null
        // is returned.
        boolean caller = face.matches("^/api/persona-faces/[1-9][0-9]{0,11}/[0-9a-f]{16}\\.(jpg|png|webp)$");
        if (!caller && !face.matches("^/app/faces/png/[a-z][a-z0-9-]{0,31}\\.png$")) return null;
        // The cache name is the last path segment, with a "p-" prefix for persona faces.
        File file = new File(new File(context.getCacheDir(), "faces"),
            (caller ? "p-" : "") + face.substring(face.lastIndexOf('/') + 1));
        // An existing cache file is used without asking the server again.
        if (!file.exists()) {
            new File(context.getCacheDir(), "faces").mkdirs();
            java.net.HttpURLConnection conn = null;
            try {
                conn = (java.net.HttpURLConnection) new URL("https://" + context.getString(R.string.hostName) + face).openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setRequestProperty("User-Agent", ApiClient.userAgent(context));
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // Any status other than 200 throws, so the catch below deletes the file the
                    // output stream has just created.
                    if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                    // The second argument is 2048 << 10 = 2,097,152 for persona faces and 512 <<
                    // 10 = 524,288 for bundled faces.
                    out.write(ApiClient.readAll(in, (caller ? 2048 : 512) << 10));
                }
            } catch (IOException e) {
                // Removes a partial or empty download, so the next call tries again.
                file.delete();
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        Bitmap raw = null;
        try (InputStream in = new FileInputStream(file)) {
            raw = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {}
        if (raw == null) {
            // A cached file that doesn't decode is dropped, so the next call downloads it again.
            file.delete();
            return null;
        }
        // Draw the picture into a circle as wide as its shorter side.
        int side = Math.min(raw.getWidth(), raw.getHeight());
        android.graphics.Bitmap circle = android.graphics.Bitmap.createBitmap(side, side, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // The shader has no offset, so for a 300×200 picture side is 200 and the circle shows the
        // picture's left 200×200 square.
        paint.setShader(new android.graphics.BitmapShader(raw, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
        new Canvas(circle).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return circle;
    }

    /**
     * How long a ringing mark counts as live (45 s); it is also the delay of the timeout alarm
     * before API 26.
     */
    private static final long RING_TTL_MS = 45_000L;
    /**
     * How long after endCall with done the same call is kept from ringing again.
     */
    private static final long DONE_TTL_MS = 60_000L;
    /**
     * Preferences file that holds "ringing_<id>" and "done_<id>" timestamps in epoch millis.
     */
    private static final String RINGER_PREFS = "ringer";

    /**
     * The live call record. 401, 404 and a 403 with an error are definite answers (no call);
     * failed requests and other answers fall back to the given info.
     */
    public static CallInfo fetchCall(Context context, String id, CallInfo fallback, int timeoutMs) {
        // Signed out gives null, a definite "no call", not the fallback.
        if (!ApiClient.isSignedIn(context)) return null;
        try {
            ApiResponse result = ApiClient.request(context, "GET",
                "/v1/elias/calls/" + id, null, timeoutMs);
            JSONObject body = (JSONObject) result.body;
            switch (result.status) {
                case 404:
                case 401:
                    break;
                case 403:
                    // A 403 without an "error" field falls through to the default branch, where
                    // any status other than 200 returns the fallback.
                    if (body.has("error")) break;
                default:
                    JSONObject call = body.optJSONObject("call");
                    // Only a 200 with a "call" object is read: a call that is ringing or due gives
                    // a fresh CallInfo, and any other state gives null.
                    if (result.status == 200 && call != null) {
                        return !isRingingOrDue(call, System.currentTimeMillis()) ? null
                            : new CallInfo(id, call.optString("name"), call.optString("say"),
                                call.optString("picture").isEmpty() ? call.optString("face") : call.optString("picture"));
                    }
                    return fallback;
            }
            return null;
        } catch (IOException ignored) {
            return fallback;
        }
    }

    /** Shows the ringing notification, unless the call already rings or has just ended. */
    public static void showIncomingCall(Context context, CallInfo info) {
        // Checked before the id reaches preference keys, the call URI and the notification tag.
        if (!CALL_ID_PATTERN.matcher((String) info.id).matches()) return;
        if (!canShowNotifications(context)) return;
        final long nonce;
        // Check and claim under the class lock, so that only one caller rings.
        synchronized (CallNotifications.class) {
            SharedPreferences prefs = context.getSharedPreferences(RINGER_PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // Pruning happens under the lock before the marks are read.
            pruneStaleEntries(prefs, now);
            // Example: a mark written 30,000 ms ago gives 30,000 < 45,000, so the call counts as
            // ringing and this returns; with no mark, the default 0 makes the difference huge and
            // the check false.
            boolean alreadyRinging = now - prefs.getLong("ringing_" + info.id, 0L) < RING_TTL_MS;
            boolean justEnded = now - prefs.getLong("done_" + info.id, 0L) < DONE_TTL_MS;
            if (alreadyRinging || justEnded) return;
            // The claim time also serves as nonce: the final check and the timeout alarm both use
            // it.
            prefs.edit().putLong("ringing_" + info.id, nonce = now).apply();
        }
        android.net.Uri callUri = android.net.Uri.parse("elias-call://" + info.id);
        Intent callIntent = new Intent(context, IncomingCallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("id", (String) info.id).putExtra("name", (String) info.name)
            .putExtra("say", (String) info.say).putExtra("face", (String) info.face)
            .setData(callUri);
        // Distinct PendingIntent per intent (extras don't participate in matching) and per action.
        PendingIntent openCall = PendingIntent.getActivity(context, info.id.hashCode(),
            callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request codes of id hash, +1 and +2, plus +3 for the timeout alarm, keep the four
        // PendingIntents of one call apart.
        PendingIntent answer = PendingIntent.getActivity(context, info.id.hashCode() + 1,
            new Intent(callIntent).setAction("com.renvovel.elias.action.ANSWER_CALL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(context, info.id.hashCode() + 2,
            new Intent(context, CallReceiver.class).setAction("com.renvovel.elias.action.DECLINE_CALL").setData(callUri),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // This may download over the network outside the lock, which is why the claim is checked
        // again before posting.
        android.graphics.Bitmap picture = loadFaceBitmap(context, (String) info.face);
        // Before API 26 the builder itself carries max priority, the ringtone and the same
        // vibration pattern the channel uses.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? NotificationHelper.callNotification(context)
            : new Notification.Builder(context).setPriority(Notification.PRIORITY_MAX)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(new long[]{0, 700, 300, 700, 300, 700});
        b.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle((String) info.name)
            .setContentText(((String) info.say).isEmpty() ? "Calling you" : (String) info.say)
            .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false)
            .setColor(context.getColor(R.color.icon_background))
            .setContentIntent(openCall)
            .setFullScreenIntent(openCall, true);
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.autoDismiss(b);
        if (picture != null) b.setLargeIcon(picture);

        // From API 31, CallStyle provides the decline and answer buttons and shows the caller as
        // an important Person; earlier releases add two plain actions instead.
        if (Build.VERSION.SDK_INT >= 31) {
            Person.Builder caller = PersonBuilderHelper
                .markImportant(PersonBuilderHelper.newBuilder()
                    .setName((String) info.name));
            if (picture != null) PersonBuilderHelper.setIcon(caller, android.graphics.drawable.Icon.createWithBitmap(picture));
            b.setStyle(Notification.CallStyle.forIncomingCall(caller.build(), decline, answer));
        } else {
            b.addAction(new Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_call_end), "Decline", decline).build())
                .addAction(new Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_call), "Answer", answer).build());
        }

        Notification built = b.build();
        // Repeats the sound until the notification is cancelled or opened.
        built.flags |= Notification.FLAG_INSISTENT;
        synchronized (CallNotifications.class) {
            SharedPreferences prefs = context.getSharedPreferences(RINGER_PREFS, Context.MODE_PRIVATE);
            if (prefs.getLong("ringing_" + info.id, 0L) != nonce) return; // ended while building
            // The tag "elias-call" together with the id's hash code is the same pair that endCall
            // cancels.
            context.getSystemService(NotificationManager.class).notify("elias-call", info.id.hashCode(), built);
        }
        if (Build.VERSION.SDK_INT < 26) {
            // Before O, an alarm ends the ring after the timeout.
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            if (alarms != null) {
                Intent timeout = new Intent(context, CallReceiver.class)
                    .setAction("com.renvovel.elias.action.CALL_TIMEOUT")
                    .setData(Uri.parse("elias-call://" + info.id)).putExtra("at", nonce);
                // Fires at the claim time plus 45,000 ms and carries that claim time as "at".
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nonce + RING_TTL_MS,
                    PendingIntent.getBroadcast(context, info.id.hashCode() + 3, timeout,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
    }

    public static boolean isRingingOrDue(JSONObject call, long now) {
        String state = call.optString("state");
        if ("ringing".equals(state)) return true;
        // Due means scheduled, not yet rung (rangAt missing or null) and starting within 60,000 ms
        // or already past; an unparseable "at" gives 0, so 0 - now is negative and the call counts
        // as due.
        return "scheduled".equals(state) && call.isNull("rangAt") && parseIsoTime(call.optString("at")) - now <= 60_000L;
    }

    /** Call ids with a ringing mark younger than the ring timeout. */
    public static synchronized java.util.HashSet<String> getRingingCallIds(Context context) {
        // As a static synchronized method it takes the same class lock as the claim in
        // showIncomingCall.
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        SharedPreferences prefs = context.getSharedPreferences(RINGER_PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Values not stored as Long are skipped.
            if (e.getKey().startsWith("ringing_") && e.getValue() instanceof Long
                && now - (Long) e.getValue() < RING_TTL_MS) ids.add(e.getKey().substring("ringing_".length()));
        }
        return ids;
    }

    /**
     * Cancels the ring: notification and ringing mark. With {@code done}, the same call
     * can't ring again for a minute.
     */
    public static synchronized void endCall(Context context, String id, boolean done) {
        // Uses the same id check as showIncomingCall; a null or malformed id does nothing.
        if (id == null || !CALL_ID_PATTERN.matcher(id).matches()) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel("elias-call", id.hashCode());
        // Removing the mark makes a showIncomingCall that is still building its notification skip
        // posting it.
        SharedPreferences.Editor editor = context.getSharedPreferences(RINGER_PREFS, Context.MODE_PRIVATE).edit()
            .remove("ringing_" + id);
        // Example: done at time T blocks showIncomingCall for this id until T + 60,000 ms.
        if (done) editor.putLong("done_" + id, System.currentTimeMillis());
        editor.apply();
        // Closes the ringing screen of this call on the main thread.
        new android.os.Handler(android.os.Looper.getMainLooper())
            .post(new ActivityFinisher(1, id));
    }

    /** Removes entries that aren't timestamps or are older than the ring timeout plus a minute. */
    public static void pruneStaleEntries(SharedPreferences prefs, long now) {
        SharedPreferences.Editor editor = null;
        for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // The cutoff is 45,000 + 60,000 = 105,000 ms, longer than both TTLs, so no mark still
            // in force is removed; any value that isn't a Long is removed too.
            if (!(e.getValue() instanceof Long) || now - (Long) e.getValue() > RING_TTL_MS + 60_000L) {
                // The editor is created only when needed, so nothing is written when nothing is
                // stale.
                if (editor == null) editor = prefs.edit();
                editor.remove(e.getKey());
            }
        }
        if (editor != null) editor.apply();
    }

    /** ISO-8601 UTC stamp to epoch millis; 0 when unparseable. */
    public static long parseIsoTime(String iso) {
        // A new formatter is made on each call, since SimpleDateFormat keeps parse state. Only the
        // exact form with milliseconds and a trailing Z parses; a stamp without the fraction gives
        // 0.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return df.parse(iso).getTime();
        } catch (java.text.ParseException | NullPointerException e) {
            return 0L;
        }
    }
}
