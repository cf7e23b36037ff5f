/*
 * Handles taps on the calls screen buttons, each instance bound to one action. Sign-in builds a
 * PKCE verifier, state and challenge, stores the verifier and state on the activity, opens the
 * login page in a custom tab, then starts a background TimedAction that polls until the deadline.
 * Sign-out and the test call run on their own threads so the network work stays off the UI thread.
 * The activity's signingIn flag is shared with TimedAction and CallsActionTask and guards against
 * a second sign-in starting.
 */
package app.call.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import app.insets.IntentOptionsPair;
import app.scheduling.CallbackTask;
import app.tabs.ActivityOptionsBuilder;

import chat.elias.app.R;

import com.renvovel.elias.CallsActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

// The buttons of the calls screen, picked by action:
// - 0: sign in (PKCE, in a custom tab);
// - 1: sign out;
// - 2: try a call;
// - 3: close the screen;
// - 4: notification permission or settings;
// - 5: full-screen intent settings;
// - 6: exact alarm settings;
// - any other: notification settings.
public final class CallsClickListener implements View.OnClickListener {
	
	public final CallsActivity activity;
	
	// Which button this instance handles (see the class comment).
	public final int action;
	
	public CallsClickListener( final CallsActivity activity, final int action ) {
		
		this.action = action;
		this.activity = activity;
		
		
	}

	public final void onClick( final View button ) {
		
		switch ( this.action ) {


			case 0 -> {
				
				CallsActivity activity = this.activity;
				
				// signingIn is set before any other work, so a second tap while a sign-in is
				// pending returns here; TimedAction or CallsActionTask clears it later.
				if ( activity.signingIn ) return;
				activity.signingIn = true;
				

				// 32 random bytes encode to 43 URL-safe characters without padding; the verifier
				// stays on the activity and only its hash goes in the URL.
				byte[] verifierBytes = new byte[32];
				new SecureRandom().nextBytes( verifierBytes );
				activity.pendingVerifier = Base64.encodeToString( verifierBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );

                // 24 bytes encode to exactly 32 characters, so no padding would be cut off.
                byte[] stateBytes = new byte[24];
				new SecureRandom().nextBytes( stateBytes );
				activity.pendingState = Base64.encodeToString( stateBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );

				String challenge;
				
                try {
					// The challenge is the SHA-256 of the verifier's ASCII bytes: a 32-byte
					// digest, which encodes to 43 unpadded URL-safe characters, matching method
					// S256 below.
					challenge = Base64.encodeToString(
						MessageDigest.getInstance( "SHA-256" ).digest(
								activity.pendingVerifier.getBytes( StandardCharsets.US_ASCII ) ),
						Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );
				} catch ( NoSuchAlgorithmException e ) {
					// The flag is cleared on this early exit, or every later sign-in tap would be
					// ignored.
					activity.signingIn = false;
					return;
				}
                // Uri.Builder encodes each query value, so the Base64 strings and the device model
                // go in as they are.
                Uri login = new Uri.Builder()
						.scheme( "https" )
						.authority( activity.getString( R.string.hostName ) )
						.path( "/auth/elias/login" )
						.appendQueryParameter( "port", "0" )
						.appendQueryParameter( "state", activity.pendingState )
						.appendQueryParameter( "challenge", challenge )
						.appendQueryParameter( "method", "S256" )
						.appendQueryParameter( "device", android.os.Build.MODEL )
						.appendQueryParameter("client", "Elias for Android " + UpdateManager.getVersionName(activity))
						.build();

				activity.settingsOpened = true;

				// Open the sign-in page in a custom tab that shows the page title.
				ActivityOptionsBuilder tabs = new ActivityOptionsBuilder();
				( ( Intent ) tabs.intent ).putExtra( "android.support.customtabs.extra.TITLE_VISIBILITY", 1 );
				IntentOptionsPair tab = tabs.build();
				Intent handoff = ( Intent ) tab.first;
				handoff.setData( login );

				activity.startActivity( handoff, ( Bundle ) tab.second );

				// The deadline is 300000 ms, five minutes from now; TimedAction polls every 2 s
				// until then, at most about 150 times.
				activity.signInUntil =
					System.currentTimeMillis() + 300000L;

				new Thread(
					new TimedAction( activity, activity.signInUntil, 0 ),
					"elias-sign-in" ).start();

				// The screen is refreshed after signingIn is set, so it reflects the pending
				// sign-in.
				activity.refreshStatus();
				
			}


			case 1 -> {
				
				CallsActivity activity = this.activity;
				
				// Sign-out talks to the server, so it runs off the UI thread.
				new Thread( new CallsActionTask( activity, 2 ), "elias-sign-out" ).start();
				
			}

			
			case 2  -> {
				
				Activity activity = this.activity;
				View tryCall = activity.findViewById( R.id.try_call );
				
				// The button is disabled before the thread starts, so another tap cannot start a
				// second attempt while this one runs.
				tryCall.setEnabled( false );
				
				new Thread( new CallbackTask( activity, tryCall, 7 ), "elias-try-call" ).start();
			
			}
			

			case 3 -> {
				
				Activity activity = this.activity;
				activity.finish();
				
			}
			

			case 4  -> {
				
				CallsActivity activity = this.activity;
				
				// On API 33 and up, the permission is requested only when it is missing and no
				// rationale should be shown. In every other case, including older versions,
				// granted permission or a rationale case, the channel settings open instead.
				if ( Build.VERSION.SDK_INT >= 33
					&& activity.checkSelfPermission( "android.permission.POST_NOTIFICATIONS" )
						!= PackageManager.PERMISSION_GRANTED
					&& ! activity.shouldShowRequestPermissionRationale( "android.permission.POST_NOTIFICATIONS" ) ) {
					
					// Request code 1 is what the permission result arrives with.
					activity.requestPermissions( new String[]{ "android.permission.POST_NOTIFICATIONS" }, 1 );
					
				} else {
					
					activity.openChannelSettings();
					
				}
				
			}

			
			case 5 -> {
				
				CallsActivity activity = this.activity;
				
				// The full-screen intent setting exists from API 34; below that, null goes to
				// launchSettingsAction.
				activity.launchSettingsAction( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
					? "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"
					: null );
				
			}
			
			case 6 -> {
				
				CallsActivity activity = this.activity;
				
				// The exact alarm setting exists from API 31; below that, null is passed.
				activity.launchSettingsAction( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
					: null );
				
			}
			
			
			default -> {
				
				CallsActivity activity = this.activity;

				activity.openChannelSettings();
				
			}
			
		}
		
	}
	
}
