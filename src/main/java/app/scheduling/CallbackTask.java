/*
 * A single Runnable carries one of many small deferred actions, picked by an integer kind and
 * applied to a target and an argument whose types depend on that kind. Some cases hand follow-up
 * work to the UI thread by wrapping it in another runnable, as kind 10 does by posting a kind 11
 * task with the loaded bitmap. The actions cover finishing scheduler jobs, giving providers to
 * dependency holders, running work under a thread priority, completing futures, server calls for
 * calls and logout, incoming-call screens, call audio, and update install. Every kind outside 0 to
 * 22 is treated as a ResultSource and DelegationCallback pair.
 */
package app.scheduling;

import app.trusted.ApiResponse;
import app.trusted.BackgroundTask;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.call.support.CompatCallHelper;
import app.call.support.IncomingCallRunnable;
import app.call.support.JsBridge;
import app.call.support.PlaybackDoneListener;
import app.call.support.ShellAction;
import app.call.support.UpdateManager;

import app.calls.CallInfo;
import app.common.IntentHandler;
import app.common.ResultSource;
import app.components.LazyDependencySet;
import app.components.OptionalDependency;
import app.concurrent.FutureState;
import app.futures.FutureCompleter;
import app.inject.ValueProvider;
import app.insets.PendingHandler;
import app.tasks.DelegationCallback;
import app.threads.PriorityThreadFactory;
import app.threads.TaskFuture;
import app.transitions.TransitionRunner;
import app.ui.ToolbarColorParams;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import chat.elias.app.R;

import com.renvovel.elias.CallsActivity;
import com.renvovel.elias.IncomingCallActivity;
import com.renvovel.elias.PickedCallActivity;
import com.renvovel.elias.Push;
import com.renvovel.elias.Shell;
import com.renvovel.elias.UpdateActivity;
import com.renvovel.elias.UpdateJob;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several deferred actions; kind selects which one.
public final class CallbackTask implements Runnable {

	/**
	 * Any value other than 0 to 22 falls to the default case.
	 */
	public final int kind;

	/**
	 * Actual type depends on kind; a mismatched object fails with ClassCastException when run.
	 */
	public final Object target;

	/**
	 * Type also depends on kind, for example JobParameters for kind 0 or a Bitmap for kind 11.
	 */
	public final Object argument;

