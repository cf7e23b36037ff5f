// The start: boots the app in Robolectric (the host here) with the server stand-in, and plays the phone and the person.
// Typed commands, one a line or ';' apart, come from the arguments or a file (-f FILE); after each it prints the screen
// in front, intents that left the app, notifications, toasts and the requests the server answered. It is the host's
// part only (activity stack, services, receivers, alarms, the browser tab); no logic of the app's own lives here.
package elias.phone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.*;

import chat.elias.app.R;
import com.renvovel.elias.*;
import elias.server.EliasServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** Runs the commands in a Robolectric sandbox (JUnit is only the way in), then exits: Robolectric leaves threads. */
    public static void main(String[] args) throws Exception {
        String script = String.join(" ", args).trim();
        if (script.isEmpty() || script.startsWith("${")) { // -Dphone not given
            System.out.println("Give the commands: -Dphone=\"launch; tap Sign in\" or -Dphone=\"-f script.txt\"");
            System.exit(2);
        }
        System.setProperty("phone.script", script.startsWith("-f ") ? Files.readString(Path.of(script.substring(3).trim())) : script);
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final String pkg = app.getPackageName(), host = app.getString(R.string.hostName);
    final PackageManager pm = app.getPackageManager();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final Deque<ActivityController<?>> stack = new ArrayDeque<>(); // the task, front first
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final Map<String, Notification> shown = new LinkedHashMap<>();
    final List<String> events = new ArrayList<>();
    EliasServer server;
    String browser, call, script; // the last https link sent to the browser, the last call booked ($call), the last page script
    int logged, toasts, startId, noteId;

    @Test
    public void run() throws Exception {
        server = new EliasServer(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        server.start();
        for (String line : System.getProperty("phone.script").split("[;\n]")) {
            List<String> w = words(line.replace("$call", String.valueOf(call)));
            if (w.isEmpty() || w.get(0).startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                command(w, String.join(" ", w.subList(1, w.size())));
                if (!w.get(0).equals("wait")) pass(200); // a person takes a moment before the next thing
            } catch (Throwable e) {
                events.add("! " + e);
                for (StackTraceElement at : e.getStackTrace()) {
                    if (at.getClassName().startsWith("elias.phone")) break;
                    events.add("!   at " + at);
                }
            }
            report();
        }
        server.stop();
    }

    void command(List<String> w, String rest) throws Exception {
        switch (w.get(0)) {
            case "launch": // the launcher icon: MAIN/LAUNCHER as the package manager resolves it
                if (stack.isEmpty()) start(pm.getLaunchIntentForPackage(pkg), true);
                else events.add("the app's task comes to the front");
                break;
            case "open":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), true);
                break;
            case "share":
                start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), true);
                break;
            case "tap":
                tap(rest);
                break;
            case "push": { // a message as Firebase hands it to the messaging service, on a thread of Firebase's
                Bundle data = new Bundle();
                data.putString("from", "570000000000");
                for (String pair : w.subList(1, w.size())) data.putString(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                Push push = (Push) service(Push.class.getName());
                background(() -> { push.onMessageReceived(new z2.v(data)); return null; });
                break;
            }
            case "notify": { // the browser hands a site's notification to the delegation service (a binder call)
                Notification note = new Notification.Builder(app, "browser").setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(w.get(2)).setContentText(String.join(" ", w.subList(3, w.size()))).build();
                DelegationService delegation = (DelegationService) service(DelegationService.class.getName());
                events.add("DelegationService notify: " + background(() -> delegation.b(w.get(1), ++noteId, note, host)));
                break;
            }
            case "broadcast": // to this package's manifest receivers of the action
                for (ResolveInfo r : pm.queryBroadcastReceivers(new Intent(w.get(1)).setPackage(pkg), 0)) {
                    events.add("broadcast to " + r.activityInfo.name);
                    app.sendBroadcast(new Intent(w.get(1), w.size() > 2 ? Uri.parse(w.get(2)) : null).setClassName(pkg, r.activityInfo.name));
                }
                break;
            case "job": { // as the job scheduler starts it; JobParameters' constructor is hidden in the SDK, public in android-all
                int id = Integer.parseInt(w.get(1));
                UpdateJob job = (UpdateJob) service(UpdateJob.class.getName());
                events.add("UpdateJob.onStartJob(" + id + "): " + job.onStartJob(new JobParameters(null, null, id,
                        new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
                break;
            }
            case "js":
                js(w.get(1), w.subList(2, w.size()));
                break;
            case "signin": { // the person in the browser tab opens the sign-in link
                HttpURLConnection tab = (HttpURLConnection) new URL(browser).openConnection();
                int status = tab.getResponseCode();
                try (InputStream in = status < 400 ? tab.getInputStream() : tab.getErrorStream()) {
                    events.add("browser tab: " + status + " " + new String(in.readAllBytes(), UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
                break;
            }
            case "call":
                events.add("call booked at the server: " + (call = server.addCall(Double.parseDouble(w.get(1)), String.join(" ", w.subList(2, w.size())))));
                break;
            case "wait":
                pass(Long.parseLong(w.get(1)));
                break;
            case "shot": {
                Bitmap bitmap = Bitmap.createBitmap(front().getWidth(), front().getHeight(), Bitmap.Config.ARGB_8888);
                front().draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                events.add("wrote " + rest);
                break;
            }
            default:
                events.add("? no such command: " + w.get(0));
        }
        settle();
    }

    /** Starts an activity as Android does: one of this package goes on the stack, anything else is another app's. */
    void start(Intent in, boolean fromOutside) throws Exception {
        ActivityInfo info = null;
        if (in.getComponent() != null) {
            if (in.getComponent().getPackageName().equals(pkg)) info = pm.getActivityInfo(in.getComponent(), 0);
        } else {
            for (ResolveInfo r : pm.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY))
                if (info == null && r.activityInfo.packageName.equals(pkg) && (r.activityInfo.exported || !fromOutside)) info = r.activityInfo;
        }
        if (info == null) {
            events.add("intent to another app: " + describe(in));
            if ("https".equals(in.getScheme())) browser = in.getDataString();
            return;
        }
        in.setComponent(new ComponentName(pkg, info.name));
        Class<? extends Activity> type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
        String name = type.getSimpleName() + (info.targetActivity != null ? " (as " + info.name + ")" : "");
        ActivityController<?> top = stack.peekFirst();
        if ((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<?> c : stack)
                if (c.get().getClass() == type) {
                    while (stack.peekFirst() != c) end(stack.removeFirst(), "cleared");
                    resume(c);
                    break;
                }
            top = stack.peekFirst();
        }
        if (top != null && top.get().getClass() == type
                && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (in.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            top.newIntent(in);
            events.add("→ " + name + " onNewIntent " + describe(in));
            return;
        }
        if (top != null) pause(top);
        ActivityController<?> c = Robolectric.buildActivity(type, in).create();
        events.add("→ " + name + " " + describe(in));
        if (c.get().isFinishing()) { // finished in onCreate: straight to onDestroy
            c.destroy();
            events.add("← " + name + " finished (destroyed)");
            if (top != null) resume(top);
            return;
        }
        c.start().postCreate(null).resume().visible().topActivityResumed(true);
        stack.addFirst(c);
        if (top != null) stop(top);
    }

    void pause(ActivityController<?> c) {
        if (c.get().isResumed()) c.pause();
    }

    void stop(ActivityController<?> c) {
        pause(c);
        if (!(boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.stop();
    }

    void resume(ActivityController<?> c) {
        if ((boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.restart();
        if (!c.get().isResumed()) c.resume().topActivityResumed(true);
    }

    void end(ActivityController<?> c, String why) {
        stop(c);
        c.destroy();
        events.add("← " + c.get().getClass().getSimpleName() + " " + why + " (destroyed)");
    }

    /** The service of this package by that name, created once (started, bound or run by the system). */
    Service service(String name) throws Exception {
        ServiceController<?> s = services.get(name);
        if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        return s.get();
    }

    /** Runs the main looper until nothing more happens: the activities and services the app starts, finishes, notifications. */
    void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; busy = true) start(in, false);
            for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; busy = true) {
                ResolveInfo r = pm.resolveService(in, 0);
                String name = in.getComponent() != null ? in.getComponent().getClassName() : r == null ? null : r.serviceInfo.name;
                if (name == null || in.getComponent() != null && !in.getComponent().getPackageName().equals(pkg)) {
                    events.add("service intent to another app: " + describe(in));
                    continue;
                }
                service(name);
                services.get(name).withIntent(in).startCommand(0, ++startId);
                events.add("service " + name + " onStartCommand " + describe(in));
            }
            for (Map.Entry<String, ServiceController<?>> s : new ArrayList<>(services.entrySet()))
                if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
                    services.remove(s.getKey()).destroy();
                    events.add("service " + s.getKey() + " stopped itself (destroyed)");
                }
            for (ActivityController<?> c : new ArrayList<>(stack))
                if (c.get().isFinishing()) {
                    busy = true;
                    boolean front = c == stack.peekFirst();
                    stack.remove(c);
                    pause(c);
                    if (front && !stack.isEmpty()) resume(stack.peekFirst());
                    end(c, "finished");
                }
            busy |= notifications();
        }
    }

    /** Notes what was posted or cancelled; a full-screen intent is sent, as on a locked phone, when the app may use one. */
    boolean notifications() throws Exception {
        Map<String, Notification> now = new LinkedHashMap<>();
        for (StatusBarNotification s : nm.getActiveNotifications()) now.put(s.getTag() + "/" + s.getId(), s.getNotification());
        boolean sent = false;
        for (Map.Entry<String, Notification> e : now.entrySet()) {
            Notification n = e.getValue();
            if (shown.get(e.getKey()) == n) continue;
            StringBuilder line = new StringBuilder("notification posted " + e.getKey() + " (" + n.getChannelId() + "): "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) line.append(" [").append(a.title).append(']');
            boolean full = n.fullScreenIntent != null && nm.canUseFullScreenIntent();
            events.add(line + (full ? " (full screen)" : n.fullScreenIntent != null ? " (heads-up: full screen not allowed)" : ""));
            if (full) n.fullScreenIntent.send();
            sent |= full;
        }
        for (String key : shown.keySet()) if (!now.containsKey(key)) events.add("notification cancelled " + key);
        shown.clear();
        shown.putAll(now);
        return sent;
    }

    /** Lets that much time pass for real, running the main looper with it and firing the alarms that fall due. */
    void pass(long ms) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
                if (a.getTriggerAtMs() <= (a.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    events.add("alarm fires: " + (a.operation == null ? a.getTag() : describe(shadowOf(a.operation).getSavedIntent())));
                    alarms.fireAlarm(a);
                }
            settle();
        }
    }

    /** Taps the shown view with that id name, text or description; else a notification with that title or action. */
    void tap(String what) throws Exception {
        View v = find(front(), view -> view.getId() > 0xffffff && what.equals(view.getResources().getResourceEntryName(view.getId()))
                || view instanceof TextView && what.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && what.contentEquals(view.getContentDescription()));
        if (v != null) {
            v.performClick();
            return;
        }
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            if (what.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) && n.contentIntent != null) {
                events.add("tapped notification " + s.getTag() + "/" + s.getId());
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
                return;
            }
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                if (what.equals(String.valueOf(a.title))) {
                    events.add("tapped " + what + " on notification " + s.getTag() + "/" + s.getId());
                    a.actionIntent.send();
                    return;
                }
        }
        events.add("nothing to tap: " + what);
    }

    /** The page calls EliasAndroid.method(args); the WebView runs such calls on a thread of its own. */
    void js(String method, List<String> args) throws Exception {
        View web = find(front(), WebView.class::isInstance);
        Object bridge = web == null ? null : shadowOf((WebView) web).getJavascriptInterface("EliasAndroid");
        for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.size() && m.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    String s = args.get(i);
                    values[i] = t == int.class ? Integer.valueOf(s) : t == long.class ? Long.valueOf(s) : t == boolean.class ? Boolean.valueOf(s)
                            : t == double.class ? Double.valueOf(s) : s.equals("null") ? null : s;
                }
                events.add("EliasAndroid." + method + " returned " + background(() -> m.invoke(bridge, values)));
                return;
            }
        events.add(bridge == null ? "no page with EliasAndroid in front" : "EliasAndroid has no " + method + " taking " + args.size());
    }

    /** Runs work on a thread of its own, as the system does, keeping the main looper going until it ends. */
    Object background(Callable<Object> work) throws Exception {
        FutureTask<Object> task = new FutureTask<>(work);
        new Thread(task, "phone-binder").start();
        while (!task.isDone()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task.get();
    }

    /** The front activity's window, or null on the home screen. */
    View front() {
        return stack.isEmpty() ? null : stack.getFirst().get().getWindow().getDecorView();
    }

    /** The first shown view, depth first, that matches. */
    static View find(View v, Predicate<View> match) {
        if (v == null || !v.isShown()) return null;
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The screen in front (texts, buttons in [brackets], a WebView's last URL and the host's cookies), then what happened. */
    void report() {
        StringBuilder screen = new StringBuilder(stack.isEmpty() ? "(home screen)" : stack.getFirst().get().getClass().getSimpleName());
        find(front(), v -> { // collects from every shown view
            if (v instanceof WebView) screen.append(" web<").append(shadowOf((WebView) v).getLastLoadedUrl()).append("> cookies<")
                    .append(CookieManager.getInstance().getCookie("https://" + host)).append('>');
            else if (v instanceof Button) screen.append(" [").append(((Button) v).getText()).append(']');
            else if (v instanceof TextView && ((TextView) v).length() > 0) screen.append(" \"").append(((TextView) v).getText()).append('"');
            return false;
        });
        View web = find(front(), WebView.class::isInstance);
        System.out.println("  screen: " + screen);
        String js = web == null ? null : shadowOf((WebView) web).getLastEvaluatedJavascript();
        if (js != null && !js.equals(script)) System.out.println("  page script run: " + (script = js));
        for (String e : events) System.out.println("  " + e);
        events.clear();
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        synchronized (server.log) {
            for (; logged < server.log.size(); logged++) System.out.println("  server: " + server.log.get(logged));
        }
    }

    static String describe(Intent in) {
        return (in.getAction() == null ? "" : in.getAction().replace("android.intent.action.", "")) + (in.getData() == null ? "" : " " + in.getData())
                + (in.getType() == null ? "" : " " + in.getType()) + (in.getExtras() == null ? "" : " extras " + new ArrayList<>(in.getExtras().keySet()));
    }

    /** A command's words; "quoted words" stay one. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }
}
