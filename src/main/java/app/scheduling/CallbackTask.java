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
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import chat.elias.app.R;

import com.renvovel.elias.CallReceiver;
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
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several deferred actions; targetType selects which one.
public final class CallbackTask implements Runnable {

	public final int targetType;

	public final Object target;

	public final Object argument;

	/**
	 * obj becomes target, obj2 becomes argument, and i picks the case in run.
	 */
	public CallbackTask(Object obj, Object obj2, int i) {
		this.targetType = i;
		this.target = obj;
		this.argument = obj2;
	}

	@Override
	public final void run() {
		Shell shell;
		CallsActivity callsActivity;
		View view;
		String str;
		IOException e;
		// Each case casts target and argument to fixed types. A mismatched pair throws
		// ClassCastException.
		switch (this.targetType) {
			case 0:
				JobInfoSchedulerService service = (JobInfoSchedulerService)this.target;
				JobParameters jobParameters = (JobParameters)this.argument;

				int i = JobInfoSchedulerService.a;
				// False tells the scheduler the job needs no retry.
				service.jobFinished(jobParameters, false);
				break;

			case 1: {
				TransitionRunner runner = (TransitionRunner)this.target;
				BackgroundTask task = (BackgroundTask)this.argument;
				task.run();
				// Zero animations after the task so any activity switch it starts shows no
				// transition.
				runner.activity.overridePendingTransition(0, 0);
				break;
			}

			case 2: {
				OptionalDependency dependency = (OptionalDependency)this.target;
				ValueProvider provider = (ValueProvider)this.argument;
				// A provider may be set only once. Any delegate other than the empty one means
				// provide already ran.
				if (dependency.delegate != OptionalDependency.EMPTY_PROVIDER) {
					throw new IllegalStateException("provide() can be called only once.");
				}
				PendingHandler handler;
				// The pending handler is detached and the delegate swapped in one locked step.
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
					// Null values means the set is not resolved yet, so providers queue. Otherwise
					// the value is fetched at once under the same lock.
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
				// Priority and policy apply to the current thread, so the runnable runs under
				// them.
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
					// Only a future with no stored value yet takes this result. Otherwise the
					// result is dropped and complete is not called again.
					if (FutureState.ATOMIC.compareAndSetValue(future, null, stored)) {
						FutureState.complete(future);
					}
				} catch (Exception callFailure) {
					completer.setException(callFailure);
				}
				break;
			}

			case 6: {
				Context context = (Context)this.target;
				BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult)this.argument;
				int receiverFlags = CallReceiver.DEFAULT_FLAGS;
				try {
					// Alarm scheduling runs under the class lock. The server sync runs outside it.
					synchronized (CompatCallHelper.class) {
						if (ApiClient.isSignedIn(context)) {
							CompatCallHelper.scheduleCallAlarms(context, CompatCallHelper.loadCalls(context));
						}
					}
					CompatCallHelper.syncCallsFromServer(context);
				} finally {
					// Finishing in finally releases the broadcast even when loading or syncing
					// throws.
					pendingResult.finish();
				}
				break;
			}

			case 7:
				JSONObject w2;
				callsActivity = (CallsActivity)this.target;
				view = (View)this.argument;
				int callsFlags = CallsActivity.DEFAULT_REQUEST;
				String str2 = "POST";
				String str3 = "/v1/elias/calls";
				String str4 = "The server said ";
				String str5 = "error";
				try {
					w2 = new JSONObject().put("in", 0.5).put("say", "You asked me to test this: this is how Elias calls ring on this phone. Ask any persona to call you, as in: call me at five to remind me to pick up the kids.");
					ApiResponse response = ApiClient.request(callsActivity, str2, str3, w2, 10000);
					int i2 = response.status;
					// 201 means the test call was created; only then are calls re-synced. Any
					// other status shows the body's "error" text or "The server said <status>".
					if (i2 == 201) {
						str = "Elias calls you in 30 seconds: lock the phone to see it ring.";
					} else {
						str = ((JSONObject)response.body).optString(str5, str4 + i2);
					}
					if (i2 == 201) {
						CompatCallHelper.syncCallsFromServer(callsActivity);
					}
				} catch (IOException | JSONException iOException) {
					// Network and JSON failures both give this fixed message.
					str = "The server couldn't be reached";
				}
				// The result text is handed to the UI thread, since this runs off it.
				callsActivity.runOnUiThread(new BackgroundTask((Object)callsActivity, (Object)view, str, 2));
				break;

			case 8:
				callsActivity = (CallsActivity)this.target;
				e = (IOException)this.argument;