	/**
	 * kind picks the case in run, which casts target and argument to that case's types.
	 */
	public CallbackTask(Object target, Object argument, int kind) {
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void run() {
		Shell shell;
		CallsActivity callsActivity;
		View view;
		String text;
		IOException e;
		switch (this.kind) {
			case 0:
				// false tells the job scheduler not to reschedule this job.
				JobInfoSchedulerService service = (JobInfoSchedulerService)this.target;
				JobParameters jobParameters = (JobParameters)this.argument;
				service.jobFinished(jobParameters, false);
				break;

			case 1: {
				TransitionRunner runner = (TransitionRunner)this.target;
				BackgroundTask task = (BackgroundTask)this.argument;
				// The task runs first, then the pending transition is overridden with 0, 0,
				// meaning no enter or exit animation.
				task.run();
				runner.activity.overridePendingTransition(0, 0);
				break;
			}

			case 2: {
				OptionalDependency dependency = (OptionalDependency)this.target;
				ValueProvider provider = (ValueProvider)this.argument;
				// Only a holder still on EMPTY_PROVIDER may take a provider; any later call
				// throws.
				if (dependency.delegate != OptionalDependency.EMPTY_PROVIDER) {
					throw new IllegalStateException("provide() can be called only once.");
				}
				PendingHandler handler;
				// The pending handler is read and cleared together with the delegate swap, under
				// the holder's own lock.
				synchronized (dependency) {
					handler = dependency.pendingHandler;
					dependency.pendingHandler = null;
					dependency.delegate = provider;
				}
				// The handler waiting for the provider, if any, is given it outside the lock.
				if (handler != null) {
					handler.handle(provider);
				}
				break;
			}

			case 3: {
				LazyDependencySet dependencySet = (LazyDependencySet)this.target;
				ValueProvider provider = (ValueProvider)this.argument;
				synchronized (dependencySet) {
					// A null values list means the set isn't resolved yet, so the provider is
					// queued; otherwise its value is fetched and added at once, still under the
					// lock.
					if (dependencySet.values == null) {
						dependencySet.pendingProviders.add(provider);
					} else {
						dependencySet.values.add(provider.get());
					}
				}
				break;
			}

			case 4: {
				PriorityThreadFactory factory = (PriorityThreadFactory)this.target;
				Runnable runnable = (Runnable)this.argument;
				// Priority and StrictMode policy apply to the calling thread, so both are set
				// before runnable.run for the work to run under them.
				android.os.Process.setThreadPriority(factory.priority);
				StrictMode.ThreadPolicy policy = factory.threadPolicy;
				if (policy != null) {
					StrictMode.setThreadPolicy(policy);
				}
				runnable.run();
				break;
			}

			case 5: {
				Callable callable = (Callable)this.target;
				FutureCompleter completer = (FutureCompleter)this.argument;
				try {
					Object value = callable.call();
					TaskFuture future = (TaskFuture)completer.future;
					// A null result is stored as a sentinel so the future still counts as done.
					Object stored = value == null ? FutureState.NULL_VALUE : value;
					// The compare-and-set succeeds only while the stored value is still null, so
					// if something was stored first this result is dropped and complete is
					// skipped.
					if (FutureState.ATOMIC.compareAndSetValue(future, null, stored)) {
						FutureState.complete(future);
					}
				} catch (Exception callFailure) {
					// An exception from call fails the future through the completer instead of
					// escaping run.
					completer.setException(callFailure);
				}
				break;
			}

			case 6: {
				Context context = (Context)this.target;
				BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult)this.argument;
				try {
					// Alarms are rebuilt from stored calls only for a signed-in user and under a
					// class-wide lock; the server sync runs afterwards outside it.
					synchronized (CompatCallHelper.class) {
						if (ApiClient.isSignedIn(context)) {
							CompatCallHelper.scheduleCallAlarms(context, CompatCallHelper.loadCalls(context));
						}
					}
					CompatCallHelper.syncCallsFromServer(context);
				} finally {
					// In finally, so the broadcast's pending result is released even when a sync
					// throws.
					pendingResult.finish();
				}
				break;
			}

			case 7:
				JSONObject body;
				callsActivity = (CallsActivity)this.target;
				view = (View)this.argument;
				try {
					body = new JSONObject().put("in", 0.5).put("say", "You asked me to test this: this is how Elias calls ring on this phone. Ask any persona to call you, as in: call me at five to remind me to pick up the kids.");
					// Posts a test call request with a 10000 ms timeout.
					ApiResponse response = ApiClient.request(callsActivity, "POST", "/v1/elias/calls", body, 10000);
					int status = response.status;
					// 201 means the call was created: the user is told to expect it and the local
					// call list is refreshed. Any other status shows the body's error field, or
					// for example "The server said 500" when the field is absent.
					if (status == 201) {
						text = "Elias calls you in 30 seconds: lock the phone to see it ring.";
					} else {
						text = ((JSONObject)response.body).optString("error", "The server said " + status);
					}
					if (status == 201) {
						CompatCallHelper.syncCallsFromServer(callsActivity);
					}
				} catch (IOException | JSONException requestFailure) {
					// Network or JSON failure replaces the message.
					text = "The server couldn't be reached";
				}
				// The text and view go to the UI thread as a kind 2 BackgroundTask, since this
				// case itself performs the network request.
				callsActivity.runOnUiThread(new BackgroundTask(callsActivity, view, text, 2));
				break;

			case 8:
				callsActivity = (CallsActivity)this.target;
				e = (IOException)this.argument;

				Toast.makeText(callsActivity, e.getMessage(), Toast.LENGTH_LONG).show();
				break;

			case 9:
				IncomingCallActivity incomingCallActivity = (IncomingCallActivity)this.target;
				String greeting = (String)this.argument;
				String callId = (String)incomingCallActivity.call.id;
				// Opens the picked-call screen for the same call id with the greeting as the hello
				// extra, then finishes the incoming screen.
				incomingCallActivity.startActivity(new Intent(incomingCallActivity, PickedCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION).putExtra("id", callId).putExtra("hello", greeting));
				incomingCallActivity.finish();
				break;

			case 10: {
				Activity faceActivity = (IncomingCallActivity)this.target;
				CallInfo faceCall = (CallInfo)this.argument;
				// Only a non-null bitmap is passed on, as a kind 11 task on the UI thread that
				// sets it into the face view.
				Bitmap face = CallNotifications.loadFaceBitmap(faceActivity, (String)faceCall.face);
				if (face != null) {
					faceActivity.runOnUiThread(new CallbackTask(faceActivity, face, 11));
				}
				break;
			}

			case 11: {
				Activity imageActivity = (IncomingCallActivity)this.target;
				Bitmap faceBitmap = (Bitmap)this.argument;
				((ImageView)imageActivity.findViewById(R.id.face)).setImageBitmap(faceBitmap);
				break;
			}

			case 12: {
				androidx.fragment.app.b_2 prompt = (androidx.fragment.app.b_2)this.target;
				CallInfo incomingCall = (CallInfo)this.argument;
				Activity promptActivity = (IncomingCallActivity)prompt.b;
				// ringing stays null when the state can't be determined: IOException, a status
				// other than 200 or 404, or no call object. knownState stays true in those cases.
				Boolean ringing = null;
				boolean knownState = true;
				check: {
					String state;
					try {
						ApiResponse callResponse = ApiClient.request(promptActivity, "GET", "/v1/elias/calls/" + (String)incomingCall.id, null, 5000);
						JSONObject callJson = ((JSONObject)callResponse.body).optJSONObject("call");
						int status = callResponse.status;
						if (status == 404) {
							ringing = Boolean.FALSE;
							// 404 means the call is gone, so it counts as not ringing.
							break check;
						}
						if (status != 200 || callJson == null) {
							break check;
						}
						ringing = CallNotifications.isRingingOrDue(callJson, System.currentTimeMillis());
						state = callJson.optString("state");
					} catch (IOException lookupFailure) {
						break check;
					}
					// A state outside this list clears knownState, including the empty string
					// optString returns when state is missing.
					switch (state) {
						case "missed":
						case "answered":
						case "done":
						case "cancelled":
						case "declined":
							break;
						default:
							knownState = false;
							break;
					}
				}
				// Only an explicit FALSE counts as ended, so unknown is not ended. Example: 404
				// gives ended true and knownState true; an IOException gives ended false and
				// knownState true; 200 with state "ringing" gives knownState false.
				boolean ended = Boolean.FALSE.equals(ringing);
				promptActivity.runOnUiThread(new IncomingCallRunnable(prompt, ended, incomingCall, knownState));
				break;
			}

			case 13:
				PickedCallActivity pickedCallActivity = (PickedCallActivity) this.target;
				File audioFile = (File) this.argument;

				// Playback starts only if the user hasn't hung up and the activity isn't
				// finishing, since the audio file may arrive after either.
				if (!pickedCallActivity.hungUp) {
					if (!pickedCallActivity.isFinishing()) {
						try {
							// The player is kept in the activity's field and set up in
							// MediaPlayer's required order: attributes and data source, then
							// prepare, then start.
							MediaPlayer player = pickedCallActivity.player = new MediaPlayer();
							player.setAudioAttributes(PickedCallActivity.CALL_ATTRIBUTES);
							pickedCallActivity.player.setDataSource(audioFile.getAbsolutePath());
							pickedCallActivity.player.setOnCompletionListener(new PlaybackDoneListener(pickedCallActivity));
							pickedCallActivity.player.prepare();
							pickedCallActivity.player.start();
						} catch (RuntimeException | IOException exc) {
							// Any setup or playback failure falls back to greet().
							pickedCallActivity.greet();
						}
					}
				}
				break;

			case 14:
				shell = (Shell)this.target;
				ImageView imageView = (ImageView)this.argument;

				shell.contentLayout.removeView(imageView);
				break;

			case 15:
				shell = (Shell)this.target;
				Runnable followUp = (Runnable)this.argument;
				// The refreshing flag is cleared even for a destroyed Shell; the follow-up runs
				// only on a live one.
				shell.sessionRefreshing = false;
				if (!shell.isDestroyed())
					followUp.run();
				break;

			case 16:
				shell = (Shell)this.target;
				e = (IOException)this.argument;
				Toast.makeText(shell, e.getMessage(), Toast.LENGTH_LONG).show();
				break;

			case 17:
				shell = (Shell)this.target;
				text = (String)this.argument;

				Toast.makeText(shell, text, Toast.LENGTH_LONG).show();
				break;

			case 18:
				JsBridge jsBridge = (JsBridge)this.target;
				Context context = (Context)this.argument;
				try {
					// Both server calls are best effort with 8000 ms timeouts: the push
					// registration is deleted first, then the server session is logged out.
					ApiClient.request(context, "DELETE", "/v1/elias/push/fcm", null, 8000);
				} catch (IOException ignored) {
					// ignored: the local session is cleared regardless
				}

				try {
					ApiClient.request(context, "POST", "/v1/elias/logout", null, 8000);
				} catch (IOException ignored) {
					// ignored: the local session is cleared regardless
				}

				// The local session is cleared after both requests, then ShellAction kind 0 is
				// posted to the shell's handler.
				ApiClient.clearSession(context);
				jsBridge.shell.handler.post(new ShellAction(jsBridge, 0));
				break;

			case 19: {
				UpdateActivity updateActivity = (UpdateActivity)this.target;
				UpdateCheckResult updateResult = (UpdateCheckResult)this.argument;

				// Nothing is shown once the activity is finishing or destroyed.
				if (!updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
					// As read here, third holds the downloaded APK, fourth an error text and
					// second the version.
					File apk = (File)updateResult.third;
					String error = (String)updateResult.fourth;
					String version = (String)updateResult.second;
					if (apk != null) {
						Throwable failure;
						try {
							// The APK is shared through the FileProvider authority from resources,
							// with read permission granted to the receiving installer. On success
							// the activity finishes and run returns.
							Uri apkUri = FileProvider.getUriForFile(updateActivity, updateActivity.getString(R.string.providerAuthority), apk);
							updateActivity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
							updateActivity.finish();
							return;
						} catch (ActivityNotFoundException notFound) {
							failure = notFound;
						} catch (SecurityException denied) {
							failure = denied;
						}
						// Reached only when no activity can take the intent or a SecurityException
						// is thrown.
						updateActivity.dialog.setMessage("Elias " + version + " is out, but this phone can't install it from here: " + failure.getMessage());
					} else {
						// Without an APK, an error wins. Otherwise equal version codes for
						// installed and reported versions mean this build is current; a different
						// code names the reported version as the newest release.
						String message = error != null ? "Couldn't check for updates: ".concat(error)
								: UpdateManager.parseVersionCode(UpdateManager.getVersionName(updateActivity)) == UpdateManager.parseVersionCode(version)
								? "This is the newest version. Elias updates itself when there's a newer one."
								: "Elias " + version + " is the newest release.";
						updateActivity.dialog.setMessage(message);
					}
				}
				break;
			}

			case 20:
				UpdateJob updateJob = (UpdateJob)this.target;
				JobParameters parameters = (JobParameters)this.argument;
				boolean retry = false;

				// Job 1003 only tries to install an APK already downloaded. Other ids first sync
				// calls and push registration for a signed-in user, then check for an update.
				if (parameters.getJobId() == 1003) {
					UpdateManager.syncUpdateSettings(updateJob);
					// off defaults to 0, so with no saved value the checks go on (0 >= 0 and 0 <=
					// now). A negative value skips update work and a future time defers it.
					long offTime = updateJob.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("off", 0);
					if (offTime >= 0) {
						if (offTime <= System.currentTimeMillis()) {
							if (UpdateManager.getReadyApk(updateJob) != null) {
								// retry is requested only when install fails and the device isn't
								// idle for install.
								if (!UpdateManager.installUpdate(updateJob)) {
									if (!UpdateManager.isIdleForInstall(updateJob)) {
										retry = true;
									}
								}
							}
						}
					}
				} else {
					if (ApiClient.isSignedIn(updateJob)) {
						CompatCallHelper.syncCallsFromServer(updateJob);
						Push.registerIfDue(updateJob);
					}
					UpdateManager.syncUpdateSettings(updateJob);
					long offTime = updateJob.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("off", 0);
					if (offTime >= 0) {
						if (offTime <= System.currentTimeMillis()) {
							// A non-null third from the check means an APK is ready.
							File apk = (File)UpdateManager.checkForUpdate(updateJob, 600000L).third;
							if (apk != null) {
								// Below Android 12 (S) the user is notified. From S on, install is
								// tried, and on failure the update job is scheduled again with 0.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
									UpdateManager.notifyUpdateReady(updateJob);
								} else if (!UpdateManager.installUpdate(updateJob)) {
									UpdateManager.scheduleUpdateJob(updateJob, 0L);
								}
							}
						}
					}
				}
				// retry can only be true from the 1003 branch.
				updateJob.jobFinished(parameters, retry);
				break;

			case 21:
				Typeface typeface = (Typeface)this.argument;
				ToolbarColorParams colorParams = (ToolbarColorParams)this.target;
				// Hands the loaded typeface to the toolbar color parameters.
				colorParams.onFontLoaded(typeface);
				break;

			case 22:
				Intent intent = (Intent)this.argument;
				IntentHandler intentHandler = (IntentHandler)this.target;
				// Passes the intent on to its handler.
				intentHandler.handle(intent);
				break;

			default:
				// Every other kind is a ResultSource and DelegationCallback pair. A failing
				// compute goes to the callback's task.
				ResultSource resultSource = (ResultSource)this.target;
				DelegationCallback delegationCallback = (DelegationCallback)this.argument;
				try {
					// deliver sits inside the try, so an exception thrown by deliver also goes to
					// setException.
					delegationCallback.deliver(resultSource.compute());
				} catch (Exception computeFailure) {
					delegationCallback.task.setException(computeFailure);
				}
				break;
		}
	}
}
