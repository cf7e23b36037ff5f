// The start: boots the app in Robolectric (the host here) with the server stand-in, and plays the phone and the person.
// Typed commands, one a line or ';' apart, come from the arguments or a file (-f FILE); after each it prints the screen
// in front, intents that left the app, notifications, toasts and the requests the server answered. It is the host's
// part only (activity stack, other apps' screens and dialogs, settings screens, services, receivers, alarms, jobs,
// packages, the browser, sound and speech); no logic of the app's own lives here.
package elias.phone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.*;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.*;
import android.widget.*;

import chat.elias.app.R;
import app.call.support.UpdateManager;
import com.renvovel.elias.*;
import elias.server.EliasServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Installer.class, Page.class, Player.class, Speech.class, Notifications.class})
@LazyApplication(LazyApplication.LazyLoad.ON) // the app's process starts with the first command that reaches the app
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

    Application app; // null until the app's process starts (boot())
    final String pkg = System.getProperty("phone.package", R.class.getPackageName()); // the app's package; the start may give its old one
    String host;
    final PackageManager pm = ((Context) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext()).getPackageManager();
    NotificationManager nm;
    final Deque<ActivityController<?>> stack = new ArrayDeque<>(); // the task, front first
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final Map<String, Notification> shown = new LinkedHashMap<>();
    final List<String> events = new ArrayList<>();
    EliasServer server;
    Downloads downloads; // the media store's Downloads, up with the app's process
    final Map<WebView, String> pages = new WeakHashMap<>(); // each WebView's last URL whose load the phone has played
    final Map<WebView, Integer> backs = new WeakHashMap<>(); // each WebView's goBack() calls played
    final Set<Integer> sessions = new HashSet<>(); // the install sessions open, to tell when one is abandoned
    final Set<Intent.FilterComparison> sent = new HashSet<>(); // what the system starts for the app's PendingIntents: no result awaited
    Intent awaited; // another app's screen (the file chooser, the camera) whose result…
    Activity awaiting; // …this activity awaits
    int downloadsShown, commitsShown;
    String browser, call, script; // the last https link sent to the browser, the last call booked ($call), the last page script
    int logged, toasts, startId, noteId;
    final Map<ActivityController<?>, Intent> others = new HashMap<>(); // other apps' screens in the task: what opened each
    final Map<Integer, JobInfo> jobs = new TreeMap<>(); // the app's pending jobs, as last reported
    Intent asked; // the permission dialog the app opened last, not answered yet, over the activity asker
    ActivityController<?> asker;
    ActivityManager.AppTask task; // the app's task, as ActivityManager.getAppTasks() tells the app
    Integer jobRun; // the job last run, until it says it is finished
    boolean behind; // the app's task went behind the home screen (moveTaskToBack)
    final Map<ActivityController<?>, Activity> made = new HashMap<>(); // each activity as last seen: a new one is the same made again
    final List<View> videos = new ArrayList<>(); // the full-screen views the page handed to the app (`fullscreen`)
    final Map<String, Integer> denials = new HashMap<>(); // each permission's denials since it was last granted
    final Map<String, Integer> channelsOff = new HashMap<>(); // the importance each channel the person turned off had
    final Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new TreeMap<>(); // the app's alarms, as last reported
    String audio = "normal mode, speaker off"; // the audio mode and speakerphone, as last reported

    @Test
    public void run() throws Exception {
        server = new EliasServer(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        server.start();
        install("org.example.browser"); // the phone's browser
        for (String line : System.getProperty("phone.script").split("[;\n]")) {
            List<String> w = words(line.replace("$call", String.valueOf(call)).replace("$share", String.valueOf(Page.share)));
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
        if (app == null && !w.get(0).matches("install|uninstall")) boot();
        switch (w.get(0)) {
            case "launch": // the launcher icon: MAIN/LAUNCHER as the package manager resolves it
                if (stack.isEmpty()) start(pm.getLaunchIntentForPackage(pkg), true);
                else events.add("the app's task comes to the front");
                if (behind) resume(stack.peekFirst());
                behind = false;
                break;
            case "open":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), true);
                break;
            case "share":
                share(w.subList(1, w.size()));
                break;
            case "back": { // the back key goes to the window in front: a dialog, another app's screen (it closes), or the activity
                Dialog dialog = dialog();
                if (prompt() != null) { // the unlock prompt closes: the callback hears it was cancelled
                    keyguard().setKeyguardLocked(true);
                    events.add("the unlock prompt closes: the app's unlock request was cancelled");
                } else if (dialog != null) backKey(dialog);
                else if (stack.isEmpty() || behind || locked()) events.add("back on the " + (locked() ? "lock" : "home") + " screen: nothing happens");
                else if (others.containsKey(stack.peekFirst()) && awaited != null) answer(Activity.RESULT_CANCELED, null);
                else if (others.containsKey(stack.peekFirst())) stack.peekFirst().get().finish();
                else backKey(stack.peekFirst().get());
                break;
            }
            case "allow":
            case "deny": { // the person answers the permission dialog: the phone grants or denies, the activity gets the result, then
                // resumes; or, on a settings screen the app opened, the person turns that setting on or off
                if (asked == null) {
                    if (!setting(w.get(0).equals("allow"))) events.add("no permission dialog or settings screen to answer");
                    break;
                }
                String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                permit(names, w.get(0).equals("allow"));
                events.add("permission dialog: " + w.get(0) + " " + String.join(", ", names));
                Intent dialog = asked;
                asked = null;
                shadowOf(asker.get()).receiveResult(dialog, Activity.RESULT_OK, results(names, w.get(0).equals("allow")));
                if (asker == stack.peekFirst() && !behind) resume(asker);
                break;
            }
            case "install": // a package goes on the phone (a plain one, or the browser by its name)
                install(w.get(1));
                events.add("installed " + w.get(1));
                break;
            case "uninstall": { // a package goes off the phone, with its activities and services
                PackageInfo p = pm.getPackageInfo(w.get(1), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
                for (ActivityInfo a : p.activities == null ? new ActivityInfo[0] : p.activities) shadowOf(pm).removeActivity(new ComponentName(a.packageName, a.name));
                for (ServiceInfo s : p.services == null ? new ServiceInfo[0] : p.services) shadowOf(pm).removeService(new ComponentName(s.packageName, s.name));
                shadowOf(pm).removePackage(w.get(1));
                events.add("uninstalled " + w.get(1));
                break;
            }
            case "command": { // the browser sends an extra command to the delegation service (a binder call)
                Bundle args = new Bundle();
                for (String pair : w.subList(2, w.size())) args.putString(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                DelegationService delegation = (DelegationService) service(DelegationService.class.getName());
                FutureTask<Bundle> call = new FutureTask<>(() -> delegation.extraCommand(w.get(1), args));
                new Thread(call, "phone-binder").start();
                events.add("DelegationService extraCommand " + w.get(1) + " answered " + call.get());
                try {
                    settle();
                } catch (RuntimeException e) {
                    events.add("the app crashes on the main thread: " + e + " at " + e.getStackTrace()[0]);
                }
                break;
            }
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
                ReflectionHelpers.setField(shadowOf(job), "isJobFinished", false);
                jobRun = id;
                JobInfo pending = app.getSystemService(JobScheduler.class).getPendingJob(id);
                if (pending != null && !pending.isPeriodic()) app.getSystemService(JobScheduler.class).cancel(id); // a one-off job is no longer pending once it runs
                jobs.remove(id);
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
                Canvas canvas = new Canvas(bitmap);
                front().draw(canvas);
                if (dialog() != null) { // the dialog's own window, centred over the dimmed screen
                    View window = dialog().getWindow().getDecorView();
                    canvas.drawColor(0x99000000);
                    canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                    window.draw(canvas);
                }
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                events.add("wrote " + rest);
                break;
            }
            case "link": { // the person taps a link in the page: the app's WebViewClient decides; if it doesn't take it, the WebView goes there
                WebView web = page();
                boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tapped(rest));
                events.add("WebViewClient.shouldOverrideUrlLoading returned " + taken + (taken ? "" : ": the page goes there"));
                if (!taken) web.loadUrl(rest);
                break;
            }
            case "download": { // the page starts a download: the WebView hands it to the app's DownloadListener
                WebView web = page();
                String mime = w.size() > 3 ? w.get(3) : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(w.get(1)));
                shadowOf(web).getDownloadListener().onDownloadStart(w.get(1), web.getSettings().getUserAgentString(),
                        w.size() > 2 ? "attachment; filename=\"" + w.get(2) + "\"" : null, mime != null ? mime : "application/octet-stream", -1);
                break;
            }
            case "choose": { // the page's file input, with its accept types ("capture": one that asks for the camera)
                WebView web = page();
                boolean capture = w.remove("capture");
                events.add("WebChromeClient.onShowFileChooser returned " + shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                        uris -> events.add("the page's file input gets " + (uris == null ? "none" : Arrays.toString(uris))),
                        input(new ArrayList<>(w.subList(1, w.size())), capture)));
                break;
            }
            case "pick": // the person picks a file holding that text on the other app's screen
                pick(rest);
                break;
            case "ask": // the page asks for the camera, the microphone…
                ask(page(), w.subList(1, w.size()));
                break;
            case "gone": { // the page's renderer goes away (the system ended it)
                WebView web = page();
                boolean handled = shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
                    public boolean didCrash() { return false; }
                    public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_WAIVED; }
                });
                events.add("WebViewClient.onRenderProcessGone returned " + handled + (handled ? "" : ": Android ends the app's process"));
                break;
            }
            case "answer": { // the page answers the last script that waits, as a WebView hands its result (JSON text) to the callback
                if (Page.waiting.isEmpty()) {
                    events.add("no page script waits for an answer");
                    break;
                }
                Page.Waiting last = Page.waiting.remove(Page.waiting.size() - 1);
                String value = rest.matches("true|false|null|-?[0-9.]+") ? rest : JSONObject.quote(rest);
                events.add("the page answers " + value + " to " + last.script());
                last.callback().onReceiveValue(value);
                break;
            }
            case "greetings": // the server has greeting audio for calls (on, as at first) or none (off)
                server.greetings = w.get(1).equals("on");
                events.add("the server has " + (server.greetings ? "greeting audio" : "no greeting audio") + " for calls");
                break;
            case "expire": // the account signs out everywhere (from another phone): the server forgets every sign-in it gave
                server.expire();
                events.add("the server forgets every sign-in it gave");
                break;
            case "release":
                release(w.get(1));
                break;
            case "lock": // the phone locks
                keyguard().setKeyguardLocked(true);
                keyguard().setIsDeviceLocked(true);
                events.add("the phone locks");
                break;
            case "unlock": { // the person unlocks; while the system's unlock prompt is up, its callback hears it succeeded
                boolean prompted = prompt() != null;
                keyguard().setIsDeviceLocked(false);
                keyguard().setKeyguardLocked(false);
                events.add("the phone unlocks" + (prompted ? ": the app's unlock request succeeded" : ""));
                break;
            }
            case "popup": { // the page opens a window (window.open, target=_blank; its script runs under other screens too): the
                // app's chrome client makes it, and it goes to the URL
                WebView web = null;
                for (ActivityController<?> c : stack) if (web == null && !others.containsKey(c)) web = (WebView) find(c.get().getWindow().getDecorView(), WebView.class::isInstance);
                if (web == null) throw new IllegalStateException("no page in the app's task");
                Message made = Message.obtain(new Handler(Looper.getMainLooper(), m -> {
                    WebView popup = ((WebView.WebViewTransport) m.obj).getWebView();
                    boolean taken = shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, tapped(rest));
                    events.add("the pop-up window's WebViewClient.shouldOverrideUrlLoading returned " + taken + (taken ? "" : ": the pop-up goes there"));
                    if (!taken) popup.loadUrl(rest);
                    return true;
                }));
                made.obj = web.new WebViewTransport();
                events.add("WebChromeClient.onCreateWindow returned " + shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, made));
                break;
            }
            case "fullscreen": { // a video's full-screen button (or "off": the page leaves full screen itself)
                WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
                if (w.size() > 1 && w.get(1).equals("off")) {
                    chrome.onHideCustomView();
                    break;
                }
                View view = new View(app);
                videos.add(view);
                chrome.onShowCustomView(view, () -> events.add("the page is told its full-screen view is hidden"));
                break;
            }
            case "token": { // Firebase hands the messaging service a new token, on a thread of Firebase's
                Push push = (Push) service(Push.class.getName());
                background(() -> { push.onNewToken(rest); return null; });
                events.add("Firebase hands Push a new token");
                break;
            }
            case "theme": // the person switches the phone to dark or light
                RuntimeEnvironment.setQualifiers(w.get(1).equals("dark") ? "+night" : "+notnight");
                configure("the system's theme is " + w.get(1));
                break;
            case "font": // the person changes the font size
                RuntimeEnvironment.setFontScale(Float.parseFloat(w.get(1)));
                configure("the system's font scale is " + w.get(1));
                break;
            case "screen": // the phone asleep (off) or in use (on)
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(w.get(1).equals("on"));
                events.add("PowerManager.isInteractive(): " + app.getSystemService(PowerManager.class).isInteractive());
                break;
            case "installer": { // the system's installer answers the app's last committed session, as Android sends its status intent
                List<Map.Entry<Integer, IntentSender>> commits = new ArrayList<>(Installer.committed.entrySet());
                if (commits.isEmpty()) {
                    events.add("no install session committed");
                    break;
                }
                Map.Entry<Integer, IntentSender> last = commits.get(commits.size() - 1);
                int status = PackageInstaller.class.getField("STATUS_" + w.get(1)).getInt(null);
                Intent answer = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, last.getKey()).putExtra(PackageInstaller.EXTRA_STATUS, status)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) answer.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                events.add("installer answers session " + last.getKey() + ": " + w.get(1) + " (" + status + ")");
                last.getValue().sendIntent(app, 0, answer, null, null);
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
            if (!fromOutside) awaits(in);
            another(in);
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
                    if ((boolean) ReflectionHelpers.getField(c.get(), "mStopped")) c.restart(); // onNewIntent or a new instance follows
                    break;
                }
            top = stack.peekFirst();
        }
        if (top != null && top.get().getClass() == type
                && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (in.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            pause(top);
            top.newIntent(in);
            resume(top);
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
        behind = false;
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
        events.add("← " + label(c) + " " + why + " (destroyed)");
        others.remove(c);
    }

    /** The app's process starts: Robolectric creates the Application and runs its onCreate. */
    void boot() {
        app = RuntimeEnvironment.getApplication();
        downloads = Robolectric.buildContentProvider(Downloads.class).create(MediaStore.AUTHORITY).get();
        host = app.getString(R.string.hostName);
        nm = app.getSystemService(NotificationManager.class);
        events.add("the app's process starts (" + app.getClass().getSimpleName() + ".onCreate)");
        newTask();
    }

    /** A new task for the app, as ActivityManager.getAppTasks() tells it (a shadowed activity's task id is 0). */
    void newTask() {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = info.persistentId = 0;
        task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
    }

    /** Keeps the task's top activity told; the task removed (finishAndRemoveTask) or moved behind the home screen (moveTaskToBack). */
    boolean tasks() {
        if (shadowOf(task).isFinishedAndRemoved()) {
            events.add("the app's task is removed");
            while (!stack.isEmpty()) end(stack.removeFirst(), "removed with its task");
            newTask();
            return true;
        }
        ActivityController<?> front = stack.peekFirst();
        if (front != null && !behind && shadowOf(front.get()).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(front.get()), "isTaskMovedToBack", false);
            behind = true;
            for (ActivityController<?> c : stack) stop(c);
            events.add("the app's task goes behind the home screen");
        }
        task.getTaskInfo().topActivity = front == null ? null : others.containsKey(front) ? others.get(front).getComponent() : front.get().getComponentName();
        return false;
    }

    /** Another app's activity comes in front: the permission dialog over the activity (it pauses), or a screen (what it covers pauses,
     *  and stops once the screen is drawn, in pass()). A browser opens a custom tab or trusted web activity in its CustomTabActivity. */
    void another(Intent in) {
        ActivityController<?> top = stack.peekFirst();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(in.getAction())) {
            String[] names = in.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (top != null && Arrays.stream(names).allMatch(name -> denials.getOrDefault(name, 0) >= 2)) { // denied twice: no dialog
                events.add("permission request denied at once, no dialog (denied twice): " + String.join(", ", names));
                shadowOf(top.get()).receiveResult(in, Activity.RESULT_OK, results(names, false));
                return;
            }
            asked = in;
            asker = top;
            if (top != null) pause(top);
            return;
        }
        Intent shown = new Intent(in);
        ResolveInfo r = in.getComponent() != null ? null : pm.resolveActivity(in, PackageManager.MATCH_DEFAULT_ONLY);
        if (r != null && r.activityInfo != null) shown.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
        if (shown.getComponent() != null && in.hasExtra("android.support.customtabs.extra.SESSION"))
            shown.setComponent(new ComponentName(shown.getComponent().getPackageName(), shown.getComponent().getPackageName() + ".CustomTabActivity"));
        if (top != null) pause(top);
        ActivityController<?> c = Robolectric.buildActivity(Another.class).create().start().postCreate(null).resume().visible().topActivityResumed(true);
        others.put(c, shown);
        stack.addFirst(c);
        behind = false;
    }

    /** Stands for another app's activity in the app's task; the phone shows and closes it. */
    public static class Another extends Activity {
    }

    /** What the screen line and the events call an activity. */
    String label(ActivityController<?> c) {
        Intent shown = others.get(c);
        if (shown == null) return c.get().getClass().getSimpleName();
        boolean trusted = shown.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false);
        return "another app: " + (shown.getComponent() == null ? "" : shown.getComponent().flattenToShortString() + " ")
                + (trusted ? shown.hasExtra("androidx.browser.trusted.EXTRA_SPLASH_SCREEN_PARAMS") ? "(trusted web activity, splash screen) " : "(trusted web activity) " : "")
                + describe(new Intent(shown).replaceExtras((Bundle) null));
    }

    /** Puts a package on the phone. The app's new install, next to the old one running here, has its launcher activity. The
     *  browser opens https links (BrowserActivity), custom tabs and trusted web activities (CustomTabActivity), and offers a
     *  Custom Tabs service that supports trusted web activities and their splash screens. */
    void install(String name) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        shadowOf(pm).installPackage(p);
        if (name.equals(R.class.getPackageName()) && !name.equals(pkg)) { // the app's new install, next to the old one running here
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            activity(p, "com.google.androidbrowserhelper.trusted.LauncherActivity", main);
        }
        if (!name.equals("org.example.browser")) return;
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        IntentFilter tabs = new IntentFilter("android.support.customtabs.action.CustomTabsService");
        tabs.addCategory("androidx.browser.trusted.category.TrustedWebActivities");
        tabs.addCategory("androidx.browser.trusted.category.TrustedWebActivitySplashScreensV1");
        activity(p, name + ".BrowserActivity", view);
        activity(p, name + ".CustomTabActivity", null);
        ServiceInfo s = new ServiceInfo();
        s.packageName = name;
        s.name = name + ".CustomTabsService";
        s.applicationInfo = p.applicationInfo;
        s.exported = true;
        shadowOf(pm).addOrUpdateService(s);
        shadowOf(pm).addIntentFilterForService(new ComponentName(name, s.name), tabs);
    }

    /** An exported activity of that package, which the filter's intents (if any) open. */
    void activity(PackageInfo p, String name, IntentFilter filter) {
        ActivityInfo a = new ActivityInfo();
        a.packageName = p.packageName;
        a.name = name;
        a.applicationInfo = p.applicationInfo;
        a.exported = true;
        shadowOf(pm).addOrUpdateActivity(a);
        if (filter != null) shadowOf(pm).addIntentFilterForActivity(new ComponentName(p.packageName, name), filter);
    }

    /** The dialog shown over the front activity, if any. */
    Dialog dialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && !stack.isEmpty() && !behind && c == stack.getFirst().get()) return d;
        }
        return null;
    }

    /** Presses the back key in that window as Android delivers it: down, then up (onBackPressed, or the dialog's cancel). */
    static void backKey(Window.Callback window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    ShadowKeyguardManager keyguard() {
        return shadowOf(app.getSystemService(KeyguardManager.class));
    }

    /** The lock screen is up over the activity in front (one that doesn't show when locked). */
    boolean locked() {
        return front() != null && app.getSystemService(KeyguardManager.class).isKeyguardLocked() && !shadowOf(stack.getFirst().get()).getShowWhenLocked();
    }

    /** The app's request to dismiss the lock screen while the system's unlock prompt is up for it, else null. */
    static KeyguardManager.KeyguardDismissCallback prompt() {
        return ReflectionHelpers.getStaticField(ShadowKeyguardManager.class, "callback");
    }

    /** Android keeps the person's answer on those permissions: granted or denied; a first denial makes a rationale due
     *  (shouldShowRequestPermissionRationale), a second makes later requests denied at once. The app's notifications follow
     *  POST_NOTIFICATIONS. */
    void permit(String[] names, boolean allow) {
        if (allow) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        for (String name : names) {
            int denied = allow ? 0 : denials.getOrDefault(name, 0) + 1;
            denials.put(name, denied);
            ((ShadowApplicationPackageManager) Shadow.extract(app.getPackageManager())).setShouldShowRequestPermissionRationale(name, denied == 1);
        }
        if (Arrays.asList(names).contains("android.permission.POST_NOTIFICATIONS")) shadowOf(nm).setNotificationsEnabled(allow);
    }

    /** The permission dialog's result: the names, each granted or each denied. */
    static Intent results(String[] names, boolean allow) {
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    }

    /** On the system settings screen in front that the app opened, the person turns its setting on or off, as Android keeps it;
     *  false when no such screen is in front. A channel turned off stays, at importance none; a channel's page also holds the
     *  app's notifications switch, which turning the channel on turns on. */
    boolean setting(boolean on) {
        Intent screen = stack.isEmpty() || behind ? null : others.get(stack.peekFirst());
        String what, post = "android.permission.POST_NOTIFICATIONS";
        switch (screen == null ? "" : String.valueOf(screen.getAction())) {
            case Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT:
                Notifications.fullScreen = on;
                what = "full-screen notifications";
                break;
            case Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM:
                ShadowAlarmManager.setCanScheduleExactAlarms(on);
                what = "alarms and reminders (exact alarms)";
                break;
            case Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS: {
                NotificationChannel channel = nm.getNotificationChannel(screen.getStringExtra(Settings.EXTRA_CHANNEL_ID));
                if (channel == null) return false;
                if (on) permit(new String[] {post}, true);
                Integer before = on ? channelsOff.remove(channel.getId()) : null;
                if (before != null) channel.setImportance(before);
                else if (!on && channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    channelsOff.put(channel.getId(), channel.getImportance());
                    channel.setImportance(NotificationManager.IMPORTANCE_NONE);
                }
                what = "the channel \"" + channel.getName() + "\"" + (on ? " and the app's notifications" : "");
                break;
            }
            case Settings.ACTION_APP_NOTIFICATION_SETTINGS:
            case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                permit(new String[] {post}, on);
                what = "the app's notifications";
                break;
            default:
                return false;
        }
        events.add("settings: the person turns " + what + (on ? " on" : " off"));
        return true;
    }

    /** The system's configuration changed: each of the app's activities hears of it as Android tells it, by onConfigurationChanged
     *  where its manifest entry names the change, else it is made again (as remade() reports). */
    void configure(String what) {
        events.add(what);
        for (ActivityController<?> c : new ArrayList<>(stack)) {
            if (others.containsKey(c)) continue;
            Activity before = c.get();
            c.configurationChange(new Configuration(app.getResources().getConfiguration()));
            if (c.get() == before) events.add(label(c) + ".onConfigurationChanged");
        }
    }

    /** Notes each activity in the task that was made again (recreated) since it was last seen. */
    void remade() {
        made.keySet().retainAll(stack);
        for (ActivityController<?> c : stack) {
            Activity before = made.put(c, c.get());
            if (before != null && before != c.get()) events.add("⟳ " + label(c) + " made again");
        }
    }

    /** Notes the jobs the app scheduled or cancelled, and when the job that ran says it is finished. */
    void jobs() {
        Map<Integer, JobInfo> now = new TreeMap<>();
        for (JobInfo j : app.getSystemService(JobScheduler.class).getAllPendingJobs()) now.put(j.getId(), j);
        for (JobInfo j : now.values())
            if (jobs.get(j.getId()) != j) events.add("job scheduled " + j.getId() + (j.isPeriodic() ? " every " + j.getIntervalMillis() + " ms" : ""));
        for (int id : jobs.keySet()) if (!now.containsKey(id)) events.add("job cancelled " + id);
        jobs.clear();
        jobs.putAll(now);
        ServiceController<?> s = services.get(UpdateJob.class.getName());
        if (jobRun != null && s != null && shadowOf((UpdateJob) s.get()).getIsJobFinished()) {
            events.add("job " + jobRun + " finished" + (shadowOf((UpdateJob) s.get()).getIsRescheduleNeeded() ? ", asks to run again" : ", not to run again"));
            jobRun = null;
        }
    }

    /** The service of this package by that name, created once (started, bound or run by the system). */
    Service service(String name) throws Exception {
        ServiceController<?> s = services.get(name);
        if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        return s.get();
    }

    /** Runs the main looper until nothing more happens: the activities and services the app starts, finishes, notifications. */
    void settle() throws Exception {
        if (app == null) return; // the app's process hasn't started
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (List<Intent> started = new ArrayList<>(); ; started.clear()) { // Robolectric hands the newest first; Android starts them in order
                for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; busy = true) started.add(0, in);
                if (started.isEmpty()) break;
                for (Intent in : started) start(in, false);
            }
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
            remade(); // before an activity made again that finishes at once goes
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
            busy |= host();
            busy |= tasks();
        }
        alarms();
        sound();
    }

    /** Notes the alarms the app set (exact or inexact, and when each falls due) or cancelled. */
    void alarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> now = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) now.put(alarm(a), a);
        now.forEach((what, a) -> {
            if (alarms.get(what) != a) events.add("alarm set, " + (a.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT ? "exact" : "inexact")
                    + (a.isAllowWhileIdle() ? " and allowed while idle" : "") + ": " + what + ", due in " + (a.getTriggerAtMs() - clock(a)) / 1000 + " s");
        });
        for (String what : alarms.keySet()) if (!now.containsKey(what)) events.add("alarm cancelled: " + what);
        alarms.clear();
        alarms.putAll(now);
    }

    /** What an alarm sends, for the report. */
    static String alarm(ShadowAlarmManager.ScheduledAlarm a) {
        return a.operation == null ? a.getTag() : describe(shadowOf(a.operation).getSavedIntent());
    }

    /** The clock an alarm's time is on: the wall clock (RTC) or the time since boot. */
    static long clock(ShadowAlarmManager.ScheduledAlarm a) {
        return a.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }

    /** Notes what the phone's player played and its speech engine said, with the audio mode and speakerphone the app set, and
     *  each change of those. */
    void sound() {
        AudioManager am = app.getSystemService(AudioManager.class);
        String now = (am.getMode() == AudioManager.MODE_IN_COMMUNICATION ? "in-communication" : am.getMode() == AudioManager.MODE_IN_CALL ? "in-call"
                : am.getMode() == AudioManager.MODE_NORMAL ? "normal" : "" + am.getMode()) + " mode, speaker " + (am.isSpeakerphoneOn() ? "on" : "off");
        if (!now.equals(audio)) events.add("audio: " + (audio = now));
        for (List<String> log : List.of(Player.log, Speech.log))
            synchronized (log) {
                for (String line : log) events.add(line + " (" + now + ")");
                log.clear();
            }
    }

    /** Notes what was posted or cancelled; a full-screen intent is sent when the app may use one and the phone is locked or
     *  asleep, else the notification shows heads-up. */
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
            boolean away = app.getSystemService(KeyguardManager.class).isKeyguardLocked() || !app.getSystemService(PowerManager.class).isInteractive();
            boolean full = n.fullScreenIntent != null && nm.canUseFullScreenIntent() && away;
            events.add(line + (full ? " (full screen)" : n.fullScreenIntent == null ? "" : nm.canUseFullScreenIntent() ? " (heads-up: the phone is in use)"
                    : " (heads-up: full screen not allowed)"));
            if (full) send(n.fullScreenIntent);
            sent |= full;
        }
        for (String key : shown.keySet()) if (!now.containsKey(key)) events.add("notification cancelled " + key);
        shown.clear();
        shown.putAll(now);
        return sent;
    }

    /** Lets that much time pass for real, running the main looper with it, firing the alarms that fall due and removing the
     *  notifications whose timeout has passed. */
    void pass(long ms) throws Exception {
        if (app == null) return; // the app's process hasn't started: nothing of it runs
        ShadowAlarmManager manager = shadowOf(app.getSystemService(AlarmManager.class));
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ShadowAlarmManager.ScheduledAlarm a : manager.getScheduledAlarms())
                if (a.getTriggerAtMs() <= clock(a)) {
                    events.add("alarm fires: " + alarm(a));
                    alarms.remove(alarm(a));
                    manager.fireAlarm(a);
                }
            for (StatusBarNotification s : nm.getActiveNotifications()) // the system removes a notification once its timeout has passed
                if (s.getNotification().getTimeoutAfter() > 0 && ShadowSystem.currentTimeMillis() - s.getPostTime() >= s.getNotification().getTimeoutAfter()) {
                    nm.cancel(s.getTag(), s.getId());
                    shown.remove(s.getTag() + "/" + s.getId());
                    events.add("notification " + s.getTag() + "/" + s.getId() + " removed by its " + s.getNotification().getTimeoutAfter() / 1000 + " s timeout");
                }
            for (ActivityController<?> c : stack) if (c != stack.peekFirst()) stop(c); // another app's screen is drawn: what it covers stops
            settle();
        }
    }

    /** The system starts what the app's PendingIntent holds (Robolectric logs it with the PendingIntent's request code). */
    void send(PendingIntent p) throws Exception {
        if (p.isActivity()) sent.add(new Intent.FilterComparison(shadowOf(p).getSavedIntent()));
        p.send();
    }

    /** Taps the shown view with that id name, text or description; else a notification with that title or action. */
    void tap(String what) throws Exception {
        View v = find(dialog() != null ? dialog().getWindow().getDecorView() : locked() ? null : front(), view -> view.getId() > 0xffffff && what.equals(view.getResources().getResourceEntryName(view.getId()))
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
                send(n.contentIntent);
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
                return;
            }
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                if (what.equals(String.valueOf(a.title))) {
                    events.add("tapped " + what + " on notification " + s.getTag() + "/" + s.getId());
                    send(a.actionIntent);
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

    /** What the host does between the app's steps: the WebViews load what they were told to, requests reach DownloadManager,
     *  the media store and the installer take what the app gives them. True when a page loaded (the app's clients ran). */
    boolean host() {
        boolean loaded = false;
        for (ActivityController<?> c : new ArrayList<>(stack)) loaded |= load(c.get().getWindow().getDecorView());
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        for (; downloadsShown < dm.getRequestCount(); downloadsShown++) {
            ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(downloadsShown));
            StringBuilder line = new StringBuilder("DownloadManager request: " + r.getUri() + " \"" + r.getTitle() + "\" " + r.getMimeType() + " headers");
            r.getRequestHeaders().forEach(h -> line.append(" [").append(h.first).append(": ").append(h.second).append(']'));
            events.add(line.toString());
        }
        synchronized (downloads.log) {
            events.addAll(downloads.log);
            downloads.log.clear();
        }
        List<Integer> commits = new ArrayList<>(Installer.committed.keySet());
        for (; commitsShown < commits.size(); commitsShown++) events.add("install session " + commits.get(commitsShown) + " committed");
        Set<Integer> open = new HashSet<>();
        for (PackageInstaller.SessionInfo s : pm.getPackageInstaller().getAllSessions()) open.add(s.getSessionId());
        for (int id : sessions) if (!open.contains(id)) events.add("install session " + id + " abandoned");
        sessions.clear();
        sessions.addAll(open);
        return loaded;
    }

    /** A WebView told to load a URL calls its client as a WebView does while the page loads (no renderer here: nothing shows). */
    boolean load(View v) {
        if (v instanceof WebView && !shadowOf((WebView) v).wasDestroyCalled()) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (shadowOf(web).getGoBackInvocations() > backs.getOrDefault(web, 0)) { // the app went back: the entry before loads
                backs.put(web, shadowOf(web).getGoBackInvocations());
                ReflectionHelpers.setField(shadowOf(web), "lastUrl", url = web.getUrl());
                pages.put(web, url);
            } else if (url == null || url.equals(pages.put(web, url)) || client == null) return false;
            else shadowOf(web).pushEntryToHistory(url); // a new entry in the page's back/forward list
            events.add("page loads " + url);
            client.onPageStarted(web, url, null);
            client.doUpdateVisitedHistory(web, url, false);
            client.onPageCommitVisible(web, url);
            client.onPageFinished(web, url);
            return true;
        }
        boolean loaded = false;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) loaded |= load(((ViewGroup) v).getChildAt(i));
        return loaded;
    }

    /** The WebView in front. */
    WebView page() {
        View web = find(front(), WebView.class::isInstance);
        if (web == null) throw new IllegalStateException("no page in front");
        return (WebView) web;
    }

    /** A link the person tapped, as the WebView asks its client about it: the main frame, a gesture, GET. */
    static WebResourceRequest tapped(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The page's file input as the WebView gives it to the chrome client. */
    static WebChromeClient.FileChooserParams input(List<String> accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept.isEmpty() ? new String[] {""} : accept.toArray(new String[0]); }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
        };
    }

    /** The page asks for those (camera, microphone, midi, protected-media) from its origin, as the WebView puts it to the chrome
     *  client; what the app grants or denies is reported. */
    void ask(WebView web, List<String> what) {
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl()), origin = Uri.parse(url.getScheme() + "://" + url.getAuthority() + "/");
        String[] resources = new String[what.size()];
        for (int i = 0; i < resources.length; i++) {
            String r = what.get(i);
            resources[i] = r.equals("camera") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : r.equals("microphone") ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    : r.equals("midi") ? PermissionRequest.RESOURCE_MIDI_SYSEX : r.equals("protected-media") ? PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID : r;
        }
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return origin; }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { events.add("the page is granted " + Arrays.toString(granted)); }
            public void deny() { events.add("the page is denied " + Arrays.toString(resources)); }
        });
    }

    /** An activity of the app started another app's screen for a result (not the permission dialog): it awaits the person there. */
    void awaits(Intent in) {
        Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, in));
        if (sent.remove(new Intent.FilterComparison(in)) || (int) ReflectionHelpers.getField(asked, "requestCode") < 0 || stack.isEmpty() || "android.content.pm.action.REQUEST_PERMISSIONS".equals(in.getAction())) return;
        awaited = in;
        awaiting = stack.getFirst().get();
        events.add("another app's screen awaits a pick or back, its result for " + awaiting.getClass().getSimpleName());
    }

    /** On that screen the person picks a file holding the text: the camera writes it where it was told, a chooser hands back
     *  a file that the phone makes in Downloads. */
    void pick(String text) throws Exception {
        Uri picked = awaited == null ? null : awaited.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        Intent data = null;
        if (awaited != null && picked == null) {
            ContentValues file = new ContentValues();
            file.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.txt");
            file.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            data = new Intent().setData(picked = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (picked != null) try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(text.getBytes(UTF_8));
        }
        answer(Activity.RESULT_OK, data);
    }

    /** Another app shares the words' text and their files (name=content): each file is its own, in the phone's Downloads, handed
     *  over as its content URI; one goes with SEND and EXTRA_STREAM, several with SEND_MULTIPLE. */
    void share(List<String> words) throws Exception {
        List<String> text = new ArrayList<>();
        ArrayList<Uri> files = new ArrayList<>();
        Set<String> types = new LinkedHashSet<>();
        for (String word : words) {
            String[] file = word.split("=", 2);
            if (file.length < 2 || !file[0].contains(".")) {
                text.add(word);
                continue;
            }
            String type = Objects.requireNonNullElse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file[0].substring(file[0].lastIndexOf('.') + 1)),
                    "application/octet-stream");
            types.add(type);
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file[0]);
            row.put(MediaStore.MediaColumns.MIME_TYPE, type);
            Uri uri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                out.write(file[1].getBytes(UTF_8));
            }
            files.add(uri);
        }
        Intent in = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType(files.isEmpty() ? "text/plain" : types.size() == 1 ? types.iterator().next() : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!text.isEmpty()) in.putExtra(Intent.EXTRA_TEXT, String.join(" ", text));
        if (files.size() == 1) in.putExtra(Intent.EXTRA_STREAM, files.get(0));
        else if (!files.isEmpty()) in.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        start(in, true);
    }

    /** The other app's screen ends with this result to the activity that awaits it. */
    void answer(int result, Intent data) {
        if (awaited == null) {
            events.add("no other app's screen awaits a result");
            return;
        }
        events.add("result to " + awaiting.getClass().getSimpleName() + ": " + (result == Activity.RESULT_OK ? "OK" + (data == null ? "" : describe(data)) : "CANCELED"));
        Intent asked = awaited;
        awaited = null;
        shadowOf(awaiting).receiveResult(asked, result, data);
        if (!stack.isEmpty() && others.containsKey(stack.peekFirst())) stack.peekFirst().get().finish(); // that screen closes
    }

    /** The server publishes that version with a file; the package manager reads that file, once the app has downloaded it, as this
     *  app at that version code, signed with the installed app's key (as TestServer.release does for the tests). */
    void release(String version) {
        SigningInfo key = new SigningInfo();
        shadowOf(key).setSignatures(new Signature[] {new Signature("e11a50")});
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signingInfo = key;
        PackageInfo apk = new PackageInfo();
        apk.packageName = pkg;
        apk.versionName = version;
        apk.setLongVersionCode(UpdateManager.parseVersionCode(version));
        apk.signingInfo = key;
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/Elias-" + version + "-android.apk").getPath(), apk);
        server.setRelease(version, "Elias-app-android.apk", ("release " + version).getBytes(UTF_8));
        events.add("released at the server: " + version + " (version code " + apk.getLongVersionCode() + ")");
    }

    /** The front activity's window, or null on the home screen. */
    View front() {
        return stack.isEmpty() || behind ? null : stack.getFirst().get().getWindow().getDecorView();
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

    /** A view drawn over a WebView: one of its later siblings. */
    static boolean covers(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        for (int i = 0; i < parent.indexOfChild(v); i++) if (parent.getChildAt(i) instanceof WebView) return true;
        return false;
    }

    /** The screen in front (texts, buttons in [brackets], a WebView's last URL, text zoom and the host's cookies, what covers the
     *  page, the lock and the system bars), then what happened. */
    void report() {
        if (app != null) jobs();
        StringBuilder screen = new StringBuilder(stack.isEmpty() || behind ? "(home screen)" : label(stack.getFirst()));
        if (app != null && app.getSystemService(KeyguardManager.class).isKeyguardLocked()) screen.insert(0, locked() ? "(lock screen, behind it) " : "(locked) ");
        Predicate<View> collect = v -> { // collects from every shown view
            if (v instanceof WebView) screen.append(" web<").append(shadowOf((WebView) v).getLastLoadedUrl()).append("> zoom<")
                    .append(((WebView) v).getSettings().getTextZoom()).append("> cookies<").append(CookieManager.getInstance().getCookie("https://" + host)).append('>');
            else if (videos.contains(v)) screen.append(" <the page's full-screen view>");
            else if (v instanceof ImageView && v.getAlpha() > 0 && covers(v)) screen.append(" <a picture over the page>");
            else if (v instanceof Button) screen.append(" [").append(((Button) v).getText()).append(']');
            else if (v instanceof TextView && ((TextView) v).length() > 0) screen.append(" \"").append(((TextView) v).getText()).append('"');
            return false;
        };
        find(front(), collect);
        Dialog dialog = dialog();
        if (dialog != null) {
            screen.append(" | dialog:");
            find(dialog.getWindow().getDecorView(), collect);
        }
        if (front() != null && (front().getWindowInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0)
            screen.append(" | system bars hidden");
        if (prompt() != null) screen.append(" | the system's unlock prompt");
        if (asked != null && asker == stack.peekFirst() && !behind) screen.append(" | permission dialog: ").append(String.join(", ", asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))).append(" [Allow] [Don't allow]");
        View web = find(front(), WebView.class::isInstance);
        System.out.println("  screen: " + screen);
        String js = web == null ? null : shadowOf((WebView) web).getLastEvaluatedJavascript();
        if (js != null && !js.equals(script)) System.out.println("  page script run: " + (script = js));
        for (String e : events) System.out.println("  " + e);
        events.clear();
        List<Toast> shownToasts = app == null ? List.of() : shadowOf(app).getShownToasts();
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
