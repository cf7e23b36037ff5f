/*
 * Keeps the list of upcoming calls on the device and turns it into alarms and incoming-call
 * screens, alongside static and abstract helpers for tracing, emoji data, Kotlin classes, editor
 * extras and fonts. syncCallsIfStale or a direct syncCallsFromServer fetches the server list,
 * filters it, writes it with saveCalls and arms one alarm per entry with scheduleCallAlarms.
 * showCallById later reads the same file through loadCalls. The shared state is calls.json in the
 * no-backup directory and the "calls" preferences (keys "synced" and "armed"). The class lock
 * orders syncs against each other and against clearCalls.
 */
package app.call.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

import com.renvovel.elias.CallReceiver;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import app.calls.CallInfo;
import app.core.DelegationTask;
import app.form.FormFile;
import app.form.FormParams;
import app.tasks.DelegationCallback;
import app.trusted.ApiResponse;
import app.service.ExtraCommandService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CompatCallHelper {

    /**
     * Ticket counter: each syncCallsFromServer call takes the next value under the class lock
     * before its request goes out.
     */
    public static long syncRequest;
    /**
     * Highest ticket whose response has been applied. It is read and written only inside the class
     * lock in syncCallsFromServer.
     */
    public static long appliedSyncRequest;
    public static long traceTag;
    public static Method traceMethod;

    public CompatCallHelper()
    {
        new ConcurrentHashMap<>();
    }

    public CompatCallHelper(int i) {}

    /**
     * Skips the sync when the last "synced" stamp is less than a minute old. A missing stamp reads
     * as 0, which gives a huge elapsed time. A negative difference, from a clock set back, also
     * fails the range test. Both cases therefore sync.
     */
    public static void syncCallsIfStale(Context context) {
        long sinceSync = System.currentTimeMillis()
                - context.getSharedPreferences("calls", Context.MODE_PRIVATE).getLong("synced", 0L);
        // For example, with a stamp at T, a check at T+45 s gives 45000 and returns, while a check
        // at T+90 s gives 90000 and syncs.
        if (sinceSync >= 0L && sinceSync < 60000L) {
            return;
        }
        syncCallsFromServer(context);
    }

    /**
     * Shows the incoming-call screen for a stored call. The id must be non-null and match
     * CALL_ID_PATTERN, and the user must be signed in. Otherwise, or when the id is not in
     * calls.json, it returns without doing anything. When no call ends up shown, it falls back to
     * a full sync.
     */
    public static void showCallById(Context context, String callId) {
        if (callId == null) {
            return;
        }
        if ((!CallNotifications.CALL_ID_PATTERN.matcher(callId).matches())) {
            return;
        }
        if ((!ApiClient.isSignedIn(context))) {
            return;
        }
        JSONArray jsonArray = loadCalls(context);
        CallInfo storedCall = null;
        long at = 0L;
        // The loop does not stop at a match, so if the id appears more than once, the last entry's
        // name, text and time are used.
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject =
                    jsonArray.optJSONObject(i);
            if (jsonObject == null || !callId.equals(jsonObject.optString("id"))) {
                continue;
            }
            String name = jsonObject.optString("name");
            String say = jsonObject.optString("say");
            storedCall = new CallInfo(callId, name, say, "");
            at = jsonObject.optLong("at");
        }


        if (storedCall == null) {
            return;
        }
        // The stored entry is passed in along with a 4000 ms timeout. A result that is a different
        // object from storedCall is shown regardless of the call's age.
        CallInfo fetched = CallNotifications.fetchCall(context, callId, storedCall, 4000);
        CallInfo callToShow = null;
        // The stored entry itself is only shown while the call is at most 15 minutes old
        if (fetched != storedCall || System.currentTimeMillis() - at <= 900000L) {
            callToShow = fetched;
        }
        // A null from fetchCall also arrives here as null, because null differs from storedCall,
        // and so it leads to the sync below. Example: fetched is storedCall and "at" is 20 minutes
        // ago; 1200000 > 900000, so nothing is shown and the list is resynced.
        if (callToShow != null) {
            CallNotifications.showIncomingCall(context,
                    callToShow);
            return;
        }
        syncCallsFromServer(context);
    }

    /**
     * Arms one broadcast alarm per call in jsonArray and cancels the alarms of ids that were armed
     * earlier but are absent now. The ids armed by this pass replace the "armed" set, so an empty
     * array cancels every recorded alarm. Without an AlarmManager it does nothing and leaves
     * "armed" untouched.
     */
    public static void scheduleCallAlarms(Context context, JSONArray jsonArray) {
        AlarmManager alarmManager =
                context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("calls", Context.MODE_PRIVATE);
        // A copy is taken because the set returned by getStringSet must not be modified.
        Set<String> armed = new HashSet<>(prefs.getStringSet("armed", new HashSet<>()));
        HashSet<String> callIds = new HashSet<>();
        // Below API 31, exact alarms need no permission check. From 31 on, an inexact alarm is
        // used when exact ones are not allowed.
        boolean canScheduleExactAlarms = (Build.VERSION.SDK_INT < 31) ||
                alarmManager.canScheduleExactAlarms();
        long now = System.currentTimeMillis();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            long at = (jsonObject.optLong("at"));
            // Entries more than 15 minutes in the past are skipped. A missing "at" reads as 0 and
            // is skipped the same way, and a skipped id counts as stale in the loop below.
            if (at < now - 900000) {
                continue;
            }
            String callId = jsonObject.optString("id");
            // A future time is used as it is. A time that passed within the last 15 minutes fires
            // 30 s from now; for example, at = now - 5 min gives triggerAt = now + 30000.
            long triggerAt = (jsonObject.optLong("at")) > now ?
                    (jsonObject.optLong("at")) :
                    (now + 30000L);
            // With create true, an existing alarm intent for the same id is reused, so setting the
            // alarm again replaces its earlier time.
            PendingIntent alarmIntent = buildAlarmIntent(context, callId, true);
            if (canScheduleExactAlarms) {
                // RTC_WAKEUP: wall-clock time that wakes the device.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
            }
            callIds.add(callId);
        }
        // Ids recorded by the previous pass but not armed now get cancelled. buildAlarmIntent with
        // create false returns null when no such intent exists, and that id is simply forgotten.
        for (String armedId :
                armed) {
            if (callIds.contains(armedId)) {
                continue;
            }
            PendingIntent staleIntent = buildAlarmIntent(context, armedId, false);
            if (staleIntent == null) {
                continue;
            }
            alarmManager.cancel(staleIntent);
            staleIntent.cancel();
        }
        // apply writes to disk asynchronously, but the in-memory preferences see the new set at
        // once.
        prefs.edit().putStringSet("armed", callIds).apply();
}


    /**
     * Trace section names are cut to 127 characters, the longest the platform accepts; shorter
     * names pass unchanged.
     */
    public static void beginTraceSection(String string) {
        Trace.beginSection(string.length() > 127 ? string.substring(0, 127) : string);
    }

    public static void checkNotNull(Object obj, String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * This holds the class lock, so it cannot run between a sync's ticket check and its writes.
     */
    public static synchronized void clearCalls(Context context) {
        // Alarms are cancelled first because scheduleCallAlarms reads the "armed" set. Clearing
        // the preferences first would lose the ids whose alarms must be cancelled.
        scheduleCallAlarms(context, new JSONArray());
        File file = new File(context.getNoBackupFilesDir(), "calls.json");
        file.delete();
        // This also drops the "synced" stamp, so the next syncCallsIfStale will sync.
        context.getSharedPreferences("calls", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void requireBundleKey(Bundle bundle, String key) {
        if (!bundle.containsKey(key)) {
            throw new IllegalArgumentException("Bundle must contain ".concat(key));
        }
    }

    /**
     * Looks up the platform emoji consistency set by reflection, so it still returns where that
     * class is absent. A null result, any element that is not an int[], or any thrown error gives
     * an empty set; otherwise the platform's set is returned as it is.
     */
    public static Set findEmojiConsistencySet() {
        try {
            Class<?> cls = Class.forName("android.text.EmojiConsistency");
            Method method = cls.getMethod("getEmojiConsistencySet");
            Object result = method.invoke(null);
            if (result == null) {
                return Collections.emptySet();
            }
            Set<Object> set = (Set<Object>) result;
            for (Object obj : set) {
                if (!(obj instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable th) {
            return Collections.emptySet();
        }
    }

    /**
     * Maps a Kotlin class reference to its Java class, swapping a primitive for its wrapper (int
     * to Integer, void to Void). Non-primitive classes come back unchanged. The argument must be a
     * ClassReference, or the cast throws.
     */
    public static final Class toJavaClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class<?> javaClass = ((ClassReference) kClass).getJClass();
        if (javaClass.isPrimitive()) {
            String name = javaClass.getName();
            // Each case is the hash of one primitive name. The equals check rules out a different
            // name with the same hash, and a name matching no case falls through to return the
            // primitive class.
            switch (name.hashCode()) {
                case -1325958191:
                    if (name.equals("double")) {
                        return Double.class;
                    }
                    break;
                case 104431:
                    if (name.equals("int")) {
                        return Integer.class;
                    }
                    break;
                case 3039496:
                    if (name.equals("byte")) {
                        return Byte.class;
                    }
                    break;
                case 3052374:
                    if (name.equals("char")) {
                        return Character.class;
                    }
                    break;
                case 3327612:
                    if (name.equals("long")) {
                        return Long.class;
                    }
                    break;
                case 3625364:
                    if (name.equals("void")) {
                        return Void.class;
                    }
                    break;
                case 64711720:
                    if (name.equals("boolean")) {
                        return Boolean.class;
                    }
                    break;
                case 97526364:
                    if (name.equals("float")) {
                        return Float.class;
                    }
                    break;
                case 109413500:
                    if (name.equals("short")) {
                        return Short.class;
                    }
                    break;
            }
        }
        return javaClass;
    }

    /**
     * Runs the notification delegation setup, skipped when "proxy_notification_initialized" is
     * true in the service preferences. Delegation is enabled unless the manifest meta-data sets
     * the firebase_messaging key to false. A missing package manager, app info, bundle or key, or
     * a failed lookup, all count as enabled.
     */
    public static void initNotificationDelegation(Context context) {
        SharedPreferences prefs = ExtraCommandService.getPreferences(context);
        if ((prefs.getBoolean("proxy_notification_initialized", false))) {
            return;
        }
        boolean delegationEnabled;
        try {
            Context applicationContext = context.getApplicationContext();

            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    Bundle bundle = applicationInfo.metaData;
                    if (bundle != null
                            && bundle.containsKey("firebase_messaging_notification_delegation_enabled")) {
                        delegationEnabled = applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                    } else {
                        delegationEnabled = true;
                    }
                } else {
                    delegationEnabled = true;
                }
            } else {
                delegationEnabled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            delegationEnabled = true;
        }
        // On API 29 and up the task runs on the calling thread, since run() is called directly.
        // Older versions skip it and complete with null.
        if (Build.VERSION.SDK_INT >= 29) {
            DelegationCallback callback = new DelegationCallback();
            new DelegationTask(context, delegationEnabled, callback).run();
        } else {
            ExtraCommandService.complete(null);
        }
    }

    /**
     * Writes the list to calls.json.tmp and then renames it over calls.json, so a reader never
     * sees a half-written file. If opening or writing fails, it returns before the rename and the
     * previous calls.json stays.
     */
    public static void saveCalls(Context context, JSONArray jsonArray) {
        File file = new File(context.getNoBackupFilesDir(), "calls.json.tmp");

        try (OutputStream out = new FileOutputStream(file)) {
            byte[] bytes = jsonArray.toString().getBytes(StandardCharsets.UTF_8);

            out.write(bytes);
        } catch (IOException e) {
            return;
        }

        file.renameTo(new File(context.getNoBackupFilesDir(), "calls.json"));
    }

    public static JSONArray loadCalls(Context context) {
        File file = new File(context.getNoBackupFilesDir(), "calls.json");

        // A missing, unreadable or malformed file all read as an empty list; readAll is given a
        // 1 MiB limit.
        if (!file.exists()) return new JSONArray();

        try (InputStream in = new FileInputStream(file)) {
            String json = new String(ApiClient.readAll(in, 1024 * 1024),
                    StandardCharsets.UTF_8);
            return new JSONArray(json);
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Returns a fixed-size list backed by the given array, so changes to the array show through. A
     * call with no elements returns Kotlin's shared EmptyList.
     */
    public static List varargsToList(Object... elements) {
        Object list;
        if (elements.length > 0) {
            List<Object> asList = Arrays.asList(elements);
            Intrinsics.checkNotNullExpressionValue(asList, "asList(...)");
            list = asList;
        } else {
            list = EmptyList.INSTANCE;
        }
        return (List) list;
    }

    /**
     * Builds a CallInfo from a JSON form description. "action" and "params" are required, and a
     * missing one throws JSONException. method and enctype become null when absent, and title and
     * text default to the literal words "title" and "text".
     */
    public static CallInfo parseFormRequest(String request) throws JSONException {
        JSONObject json = new JSONObject(request);
        String action = json.getString("action");
        String method = json.optString("method", null);
        String enctype = json.optString("enctype", null);
        JSONObject params = json.getJSONObject("params");
        String title = params.optString("title", "title");
        String text = params.optString("text", "text");
        // Without a "files" array, the file list stays null rather than empty.
        JSONArray files = params.optJSONArray("files");
        List<FormFile> fileList = null;
        if (files != null) {
            fileList = new ArrayList<>(files.length());
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String fileName = file.getString("name");
                Object accept = file.get("accept");
                List acceptList;
                if (accept instanceof JSONArray) {
                    JSONArray acceptArray = (JSONArray) accept;
                    acceptList = new ArrayList(acceptArray.length());
                    for (int j = 0; j < acceptArray.length(); j++) {
                        acceptList.add(acceptArray.getString(j));
                    }
                } else {
                    acceptList = Collections.singletonList(accept.toString());
                }
                FormFile fileInfo = new FormFile(fileName, acceptList);
                fileList.add(fileInfo);
            }
        }
        FormParams formParams = new FormParams(title, text, fileList);
        return new CallInfo(action, method, enctype, formParams);
    }

    public static PendingIntent buildAlarmIntent(Context context, String callId, boolean create) {
        Intent intent = new Intent(context, CallReceiver.class)
                .setAction("com.renvovel.elias.action.CALL_ALARM")
                .setData(Uri.parse("elias-call://" + callId));
        // With create false, FLAG_NO_CREATE makes getBroadcast return null instead of creating an
        // intent when none matches. FLAG_IMMUTABLE stops senders from filling in the intent.
        int flag = (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
                | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, callId.hashCode(), intent, flag);
    }

    /**
     * Stores the surrounding text and selection in the EditorInfo extras under the androidx
     * EditorInfoCompat keys, creating the Bundle if needed.
     */
    public static void setSurroundingText(EditorInfo editorInfo, CharSequence text, int selectionHead, int selectionEnd) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // The text is copied into a new builder, so later edits to the caller's text do not change
        // what was stored; null stays null.
        CharSequence textCopy = text != null ? new SpannableStringBuilder(text) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", textCopy);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Multiplies k by one constant, rotates the 32-bit result left 15 bits and multiplies by a
     * second constant. The long product is cut back to int, so the result equals plain 32-bit
     * wrapping arithmetic.
     */
    public static int murmurHashMix(int k) {
        return (int) (Integer.rotateLeft((int) (((long) k) * -862048943), 15) * 461845907);
    }

    /**
     * Fetches the server's call list and applies it. It ends local ringing calls that the server
     * no longer reports as ringing, and it stores and arms the scheduled calls still ahead. It
     * returns early when signed out, on an I/O error, on a status other than 200, or when the body
     * has no "calls" array. In each of those cases "synced" is not updated, so syncCallsIfStale
     * retries next time.
     */
    public static void syncCallsFromServer(Context context) {
        if (!ApiClient.isSignedIn(context)) return;

        long request;
        // The ticket is taken under the lock, but the request runs outside it, so a slow request
        // does not block other syncs or clearCalls.
        synchronized (CompatCallHelper.class) {
            request = ++CompatCallHelper.syncRequest;
        }
        ApiResponse res;
        try {
            res = ApiClient.request(context, "GET", "/v1/elias/calls", null, 10000);
        } catch (IOException e) {
            return;
        }
        JSONArray array = ((JSONObject) res.body).optJSONArray("calls");
        if (!(res.status == 200 &&
                array != null))
            return;

        // Example: sync A takes ticket 5 and sync B takes ticket 6. If B applies first,
        // appliedSyncRequest becomes 6, and A's later response fails 5 >= 6 and is dropped. The
        // signed-in check is repeated so that a sign-out during the request discards the result.
        synchronized (CompatCallHelper.class) {
            // A response older than one already applied is dropped
            if (!(ApiClient.isSignedIn(context) &&
                    request >= CompatCallHelper.appliedSyncRequest))
                return;
            CompatCallHelper.appliedSyncRequest = request;
            long now = System.currentTimeMillis();
            JSONArray upcomingCalls = new JSONArray();
            Set<String> ringingIds = new HashSet<>();
            Set<String> allIds = new HashSet<>();
            Set<String> finishedIds = new HashSet<>();
            // At most 50 upcoming entries are kept, and the scan stops once the fiftieth is
            // collected, so later items are not counted in the id sets either. Items without a
            // valid id are skipped entirely.
            for (int i = 0; i < array.length() &&
                    upcomingCalls.length() < 50; ++i) {
                JSONObject callObj = array.optJSONObject(i);

                if (callObj == null ||
                        !(CallNotifications.CALL_ID_PATTERN.matcher(
                                callObj.optString("id")
                        ).matches())) continue;

                allIds.add(
                        callObj.optString("id")
                );
                if (CallNotifications.isRingingOrDue(
                        callObj, now
                )) {
                    ringingIds.
                            add(callObj.optString("id"));
                }

                // These states mark a call as finished; any other state leaves it out of
                // finishedIds.
                switch (callObj.optString("state")) {
                    case "missed":
                    case "answered":
                    case "done":
                    case "cancelled":
                    case "declined":
                        finishedIds.add(callObj.optString("id"));
                }

                long callTime = CallNotifications.parseIsoTime(callObj.optString("at"));

                // Only calls still scheduled and not yet rung are stored. Example: a time 30 s ago
                // passes the 60 s window and is kept, while one 90 s ago is dropped. The kept time
                // is stored as epoch milliseconds under "at".
                boolean notRungYet =
                        "scheduled".equals(callObj.optString("state")) &&
                                callObj.isNull("rangAt");
                if ((notRungYet) &&
                        callTime >
                        now - 60000
                ) {
                    JSONObject entry = new JSONObject();
                    try {
                        entry.put("id", callObj.optString("id"))
                                .put("at", callTime).put("name", callObj.optString("name"))
                                .put("say", callObj.optString("say"));
                    } catch (JSONException e) {
                        continue;
                    }
                    upcomingCalls.put(entry);
                }
            }
            // Each locally ringing call that the server no longer lists as ringing or due is
            // ended. The flag is true when the server reports the call finished or does not list
            // it at all.
            Iterator<String> it =
                    CallNotifications.getRingingCallIds(context).iterator();
            while (it.hasNext()) {
                String id = it.next();
                if (ringingIds.contains(id)) continue;
                CallNotifications.endCall(context, id, finishedIds.contains(id) || !allIds.contains(id));
            }
            // The stored list and its alarms are replaced together under the lock. The sync is
            // then stamped with the now taken before processing.
            saveCalls(context, upcomingCalls);
            scheduleCallAlarms(context, upcomingCalls);
            context.getSharedPreferences("calls", Context.MODE_PRIVATE).edit().
                    putLong("synced", now).apply();
        }
    }


    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromFontFamily(Context context, FontFamilyFilesResourceEntry fontFamily, Resources resources, int style);

    public abstract InputFilter[] adjustFilters(InputFilter[] filters);

    public abstract void setAllCaps(boolean allCaps);

    public abstract void setEnabled(boolean enabled);

    /**
     * This base implementation always throws IllegalStateException.
     */
    public Typeface createTypefaceWithFallback(Context context, List fonts, int style) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * Copies the stream to a fresh temp file and loads the typeface from that path. It returns
     * null when no temp file can be made, when the copy fails, or when loading throws a
     * RuntimeException.
     */
    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        File tmpFile =
                ExtraCommandService.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if ((!ExtraCommandService.copyStreamToFile(tmpFile,
                    inputStream))) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The temp file is deleted on every path, including success, after createFromFile has
            // read it.
            tmpFile.delete();
        }
    }

    /**
     * Follows the same temp-file route as createTypefaceFromStream, with the bytes copied from the
     * resource id, and returns null on the same failures.
     */
    public Typeface createTypefaceFromResource(Context context, Resources resources, int id, String cacheFileName, int style) {
        File tmpFile = ExtraCommandService.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if ((!ExtraCommandService.copyResourceToFile(tmpFile, resources, id))) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Picks the font closest to the style bits: bit 0 asks for bold (weight 700, otherwise 400)
     * and bit 1 asks for italic. An empty array gives null.
     */
    public FontInfo findBestFontMatch(FontInfo[] fontList, int style) {
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetIsItalic = (style & 2) != 0;
        FontInfo bestFont = null;
        int bestMatchScore = Integer.MAX_VALUE;
        for (FontInfo font : fontList) {
            // Weight distance counts double and an italic mismatch adds only 1, so weight decides
            // before slant. Example: style 3 with fonts (700, upright) and (600, italic) scores 1
            // and 200, so the upright bold wins. Equal scores keep the earlier font because the
            // test is strict.
            int score = (Math.abs(font.getWeight() - targetWeight) * 2) + (font.isItalic() == targetIsItalic ? 0 : 1);
            if (bestFont == null || bestMatchScore > score) {
                bestMatchScore = score;
                bestFont = font;
            }
        }
        return bestFont;
    }


}
