// Stands in for the Elias server (https://elias.chat) that the app talks to. It is not the real server:
// a small HTTPS server with its state in memory, answering what the app's callers ask of it.
package elias.server;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EliasServer {

    /** The stand-in's one account: every sign-in signs in as it. */
    public static final String EMAIL = "person@elias.chat";
    /** A call rings this long from its time, then it is missed. */
    public static final long RING_MS = 45_000L;
    private static final Pattern CALL = Pattern.compile("/v1/elias/calls/([a-z0-9]{12})(/decline|/hangup|/pick-up|/greeting)?");
    private static final Pattern FACE = Pattern.compile("/app/faces/png/[a-z][a-z0-9-]*\\.png|/api/persona-faces/[0-9]+/[0-9a-f]+\\.[a-z]+");

    /** The account's update settings. */
    public volatile boolean noUpdatesMobile;
    public volatile long updatesAsleepTillMobile;
    /** Whether calls have greeting audio; without it GET /v1/elias/calls/<id>/greeting is 404. */
    public volatile boolean greetings = true;
    /** The device the app keeps for push ({token, model, notes}), or null. */
    public volatile JSONObject device;
    /** The requests answered, each "METHOD /path status". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> signedIn = new HashMap<>(); // state → PKCE challenge
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private boolean wakes = true;
    private String version = appVersion(), fileName;
    private byte[] file;

    public EliasServer(String keyStore, String password) throws IOException, GeneralSecurityException {
        this(443, keyStore, password);
    }

    /** Serves on port at the loopback address that the JVM's hosts file gives elias.chat, with the key pair in the PKCS12 key store. */
    public EliasServer(int port, String keyStore, String password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("elias.chat"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Books a call that far ahead; returns its id. */
    public synchronized String addCall(double minutesAhead, String say) {
        Call call = new Call(id(), System.currentTimeMillis() + (long) (minutesAhead * 60_000), say);
        calls.put(call.id, call);
        return call.id;
    }

    /** The call's state now, or null when there is no such call. */
    public synchronized String callState(String id) {
        Call call = calls.get(id);
        return call == null ? null : call.state(System.currentTimeMillis());
    }

    /** The person signs in at the login page that carried this state and challenge. */
    public synchronized void signIn(String state, String challenge) {
        signedIn.put(state, challenge);
    }

    /** The account signs out everywhere: every sign-in given so far ends. */
    public synchronized void expire() {
        tokens.clear();
    }

    /** Whether this server wakes phones through Firebase (it hands out the Firebase app). */
    public synchronized void setPushConfig(boolean wakes) {
        this.wakes = wakes;
    }

    /** The release latest.json names; fileName and bytes null for a release with no file. */
    public synchronized void setRelease(String version, String fileName, byte[] bytes) {
        this.version = version;
        this.fileName = fileName;
        this.file = bytes;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            route(x, x.getRequestMethod(), x.getRequestURI().getPath());
        } catch (JSONException e) {
            json(x, 400, error(e.getMessage()));
        } catch (Exception e) {
            json(x, 500, error(String.valueOf(e)));
        }
    }

    private void route(HttpExchange x, String method, String path) throws Exception {
        long now = System.currentTimeMillis();
        Matcher c = CALL.matcher(path);
        if (method.equals("GET") && path.equals("/auth/elias/login")) {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (q.get("state") == null || q.get("challenge") == null) {
                send(x, 400, "text/html; charset=utf-8", page("This sign-in link lacks its state or challenge."));
                return;
            }
            signIn(q.get("state"), q.get("challenge"));
            send(x, 200, "text/html; charset=utf-8", page("You are signed in as " + EMAIL + ". Go back to the app."));
        } else if (method.equals("POST") && path.equals("/auth/elias/poll")) {
            JSONObject in = body(x);
            String challenge = signedIn.remove(in.optString("state"));
            if (challenge == null) json(x, 202, new JSONObject());
            else if (!challenge.equals(s256(in.optString("verifier"))))
                json(x, 400, new JSONObject().put("message", "This sign-in was started by another app"));
            else {
                String token = token();
                tokens.add(token);
                json(x, 200, new JSONObject().put("token", token).put("email", EMAIL));
            }
        } else if (method.equals("GET") && path.equals("/downloads/latest.json")) {
            if (version == null) {
                json(x, 404, error("No release"));
                return;
            }
            JSONArray files = new JSONArray();
            if (file != null) files.put(new JSONObject().put("latest", fileName).put("name", fileName)
                    .put("size", file.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(file))));
            json(x, 200, new JSONObject().put("version", version).put("files", files));
        } else if (method.equals("GET") && path.startsWith("/downloads/")) {
            if (file != null && path.equals("/downloads/" + version + "/" + fileName)) send(x, 200, "application/vnd.android.package-archive", file);
            else json(x, 404, error("Not found"));
        } else if (method.equals("GET") && FACE.matcher(path).matches()) {
            send(x, 200, "image/png", png());
        } else if (!tokens.contains(bearer(x))) {
            json(x, 401, error("Sign in first"));
        } else if (method.equals("POST") && path.equals("/auth/elias/web-session")) {
            json(x, 200, new JSONObject().put("session", token()).put("maxAge", 86400));
        } else if (method.equals("POST") && path.equals("/v1/elias/logout")) {
            tokens.remove(bearer(x));
            json(x, 200, new JSONObject());
        } else if (method.equals("GET") && path.equals("/v1/elias/push/fcm")) {
            json(x, 200, !wakes ? new JSONObject() : new JSONObject().put("app", new JSONObject()
                    .put("appId", "1:570000000000:android:e1a5c0000000a11c").put("apiKey", "stand-in-api-key")
                    .put("projectId", "elias-stand-in").put("senderId", "570000000000")));
        } else if (method.equals("POST") && path.equals("/v1/elias/push/fcm")) {
            device = body(x);
            json(x, 200, new JSONObject());
        } else if (method.equals("DELETE") && path.equals("/v1/elias/push/fcm")) {
            device = null;
            json(x, 200, new JSONObject());
        } else if (method.equals("GET") && path.equals("/v1/elias/settings/account")) {
            json(x, 200, new JSONObject().put("settings", new JSONObject()
                    .put("noUpdatesMobile", noUpdatesMobile).put("updatesAsleepTillMobile", updatesAsleepTillMobile)));
        } else if (method.equals("GET") && path.equals("/v1/elias/calls")) {
            JSONArray list = new JSONArray();
            for (Call call : calls.values()) list.put(call.json(now));
            json(x, 200, new JSONObject().put("calls", list));
        } else if (method.equals("POST") && path.equals("/v1/elias/calls")) {
            JSONObject in = body(x);
            if (!(in.optDouble("in") >= 0)) {
                json(x, 400, error("\"in\" must be the minutes ahead"));
                return;
            }
            json(x, 201, new JSONObject().put("call", calls.get(addCall(in.optDouble("in"), in.optString("say"))).json(now)));
        } else if (c.matches() && calls.get(c.group(1)) == null) {
            json(x, 404, error("No such call"));
        } else if (c.matches()) {
            Call call = calls.get(c.group(1));
            String action = method + " " + (c.group(2) == null ? "" : c.group(2)), state = call.state(now);
            boolean open = state.equals("scheduled") || state.equals("ringing");
            if (action.equals("GET ")) json(x, 200, new JSONObject().put("call", call.json(now)));
            else if (action.equals("GET /greeting") && greetings) send(x, 200, "audio/wav", wav());
            else if (action.equals("POST /decline") && open) json(x, 200, new JSONObject().put("call", call.end("declined", now).json(now)));
            else if (action.equals("POST /pick-up") && open)
                json(x, 200, new JSONObject().put("call", call.end("answered", now).json(now).put("hello", call.say)));
            else if (action.equals("POST /hangup") && state.equals("answered")) json(x, 200, new JSONObject().put("call", call.end("done", now).json(now)));
            else if (action.startsWith("POST ")) json(x, 409, error("The call is " + state));
            else json(x, 404, error("Not found"));
        } else {
            json(x, 404, error("Not found"));
        }
    }

    /** A booked call; its state is worked out from the clock until someone ends it. */
    private static final class Call {
        final String id, say;
        final long at;
        String ended; // declined, answered or done; null while the clock decides
        long endedAt;

        Call(String id, long at, String say) {
            this.id = id;
            this.at = at;
            this.say = say;
        }

        String state(long now) {
            return ended != null ? ended : now < at ? "scheduled" : now < at + RING_MS ? "ringing" : "missed";
        }

        Call end(String state, long now) {
            if (ended == null) endedAt = now;
            ended = state;
            return this;
        }

        JSONObject json(long now) throws JSONException {
            return new JSONObject().put("id", id).put("state", state(now)).put("at", iso(at))
                    .put("rangAt", at <= (ended != null ? endedAt : now) ? iso(at) : JSONObject.NULL)
                    .put("name", "Elias").put("say", say).put("face", "/app/faces/png/elias.png");
        }
    }

    private void json(HttpExchange x, int status, JSONObject body) throws IOException {
        send(x, status, "application/json", body.toString().getBytes(UTF_8));
    }

    private void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        log.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + status);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static JSONObject body(HttpExchange x) throws IOException, JSONException {
        String text = new String(x.getRequestBody().readAllBytes(), UTF_8);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static JSONObject error(String text) {
        return new JSONObject(Map.of("error", String.valueOf(text)));
    }

    private static String bearer(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private static byte[] page(String text) {
        return ("<!doctype html><meta charset=utf-8><title>Elias</title><p>" + text + "</p>\n").getBytes(UTF_8);
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String s256(String verifier) throws GeneralSecurityException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(US_ASCII)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String id() {
        StringBuilder id = new StringBuilder();
        while (id.length() < 12) id.append(Character.forDigit(random.nextInt(36), 36));
        return id.toString();
    }

    /** A face: a 64×64 square of one colour. */
    private static byte[] png() throws IOException {
        BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) face.setRGB(i % 64, i / 64, 0x5b8def);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(face, "png", out);
        return out.toByteArray();
    }

    /** A greeting: one second of silence, 8 kHz 16-bit mono WAV. */
    private static byte[] wav() throws IOException {
        byte[] silence = new byte[16000];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** The app's own version: android:versionName of the manifest the build gives Robolectric; null if none. */
    private static String appVersion() {
        try (InputStream in = EliasServer.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            Properties config = new Properties();
            config.load(in);
            Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"")
                    .matcher(Files.readString(Path.of(config.getProperty("android_merged_manifest"))));
            return m.find() ? m.group(1) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
