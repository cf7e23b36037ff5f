/*
 * Tests how Shell handles links: a link arriving in a new intent is loaded while the page is not
 * ready, or sent to the running page as a postMessage once the page says it is in front. Links the
 * WebView would follow stay inside only when they are app pages; sign-in and home pages renew the
 * session, and other links leave through the intent system. Downloads from the app's host go to
 * DownloadManager with the session cookie, others leave as links.
 */
package com.renvovel.elias;

import static com.renvovel.elias.ShellTest.APP;
import static com.renvovel.elias.ShellTest.TAGS;
import static com.renvovel.elias.ShellTest.bridge;
import static com.renvovel.elias.ShellTest.idle;
import static com.renvovel.elias.ShellTest.launch;
import static com.renvovel.elias.ShellTest.open;
import static com.renvovel.elias.ShellTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellLinksTest {

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("chat.elias.app");
    }

    /** The WebView asks its client whether it may go to the link itself. */
    static boolean go(WebView view, String link) {
        // The proxy answers every WebResourceRequest method with the link's Uri, so the client may
        // read only getUrl; a method with another return type would fail.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // True means the shell handled the link and the WebView must not load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void aNewAppLinkIsRoutedToTheRunningPageOrLoaded() throws Exception {
        TestServer.signIn(RuntimeEnvironment.getApplication());
        // Only created, not resumed, so the page is not loaded when the first link arrives.
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class, launch()).create();
        Shell shell = controller.get();
        // Before the page is loaded, the link replaces the page to load.
        controller.newIntent(view(APP + "?chat=1"));
        TestServer.until(() -> shell.webReady);
        // TAGS is appended to each address the shell loads.
        assertEquals(APP + "?chat=1" + TAGS, page(shell).getLastLoadedUrl());
        // Until the page reports it is in front, a new link is loaded again rather than posted.
        controller.newIntent(view(APP + "?chat=12"));
        assertEquals(APP + "?chat=12" + TAGS, page(shell).getLastLoadedUrl());
        bridge(shell).inFront("chats");
        idle(0);
        // Each query maps to one message: approval 42 becomes a number, answer=1 becomes true,
        // slashes are escaped, and app, page and params join into "app:5/board?x=1".
        String[][] routes = {
            {"?chat=12", "{\"t\":\"open-chat\",\"chat\":\"12\"}"},
            {"?call=abcdefghij12&answer=1", "{\"t\":\"open-call\",\"call\":\"abcdefghij12\",\"answer\":true}"},
            {"?approval=42", "{\"t\":\"open-approval\",\"approval\":42}"},
            {"?monitor=/jobs", "{\"t\":\"open-monitor\",\"path\":\"\\/jobs\"}"},
            {"?persona=ada", "{\"t\":\"open-persona\",\"target\":\"ada\"}"},
            {"?app=5&page=board&params=x%3D1", "{\"t\":\"open-app\",\"view\":\"app:5\\/board?x=1\"}"},
        };
        for (String[] route : routes) {
            controller.newIntent(view(APP + route[0]));
            assertEquals("window.postMessage(" + route[1] + ", location.origin)", page(shell).getLastEvaluatedJavascript());
        }
        // A call id that does not fit the expected form is not routed, so the page is reloaded
        // with it.
        controller.newIntent(view(APP + "?call=Not-a-call"));
        assertEquals(APP + "?call=Not-a-call" + TAGS, page(shell).getLastLoadedUrl());
    }

    @Test
    public void thePageStaysOnItsOwnLinksAndSendsOthersAndDownloadsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shell shell = open(launch()).get();
        WebView view = shell.webView;
        // An app page returns false: the WebView loads it itself.
        assertFalse(go(view, APP + "chats"));
        // Sign-in pages and the home page renew the session, then the app page comes back.
        view.loadUrl(APP + "chats");
        List<String> asked = TestServer.get().log;
        int sessions = ShellTest.sessions(asked);
        // The home page is handled by the shell, which renews the session and reloads the app
        // page.
        assertTrue(go(view, "https://elias.chat/home"));
        TestServer.until(() -> APP.equals(page(shell).getLastLoadedUrl()));
        assertEquals(sessions + 1, ShellTest.sessions(asked));
        shadowOf(app).checkActivities(true);
        // The fake browser handles https views, so the fallback link below has somewhere to open.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The scanner package is not installed, so the intent's browser fallback url opens
        // instead.
        assertTrue(go(view, "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("https://example.org/scan", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(go(view, "elias-link://calls"));
        Intent calls = shadowOf(app).getNextStartedActivity();
        // elias-link links resolve to CallsActivity and stay in the app's package.
        assertEquals(CallsActivity.class.getName(), app.getPackageManager().resolveActivity(calls, 0).activityInfo.name);
        assertEquals("chat.elias.app", calls.getPackage());
        assertTrue(go(view, "tel:123"));
        // No app handles tel:, so a toast names the scheme.
        assertEquals("No app opens tel: links", ShadowToast.getTextOfLatestToast());
        // With the check off, the intent link starts directly towards its package.
        shadowOf(app).checkActivities(false);
        assertTrue(go(view, "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end"));
        assertEquals("org.example.scanner", shadowOf(app).getNextStartedActivity().getPackage());
        // Downloads from the app's host go to DownloadManager with the session; others leave as links.
        String file = "https://elias.chat/files/7";
        // The filename comes from the RFC 5987 filename* form, percent-decoded: "Plan%20B.pdf"
        // gives "Plan B.pdf".
        page(shell).getDownloadListener().onDownloadStart(file, "Page", "attachment; filename*=UTF-8''Plan%20B.pdf", "application/pdf", 3);
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("Plan B.pdf", shadowOf(request).getTitle());
        assertTrue(CookieManager.getInstance().getCookie(file).startsWith("session="));
        // The request carries the app host's session cookie as its Cookie header.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", CookieManager.getInstance().getCookie(file))));
        // A download from another host is opened as an ordinary link.
        page(shell).getDownloadListener().onDownloadStart("https://example.org/a.zip", "Page", null, "application/zip", 3);
        assertEquals("https://example.org/a.zip", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
