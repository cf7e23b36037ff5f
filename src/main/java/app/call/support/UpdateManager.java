package app.call.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.scheduling.UpdateCheckResult;
import app.trusted.ApiResponse;

import chat.elias.app.R;

import com.renvovel.elias.UpdateJob;
import com.renvovel.elias.UpdateReceiver;

import compat.SessionParamsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the app's host for a newer release, downloads its APK, verifies it against the size and
 * SHA-256 that latest.json gives and against this app's signature, and installs it while the phone
 * is idle, or notifies the user once silent installs keep failing.
 */
public abstract class UpdateManager {

	/**
	 * A version name: the release, a dot, and a build of three digits or more. It maps onto the
	 * versionCode as release * 100000 + build.
	 */
	public static final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d{3,})$");

	/**
	 * What the manifest may name an APK: one simple file name ending in .apk, with no separator and
	 * not starting with a dot.
	 */
	public static final Pattern apkNamePattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*\\.apk$");

	/**
	 * Checks latest.json for a newer version of this app and downloads its APK. A check within
	 * minIntervalMs of the last one only reports the update already downloaded, if any.
	 */
	public static synchronized UpdateCheckResult checkForUpdate(Context ctx, long minIntervalMs) {
		// Keeps the check time, the downloaded version and its install state, which every method
		// below reads and writes.
		SharedPreferences prefs = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long sinceLast = now - prefs.getLong("checked", 0);
		// A zero or negative minIntervalMs always forces a fresh check. A negative sinceLast means
		// the clock went back, so it also checks.
		if (minIntervalMs > 0 && sinceLast >= 0 && sinceLast < minIntervalMs) {
			// Checked recently: report what is already downloaded
			File ready = getReadyApk(ctx);
			// The version is reported only while its APK is still on disk and newer than the
			// installed one.
			return new UpdateCheckResult(ready != null ? prefs.getString("ready", null) : null,
					ready, null, 10);
		}
		try {
			JSONObject manifest = new JSONObject(new String(fetchLatestJson(ctx), StandardCharsets.UTF_8));
			String versionName = manifest.getString("version");
			JSONArray files = manifest.getJSONArray("files");
			// Only the build for this app counts
			String filename = "com.renvovel.elias".equals(ctx.getPackageName()) ? "Elias-android.apk" : "Elias-app-android.apk";
			JSONObject asset = null;
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				// There is no break, so if several entries match, the last one wins.
				if (filename.equals(file.optString("latest"))) asset = file;
			}
			// This is stored only once the manifest has parsed, so a failed fetch does not hold
			// off the next check. A download failing below still counts as a check.
			prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
			// A malformed version gives 0, which is never above the installed code, so it is
			// treated as nothing newer.
			long newer = parseVersionCode(versionName);
			long installed = 0;
			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				installed = pi != null ? (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) : 0;
			} catch (PackageManager.NameNotFoundException ignored) {}
			// A manifest with no entry for this app's APK also falls through to the cache clear.
			if (asset != null && newer > installed) {
				File apk = downloadUpdate(ctx, versionName, newer, asset);
				// Set only after the download and all its checks have passed, so "ready" always
				// names a verified file.
				prefs.edit().putString("ready", versionName).apply();
				return new UpdateCheckResult(versionName, apk, null, 10);
			}
			// Nothing newer: drop whatever update was downloaded or pending
			clearUpdateCache(ctx);
			return new UpdateCheckResult(versionName, null, null, 10);
		} catch (Exception e) {
			Log.w("EliasUpdates", "check: " + e);
			// A failed check leaves the cache and any ready update in place.
			return new UpdateCheckResult(null, null, e.getMessage() != null ? e.getMessage() : e.toString(), 10);
		}
	}

	/** 26.236 → 2600236. 0 when the name isn't a version. */
	public static long parseVersionCode(String versionName) {
		Matcher m = versionName != null ? versionPattern.matcher(versionName) : null;
		if (m == null || !m.matches()) return 0;
		try {
			// For example, 26.236 gives 26 * 100000 + 236 = 2600236. Digit runs too long for a
			// long throw and give 0.
			return Long.parseLong(m.group(1)) * 100000L + Long.parseLong(m.group(2));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Downloads the APK that the manifest lists in asset into the update cache as
	 * Elias-<version>-android.apk. It is kept only if its size and SHA-256 are what the manifest
	 * says and it is this app at the given versionCode, signed with this app's key.
	 */
	public static File downloadUpdate(Context ctx, String versionName, long newer, JSONObject asset)
			throws IOException, NoSuchAlgorithmException, JSONException {
		String filename = asset.getString("name");
		long expectedSize = asset.getLong("size");
		// Lowercased to match toHex, which writes lowercase digits.
		String expectedSha256 = asset.getString("sha256").toLowerCase(Locale.ROOT);
		// Checked before the name goes into the download path, so it can hold no "/" or "..".
		if (!apkNamePattern.matcher(filename).matches())
			throw new IOException("latest.json names no .apk: " + filename);
		File updates = new File(ctx.getCacheDir(), "updates");
		updates.mkdirs();
		File apk = new File(updates, "Elias-" + versionName + "-android.apk");
		// A file of the right size is reused only if its hash matches, and it is still checked as
		// a package.
		if (apk.isFile() && apk.length() == expectedSize) {
			MessageDigest existingDigest = MessageDigest.getInstance("SHA-256");
			try (InputStream in = new FileInputStream(apk)) {
				byte[] tmp = new byte[65536];
				int n;
				while ((n = in.read(tmp)) > 0) existingDigest.update(tmp, 0, n);
			}
			if (expectedSha256.equals(toHex(existingDigest.digest()))) {
				verifyApk(ctx, apk, newer);
				return apk; // already there, and good
			}
		}
		// Anything else in the cache is stale, and so is its notification
		File[] children = updates.listFiles();
		// This removes other versions' APKs and any .part left by an interrupted download.
		if (children != null) for (File child : children) child.delete();
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		// 922021 is the id notifyUpdateReady posts under. That notification would open a file just
		// deleted.
		if (nm != null) nm.cancel(922021);
		// The download goes to a .part name, so the .apk name that getReadyApk looks for only ever
		// holds a complete, hash-checked file.
		File part = new File(updates, apk.getName() + ".part");
		// Each segment is encoded, so the version and name cannot add path parts.
		String assetPath = "/downloads/" + Uri.encode(versionName) + "/" + Uri.encode(filename);
		HttpURLConnection conn = openApiConnection(ctx, assetPath);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long total = 0;
			long limit = expectedSize; // the manifest's size is the ceiling
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					total += n;
					// This stops as soon as the stream passes the manifest size, so a larger body
					// never fills the disk.
					if (total > limit) throw new IOException(filename + " is bigger than latest.json says");
					digest.update(buf, 0, n);
					out.write(buf, 0, n);
				}
			}
			// The size check also catches a stream that ended short.
			if (part.length() != expectedSize || !expectedSha256.equals(toHex(digest.digest()))) {
				part.delete();
				throw new IOException(filename + " isn't what latest.json says (its size, its SHA-256)");
			}
			// Both files are in the same directory, so the rename does not copy.
			if (!part.renameTo(apk)) throw new IOException("couldn't keep " + filename);
			try {
				verifyApk(ctx, apk, newer);
			} catch (IOException e) {
				// The file is deleted so getReadyApk never offers an APK that failed the package
				// or signing check.
				apk.delete();
				throw e;
			}
			return apk;
		} finally {
			conn.disconnect();
		}
	}

	/** Counts an install attempt of versionName. Under three attempts of the same version, tries
	 *  again in an hour; on the third, marks the version refused and notifies the user instead. */
	public static void recordInstallAttempt(Context ctx, String versionName) {
		SharedPreferences prefs = getUpdatePrefs(ctx);
		// The count restarts at 1 when the version changes. A null version is counted under the
		// string "null".
		int tries = String.valueOf(versionName).equals(prefs.getString("tries_version", ""))
				? prefs.getInt("tries", 0) + 1 : 1;
		prefs.edit().putString("tries_version", String.valueOf(versionName)).putInt("tries", tries).apply();
		if (tries < 3) {
			// Try again in an hour
			scheduleUpdateJob(ctx, 60 * 60 * 1000L);
		} else {
			// installUpdate skips a refused version until clearUpdateCache removes the mark.
			prefs.edit().putString("refused", versionName).apply();
			notifyUpdateReady(ctx);
		}
	}

	/** Deletes every downloaded update, its notification, and the state kept about it. */
	public static void clearUpdateCache(Context ctx) {
		File updates = new File(ctx.getCacheDir(), "updates");
		// A missing directory would make listFiles return null.
		updates.mkdirs();
		File[] children = updates.listFiles();
		if (children != null) for (File child : children) child.delete();
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		if (nm != null) nm.cancel(922021);
		// "checked" and "off" are kept, so the check interval and the account settings survive.
		ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().remove("ready").remove("asked")
				.remove("refused").remove("notified").remove("installing").remove("installing_version")
				.remove("tries").remove("tries_version").apply();
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// %02x on a negative byte prints it unsigned, so -1 becomes "ff". Every byte gives exactly
		// two digits.
		for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
		return sb.toString();
	}

	/**
	 * Installs the downloaded update through a PackageInstaller session, on Android 12 and up and
	 * only while the phone is idle, unless the version was refused or the install permission asked
	 * for it has been withdrawn. True when an install was committed or one is already under way.
	 */
	public static synchronized boolean installUpdate(Context ctx) {
		if (Build.VERSION.SDK_INT < 31) return false; // older versions: only a person's own tap
		if (!isIdleForInstall(ctx)) return false;
		File apk = getReadyApk(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE);
		String ready = prefs.getString("ready", "");
		// An empty "ready" cannot reach here, because apk is then null.
		if (apk == null || ready.equals(prefs.getString("refused", ""))) return false;
		// Once asked for, the install permission must still be granted
		if (ready.equals(prefs.getString("asked", "")) && !ctx.getPackageManager().canRequestPackageInstalls()) return false;
		// An install of this version started less than 10 minutes ago is taken to be still under way
		long sinceInstall = System.currentTimeMillis() - prefs.getLong("installing", 0);
		// A negative elapsed time means the clock went back, and the install is tried again.
		if (ready.equals(prefs.getString("installing_version", "")) && sinceInstall >= 0 && sinceInstall < 600000)
			return true;
		// commit writes synchronously, so the marker is on disk before the install can replace and
		// end this process.
		prefs.edit().putString("installing_version", ready).putLong("installing", System.currentTimeMillis()).commit();
		PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(ctx.getPackageName());
		params.setSize(apk.length());
		SessionParamsHelper.configure(params);
		int sessionId = -1;
		try {
			sessionId = installer.createSession(params);
			try (PackageInstaller.Session session = installer.openSession(sessionId)) {
				try (InputStream in = new FileInputStream(apk);
						OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
					byte[] tmp = new byte[65536];
					int n;
					while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n);
					// This flushes the written APK to storage before the session is committed.
					session.fsync(out);
				}
				// The result comes back by broadcast to UpdateReceiver
				Intent intent = new Intent(ctx, UpdateReceiver.class).setAction("com.renvovel.elias.action.UPDATE_INSTALLED").putExtra("version", ready);
				// Using sessionId as the request code keeps each session's PendingIntent separate.
				// It must be mutable because the installer adds its status extras to the intent.
				PendingIntent status = PendingIntent.getBroadcast(ctx, sessionId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				Log.i("EliasUpdates", "installing " + apk.getName());
				session.commit(status.getIntentSender());
			}
			// True means committed, not installed. The outcome arrives later at UpdateReceiver.
			return true;
		} catch (Exception e) {
			Log.w("EliasUpdates", "install: " + e);
			// A session that failed part-way is abandoned. sessionId stays -1 if createSession
			// itself threw.
			if (sessionId >= 0) try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
			return false;
		}
	}

	/** Posts a notification, once per version, whose tap opens the installer for the downloaded
	 *  update. It is only posted at night, from 22:00 until 7:00. */
	public static void notifyUpdateReady(Context ctx) {
		File apk = getReadyApk(ctx);
		String versionName = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("ready", "");
		if (apk == null || versionName.equals(ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("notified", ""))) return;
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		int hour = today.get(Calendar.HOUR_OF_DAY);
		// Only hours 22, 23 and 0 to 6 pass.
		if (hour < 22 && hour >= 7) return;
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		// "notified" is not recorded here, so a later call can still post.
		if (nm == null || !nm.areNotificationsEnabled()) return;
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// The channel is created only the first time.
			if (NotificationHelper.getUpdatesChannel(nm) == null) {
				NotificationChannel ch = NotificationHelper.updatesChannel();
				NotificationHelper.describeUpdateChannel(ch);
				nm.createNotificationChannel(ch);
			}
			builder = NotificationHelper.updateNotificationBuilder(ctx);
		} else {
			builder = new Notification.Builder(ctx);
		}
		Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.providerAuthority), apk);
		// Request code 0 with FLAG_UPDATE_CURRENT replaces any earlier intent. The read grant lets
		// the installer open the FileProvider URI.
		PendingIntent open = PendingIntent.getActivity(ctx, 0,
				new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(922021, builder
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("Elias " + versionName + " is ready")
				.setContentText("Tap to update Elias (you have " + getVersionName(ctx) + ")")
				.setContentIntent(open)
				.setAutoCancel(true)
				.build());
		// Recorded only after posting, so the notice is shown once per version.
		ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("notified", versionName).apply();
	}

	/** Opens path on the app's host, failing unless it answers 200. */
	public static HttpURLConnection openApiConnection(Context ctx, String path) throws IOException {
		URL url = new URL("https://" + ctx.getString(R.string.hostName) + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("User-Agent", "EliasAndroid/" + getVersionName(ctx) + " (Android " + Build.VERSION.RELEASE + ")");
		// getResponseCode makes the request, so any non-200 answer fails here before the body is
		// read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			int code = conn.getResponseCode();
			conn.disconnect();
			throw new IOException(path + ": HTTP " + code);
		}
		return conn;
	}

	public static SharedPreferences getUpdatePrefs(Context ctx) {
		return ctx.getSharedPreferences("updates", Context.MODE_PRIVATE);
	}

	/** Whether the screen is off and no call is ringing or going on. */
	public static boolean isIdleForInstall(Context ctx) {
		PowerManager pm = ctx.getSystemService(PowerManager.class);
		AudioManager am = ctx.getSystemService(AudioManager.class);
		// A missing AudioManager counts as no call. Any mode other than MODE_NORMAL, such as
		// ringing or in call, blocks the install.
		return pm != null && !pm.isInteractive() && (am == null || am.getMode() == AudioManager.MODE_NORMAL);
	}

	/** Reads /downloads/latest.json, refusing one bigger than 1 MiB. */
	public static byte[] fetchLatestJson(Context ctx) throws IOException {
		HttpURLConnection conn = openApiConnection(ctx, "/downloads/latest.json");
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				// The size is checked after each write, so at most one 16 KiB buffer past the
				// limit is held.
				if (out.size() > 1_048_576) throw new IOException("/downloads/latest.json is too big");
			}
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	public static File getReadyApk(Context context) {
		String versionName = getUpdatePrefs(context).getString("ready", null);
		if (versionName != null) {
			long newer = parseVersionCode(versionName);
			long installed = 0;
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				installed = pi != null ? (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) : 0;
			} catch (PackageManager.NameNotFoundException ignored) {}
			// Once the installed version reaches "ready", a leftover file is no longer offered.
			if (newer > installed) {
				File updates = new File(context.getCacheDir(), "updates");
				updates.mkdirs();
				File apk = new File(updates, "Elias-" + versionName + "-android.apk");
				// Only the name is checked here. Files get this name only after their checks pass
				// in downloadUpdate.
				if (apk.isFile()) return apk;
			}
		}
		return null;
	}

	public static void scheduleUpdateJob(Context ctx, long idleMs) {
		JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
		// A pending job is kept as it is, so a new delay does not replace it.
		if (scheduler == null || scheduler.getPendingJob(1003) != null) return;
		// Runs when the device is idle, and no sooner than idleMs when that is given
		JobInfo.Builder builder = new JobInfo.Builder(1003,
				new ComponentName(ctx, UpdateJob.class))
				.setRequiresDeviceIdle(true)
				.setPersisted(true);
		// Zero or less means no minimum delay, only the idle condition.
		if (idleMs > 0) builder.setMinimumLatency(idleMs);
		scheduler.schedule(builder.build());
	}

	/**
	 * Reads the account's update settings from the server into the "off" preference: -1 when
	 * updates are off on mobile, else the time they sleep till.
	 */
	public static void syncUpdateSettings(Context ctx) {
		if (!ApiClient.isSignedIn(ctx)) return;
		try {
			ApiResponse resp = ApiClient.request(ctx, "GET", "/v1/elias/settings/account", null, 8000);
			// A body that is not a JSONObject throws ClassCastException, which the
			// RuntimeException catch below logs.
			JSONObject server = resp.status == 200 ? ((JSONObject) resp.body).optJSONObject("settings") : null;
			if (server == null) return;
			// For example, noUpdatesMobile true stores -1, and otherwise updatesAsleepTillMobile,
			// or 0 when it is absent.
			long off = server.optBoolean("noUpdatesMobile", false) ? -1 : server.optLong("updatesAsleepTillMobile", 0);
			ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("off", off).apply();
		} catch (IOException | RuntimeException e) {
			Log.i("EliasUpdates", "settings not read: " + e);
		}
	}

	/** Checks that apk is this app at expectedVersionCode and, from Android 9 on, that it is signed
	 *  with this app's key or with a key whose signing history holds this app's key. */
	public static void verifyApk(Context ctx, File apk, long expectedVersionCode) throws IOException {
		PackageManager pm = ctx.getPackageManager();
		// Below Android 9 no signing data is asked for, and the check ends after the version.
		int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
		PackageInfo fresh = pm.getPackageArchiveInfo(apk.getPath(), flags);
		if (fresh == null) throw new IOException(apk.getName() + " isn't an app");
		if (!ctx.getPackageName().equals(fresh.packageName)) throw new IOException(apk.getName() + " is another app: " + fresh.packageName);
		long freshCode = Build.VERSION.SDK_INT >= 28 ? fresh.getLongVersionCode() : fresh.versionCode;
		if (freshCode != expectedVersionCode) throw new IOException(apk.getName() + " says it's version " + fresh.versionName);
		if (Build.VERSION.SDK_INT < 28) return;
		try {
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			if (fresh.signingInfo != null && installed.signingInfo != null) {
				SigningInfo freshSigning = fresh.signingInfo;
				Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
				// Arrays.equals is order-sensitive: the same signers in the same order.
				if (Arrays.equals(freshSigning.getApkContentsSigners(), installedSigners)) return;
				// A rotated key: this app's single signer must be in the new key's history
				Signature[] lineage = freshSigning.hasMultipleSigners() ? null : freshSigning.getSigningCertificateHistory();
				if (lineage != null && installedSigners.length == 1 && Arrays.asList(lineage).contains(installedSigners[0]))
					return;
			}
			// This is also reached when either package gives no signing info.
			throw new IOException(apk.getName() + " is signed with another key than this app");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException(e.toString());
		}
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo != null && pInfo.versionName != null ? pInfo.versionName : "dev";
		} catch (PackageManager.NameNotFoundException e) {
			return "dev";
		}
	}
}