				int i3 = CallsActivity.DEFAULT_REQUEST;
				Toast.makeText(callsActivity, e.getMessage(), 1).show();
				break;

			case 9:
				IncomingCallActivity incomingCallActivity = (IncomingCallActivity)this.target;
				String str6 = (String)this.argument;
				String str7 = (String)incomingCallActivity.call.id;
				AudioAttributes audioAttributes = PickedCallActivity.CALL_ATTRIBUTES;
				// The incoming screen is replaced by the picked-call screen, passing the call id
				// and the greeting.
				incomingCallActivity.startActivity(new Intent(incomingCallActivity, PickedCallActivity.class).addFlags(268697600).putExtra("id", str7).putExtra("hello", str6));
				incomingCallActivity.finish();
				break;

			case 10: {
				Activity faceActivity = (IncomingCallActivity)this.target;
				CallInfo faceCall = (CallInfo)this.argument;
				WeakReference instanceRef = IncomingCallActivity.activeInstance;
				// The bitmap loads on this thread and is set on the UI thread by case 11. A null
				// face leaves the view unchanged.
				Bitmap face = CallNotifications.loadFaceBitmap(faceActivity, (String)faceCall.face);
				if (face != null) {
					faceActivity.runOnUiThread(new CallbackTask(faceActivity, face, 11));
				}
				break;
			}

			case 11: {
				Activity imageActivity = (IncomingCallActivity)this.target;
				Bitmap faceBitmap = (Bitmap)this.argument;
				WeakReference instanceRef = IncomingCallActivity.activeInstance;
				((ImageView)imageActivity.findViewById(R.id.face)).setImageBitmap(faceBitmap);
				break;
			}

