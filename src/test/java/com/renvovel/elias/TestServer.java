package com.renvovel.elias;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.call.support.ApiClient;
import app.trusted.ApiResponse;

import elias.server.EliasServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** The server stand-in every test talks to: one per test JVM on 127.0.0.1:443, reached as R.string.hostName. */
public final class TestServer {

    private static EliasServer server;

    public static synchronized EliasServer get() throws Exception {
        // Each test has data folders of its own, and androidx's FileProvider keeps an authority's folders per process.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        if (server == null) {
            server = new EliasServer(System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"));
            server.start();
        }
        return server;
    }

    /** Signs the app in as the stand-in's account: the person signs in, the app's poll keeps the session. */
    public static void signIn(Context context) throws Exception {
        String state = "state-" + System.nanoTime();
        String verifier = "verifier-" + System.nanoTime();
        get().signIn(state, Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        ApiResponse answer = ApiClient.request(context, "POST", "/auth/elias/poll",
                new JSONObject().put("state", state).put("verifier", verifier), 15000);
        ApiClient.saveSession(context, (JSONObject) answer.body);
    }

    /**
     * Serves a release of this app with a file, and shows the phone that file, once downloaded, as this app at that
     * version code signed with the installed app's key (the phone's package manager reads an APK's manifest and
     * signature; the returned info may be changed to show another package, code or key).
     */
    public static PackageInfo release(Context context, String version, long code) throws Exception {
        SigningInfo key = new SigningInfo();
        Shadows.shadowOf(key).setSignatures(new Signature[] {new Signature("e11a50")});
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = key;
        PackageInfo apk = new PackageInfo();
        apk.packageName = context.getPackageName();
        apk.versionName = version;
        apk.setLongVersionCode(code);
        apk.signingInfo = key;
        Shadows.shadowOf(context.getPackageManager()).setPackageArchiveInfo(
                new File(context.getCacheDir(), "updates/Elias-" + version + "-android.apk").getPath(), apk);
        get().setRelease(version, "Elias-app-android.apk", ("release " + version).getBytes(StandardCharsets.US_ASCII));
        return apk;
    }

    /** Sets the phone's time zone so that its clock now reads this hour (TimeZone.setDefault(null) sets it back). */
    public static void atHour(int hour) {
        int offset = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3_600_000 % 24), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 11 ? offset - 24 : offset)));
    }

    /** Runs the main looper until the condition holds (background threads post back to it), or fails after 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
