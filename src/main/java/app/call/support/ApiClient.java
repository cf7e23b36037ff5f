package app.call.support;

import android.content.Context;
import android.os.Build;

import app.trusted.ApiResponse;

import chat.elias.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the app's host as the signed-in account. The account is the sign-in's answer (its
 * "token" and "email"), kept as a JSON string in the "account" preferences. As an instance, it is
 * the emoji loader's callback.
 */
public abstract class ApiClient {

	/**
	 * Sends method to path on the app's host, with the account's token when one is stored and
	 * body as JSON when given. The answer's body is always a JSONObject: empty when the answer
	 * held none. Only a failed connection throws; any HTTP status is an answer.
	 */
	public static ApiResponse request(Context ctx, String method, String path, JSONObject body, int timeoutMs)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + ctx.getString(R.string.hostName) + path).openConnection();
		try {
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", userAgent(ctx));
			JSONObject account = loadAccount(ctx);
			if (account != null) conn.setRequestProperty("Authorization", "Bearer " + account.optString("token"));
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// Errors come with their own body, such as {"error"} or {"message"}.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = "";
			if (in != null) {
				try (InputStream answer = in) {
					text = new String(readAll(answer, 1_048_576), StandardCharsets.UTF_8);
				}
			}
			JSONObject json;
			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				json = new JSONObject();
			}
			return new ApiResponse(status, json);
		} finally {
			conn.disconnect();
		}
	}

	/** Whether an account with a token is stored. */
	public static boolean isSignedIn(Context ctx) {
		JSONObject account = loadAccount(ctx);
		return account != null && !account.optString("token").isEmpty();
	}

	/** The stored account, or null when there is none or it does not parse. */
	public static JSONObject loadAccount(Context ctx) {
		String json = ctx.getSharedPreferences("account", Context.MODE_PRIVATE).getString("account", null);
		if (json == null) return null;
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Keeps the sign-in's answer as the account; throws when it holds no token or isn't stored. */
	public static void saveSession(Context ctx, JSONObject answer) throws IOException {
		if (answer.optString("token").isEmpty()) throw new IOException("The server sent no sign-in token");
		// commit, so a failed write is known here and not after the caller went on.
		if (!ctx.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("account", answer.toString()).commit())
			throw new IOException("Couldn't keep the sign-in on this phone");
	}

	/** Forgets the account, and with it the booked calls and their alarms. */
	public static void clearSession(Context ctx) {
		ctx.getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("account").apply();
		CompatCallHelper.clearCalls(ctx);
	}

	/** The same User-Agent that UpdateManager.openApiConnection sends. */
	public static String userAgent(Context ctx) {
		return "EliasAndroid/" + UpdateManager.getVersionName(ctx) + " (Android " + Build.VERSION.RELEASE + ")";
	}

	/** Reads in to its end, throwing once it passes limit bytes. */
	public static byte[] readAll(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			if (out.size() > limit) throw new IOException("the answer is bigger than " + limit + " bytes");
		}
		return out.toByteArray();
	}

	/** Loading failed. */
	public abstract void onFailed(Throwable throwable);
}