			case 12: {
				androidx.fragment.app.b_2 prompt = (androidx.fragment.app.b_2)this.target;
				CallInfo incomingCall = (CallInfo)this.argument;
				Activity promptActivity = (IncomingCallActivity)prompt.b;
				Boolean ringing = null;
				boolean knownState = true;
				// ringing stays null when the lookup fails, the status is neither 200 nor 404, or
				// there is no call object. A 404 counts as not ringing.
				check: {
					String state;
					try {
						ApiResponse callResponse = ApiClient.request(promptActivity, "GET", "/v1/elias/calls/" + (String)incomingCall.id, null, 5000);
						JSONObject callJson = ((JSONObject)callResponse.body).optJSONObject("call");
						int status = callResponse.status;
						if (status == 404) {
							ringing = Boolean.FALSE;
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
					// knownState turns false only for a state outside these end states. Failed
					// lookups keep it true.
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
				// Only an explicit FALSE counts as ended; null means unknown.
				boolean ended = Boolean.FALSE.equals(ringing);
				promptActivity.runOnUiThread(new IncomingCallRunnable(prompt, ended, incomingCall, knownState));
				break;
			}

			case 13:
				PickedCallActivity pickedCallActivity2 = (PickedCallActivity) this.target;
				File file2 = (File) this.argument;

				// Playback starts only if the caller has not hung up and the screen is not
				// closing. Any setup failure falls back to greet.
				if (!pickedCallActivity2.hungUp) {
					if (!pickedCallActivity2.isFinishing()) {
						try {
							MediaPlayer player = pickedCallActivity2.player = new MediaPlayer();
							player.setAudioAttributes(PickedCallActivity.CALL_ATTRIBUTES);
							pickedCallActivity2.player.setDataSource(file2.getAbsolutePath());
							pickedCallActivity2.player.setOnCompletionListener(new PlaybackDoneListener(pickedCallActivity2));
							pickedCallActivity2.player.prepare();
							pickedCallActivity2.player.start();
						} catch (RuntimeException | IOException exc) {
							pickedCallActivity2.greet();
						}
					}
				}
				break;

			case 14:
				shell = (Shell)this.target;
				ImageView img_view = (ImageView)this.argument;

				shell.contentLayout.removeView(img_view);
				break;

			case 15:
				shell = (Shell)this.target;
				Runnable run = (Runnable)this.argument;
				// The flag is cleared even for a destroyed Shell; only the follow-up is skipped
				// then.
				shell.sessionRefreshing = false;
				if (!shell.isDestroyed())
					run.run();
				break;

			case 16:
				shell = (Shell)this.target;
				e = (IOException)this.argument;
				String link16 = Shell.pendingLink;
				Toast.makeText((Context)shell, e.getMessage(), 1).show();
				break;

			case 17:
				Shell shell2 = (Shell)this.target;
				str = (String)this.argument;
				String link17 = Shell.pendingLink;

				Toast.makeText(shell2, str, 1).show();
				break;

			case 18:
				JsBridge jsBridge = (JsBridge)this.target;
				Context context_2 = (Context)this.argument;
				// Both server calls are best effort. The local session is cleared after both
				// attempts, and Shell is told through its own handler.
				try {
					ApiClient.request(context_2, "DELETE", "/v1/elias/push/fcm", null, 8000);
				} catch (IOException e3) {
					// ignored: the local session is cleared regardless
				}

				try {
					ApiClient.request(context_2, "POST", "/v1/elias/logout", null, 8000);
				} catch (IOException e4) {
					// ignored: the local session is cleared regardless
				}

				ApiClient.clearSession(context_2);
				jsBridge.shell.handler.post(new ShellAction(jsBridge, 0));
				break;

			case 19: {
				UpdateActivity updateActivity = (UpdateActivity)this.target;
				UpdateCheckResult updateResult = (UpdateCheckResult)this.argument;

				int updateFlags = UpdateActivity.DEFAULT_CODE;
				// Nothing is shown once the activity is going away.
				if (!updateActivity.isFinishing() && !updateActivity.isDestroyed()) {
					File apk = (File)updateResult.third;
					String error = (String)updateResult.fourth;
					String version = (String)updateResult.second;
					if (apk != null) {
						Throwable failure;
						try {
							Pattern pattern = UpdateManager.versionPattern;
							Uri forFile = FileProvider.getUriForFile(updateActivity, updateActivity.getString(R.string.providerAuthority), apk);
							// On a successful installer launch the activity finishes and returns,
							// so the failure message is skipped.
							updateActivity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(forFile, "application/vnd.android.package-archive").addFlags(268468225));
							updateActivity.finish();
							return;
						} catch (ActivityNotFoundException notFound) {
							failure = notFound;
						} catch (SecurityException denied) {
							failure = denied;
						}
						updateActivity.dialog.setMessage("Elias " + version + " is out, but this phone can't install it from here: " + failure.getMessage());
					} else {
						// Without an apk, an error wins. Otherwise equal version codes mean this
						// build is current.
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
				JobParameters jobParameters_1 = (JobParameters)this.argument;
				boolean r4 = false;

				int defaultFlags = UpdateJob.DEFAULT_CODE;
				// Job 1003 only installs an apk already downloaded. It asks for a retry only when
				// install fails and the device is not idle enough to install.
				if (jobParameters_1.getJobId() == 1003) {
					UpdateManager.syncUpdateSettings(updateJob);
					long off_time = updateJob.getSharedPreferences("updates", 0).getLong("off", 0);
					// A negative or future "off" time suspends update work.
					if (off_time >= 0) {
						if (off_time <= System.currentTimeMillis()) {
							if (UpdateManager.getReadyApk(updateJob) != null) {
								if (!UpdateManager.installUpdate(updateJob)) {
									if (!UpdateManager.isIdleForInstall(updateJob)) {
										r4 = true;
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
					long off_time = updateJob.getSharedPreferences("updates", 0).getLong("off", 0);
					if (off_time >= 0) {
						if (off_time <= System.currentTimeMillis()) {
							File file3 = (File)UpdateManager.checkForUpdate(updateJob, 600000L).third;
							if (file3 != null) {
								// Below API 31 the user is notified. From 31 on, install is tried
								// directly, and a failure reschedules the job with zero delay.
								if (Build.VERSION.SDK_INT < 31) {
									UpdateManager.notifyUpdateReady(updateJob);
								} else if (!UpdateManager.installUpdate(updateJob)) {
									UpdateManager.scheduleUpdateJob(updateJob, 0L);
								}
							}
						}
					}
				}
				// r4 can only be true from the 1003 branch.
				updateJob.jobFinished(jobParameters_1, r4);
				break;

			case 21:
				Typeface typeface = (Typeface)this.argument;
				ToolbarColorParams f = (ToolbarColorParams)this.target;
				f.onFontLoaded(typeface);
				break;

			case 22:
				Intent intent = (Intent)this.argument;
				IntentHandler intentHandler = (IntentHandler)this.target;
				intentHandler.handle(intent);
				break;

			default:
				// Every other targetType is a ResultSource and DelegationCallback pair. A failing
				// compute goes to the callback's task.
				ResultSource resultSource = (ResultSource)this.target;
				DelegationCallback delegationCallback = (DelegationCallback)this.argument;
				try {
					delegationCallback.deliver(resultSource.compute());
				} catch (Exception e6) {
					delegationCallback.task.setException(e6);
				}
				break;
		}
	}
}
