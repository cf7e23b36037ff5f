/*
 * Routes a view click by mode: mode 0 ends the call on a PickedCallActivity host with zero delay,
 * and any other mode starts a PKCE browser sign-in on a Shell host. The sign-in path advances the
 * Shell's attempt counter, stores a fresh verifier and state on it, opens the login URL in a
 * Custom Tab, then starts a SignInPoller with that counter value and a ten-minute deadline.
 */
package app.call.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import chat.elias.app.R;

import app.insets.IntentOptionsPair;
import app.tabs.ActivityOptionsBuilder;

import com.renvovel.elias.PickedCallActivity;
import com.renvovel.elias.Shell;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** Click listener for its host activity. The {@code mode} value chooses the action:
    0 hangs up a picked call, anything else starts the browser sign-in. */
public final class ClickDispatcher implements View.OnClickListener {
	public final int mode;
	public final Activity activity;
	public ClickDispatcher(Activity activity, int mode) { this.mode = mode; this.activity = activity; }
	@Override
	public void onClick(View v) {
		switch (mode) {
		case 0: ((PickedCallActivity)activity).hangUp(0L); break;
		default:
			final Shell shell = (Shell)activity;
			// Pre-increment, so the shared counter advances and gen holds the new value that the
			// poller later receives.
			final int gen = ++shell.signInGeneration;
			// 256-bit PKCE code verifier
			final byte[] verifierBytes = new byte[32];
			new SecureRandom().nextBytes(verifierBytes);
			// 32 random bytes encode to 43 URL-safe characters with no padding or line breaks,
			// kept on the Shell so the value outlives this listener.
			shell.signInVerifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			final byte[] stateBytes = new byte[24];
			new SecureRandom().nextBytes(stateBytes);
			// 24 bytes encode to exactly 32 characters, sent as the state parameter and also kept
			// on the Shell.
			shell.signInState = Base64.encodeToString(stateBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			final String challenge;
			// If SHA-256 is unavailable, the click ends here without opening the browser, although
			// the counter, verifier and state have already been replaced.
			try { challenge = Base64.encodeToString(
						MessageDigest.getInstance("SHA-256").digest(shell.signInVerifier.getBytes(StandardCharsets.US_ASCII)),
						Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			} catch (NoSuchAlgorithmException e) { return; }
			final Uri url = new Uri.Builder().scheme("https").authority(shell.getString(R.string.hostName))
					.path("/auth/elias/login").appendQueryParameter("port", "0")
					.appendQueryParameter("state", shell.signInState).appendQueryParameter("challenge", challenge)
					.appendQueryParameter("method", "S256").appendQueryParameter("device", Build.MODEL)
					.appendQueryParameter("client", "Elias for Android ".concat(UpdateManager.getVersionName(shell))).build();
			final ActivityOptionsBuilder customTabs = new ActivityOptionsBuilder();
			((Intent)customTabs.intent).putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
			final IntentOptionsPair tab = customTabs.build();
			final Intent intent = (Intent)tab.first;
			intent.setData(url);
			shell.startActivity(intent, (Bundle)tab.second);
			// Wait in the background for the sign-in to complete, for up to ten minutes
			new Thread(new SignInPoller(shell, gen, System.currentTimeMillis() + 600000L), "elias-sign-in").start();
			break;
		}
	}
}
