/*
 * Runnable for deferred work, chosen by kind. Kind 0 launches an intent once a session exists,
 * transferring a splash image first when possible. Kind 1 hands the launch to a fallback strategy.
 * Any other kind records a saved share on Shell and delivers it. Fields are untyped and cast per
 * branch; BackgroundTask kind 4 creates the share instances, and BackgroundTask kind 0 is the
 * launch step of kind 0.
 */
package app.trusted;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.browser.TrustedIntentBuilder;
import app.call.support.ShareUtils;
import app.loader.SplashImageLoader;
import app.calls.CallInfo;
import app.splash.ImageSplashStrategy;
import app.splash.SplashImageTask;
import app.splash.SplashStrategy;
import app.splash.SplashTransferCallback;

import com.renvovel.elias.Shell;

import java.io.File;

public final class DeferredAction implements Runnable {
    public final Object callback;
    public final Object first;
    public final int kind;
    public final Object second;
    public final Object third;

    /**
     * Kind 1 constructor, taking its arguments in field order.
     */
    public DeferredAction(TrustedActivityBase trustedActivityBase, FallbackStrategy fallbackStrategy, TrustedIntentBuilder intentBuilder, Runnable runnable) {
        this.kind = 1;
        this.first = trustedActivityBase;
        this.second = fallbackStrategy;
        this.third = intentBuilder;
        this.callback = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                TrustedActivityBase trustedActivityBase = (TrustedActivityBase) this.first;
                TrustedIntentBuilder intentBuilder = (TrustedIntentBuilder) this.third;
                SplashStrategy splashStrategy = (SplashStrategy) this.second;
                Runnable runnable = (Runnable) this.callback;
                // A null session breaks the precondition and throws IllegalStateException. A null
                // splash strategy launches directly.
                CallInfo session = trustedActivityBase.session;
                if (session != null) {
                    if (splashStrategy != null) {
                        // launchTask wraps launchIntent so that every splash path, including the
                        // transfer callback, launches the same way.
                        BackgroundTask launchTask = new BackgroundTask(trustedActivityBase, intentBuilder, runnable, 0);
                        // The strategy is cast to ImageSplashStrategy, so a non-null strategy here
                        // must be of that type.
                        ImageSplashStrategy imageStrategy = (ImageSplashStrategy) splashStrategy;
                        // With no ready image or no FileProvider authority there is nothing to
                        // transfer, so the launch runs at once on this thread.
                        if (!imageStrategy.ready || imageStrategy.splashImage == null) {
                            launchTask.run();
                            return;
                        }
                        if (TextUtils.isEmpty(imageStrategy.fileProviderAuthority)) {
                            Log.w("SplashScreenStrategy", "FileProvider authority not specified, can't transfer splash image.");
                            launchTask.run();
                            return;
                        }
                        // Hands the splash image over before launching.
                        Context context = imageStrategy.context;
                        Bitmap bitmap = imageStrategy.splashImage;
                        String authority = imageStrategy.fileProviderAuthority;
                        String providerPackage = imageStrategy.providerPackage;
                        SplashImageLoader loader = new SplashImageLoader();
                        loader.task = new SplashImageTask(loader);
                        loader.context = context.getApplicationContext();
                        loader.bitmap = bitmap;
                        loader.authority = authority;
                        loader.session = session;
                        loader.providerPackage = providerPackage;
                        imageStrategy.transferTask = loader;
                        // The launch task goes to SplashTransferCallback rather than running here,
                        // so on this path launching happens only through that callback. The loader
                        // is also kept as the strategy's transferTask.
                        loader.callback = new SplashTransferCallback(imageStrategy, intentBuilder, launchTask, session);
                        ((SplashImageTask) loader.task).execute(new Void[0]);
                        return;
                    }
                    trustedActivityBase.launchIntent(intentBuilder, runnable);
                    return;
                }
                throw new IllegalStateException("mSession is null in launchWhenSessionEstablished");
            case 1:
                TrustedActivityBase launcher = (TrustedActivityBase) this.first;
                FallbackStrategy fallbackStrategy = (FallbackStrategy) this.second;
                TrustedIntentBuilder builder = (TrustedIntentBuilder) this.third;
                Runnable completionCallback = (Runnable) this.callback;
                // Delegates to the fallback strategy with the launcher's context and package name.
                fallbackStrategy.launch(launcher.context, builder, launcher.packageName, completionCallback);
                return;
            default:
                Shell shell = (Shell) this.first;
                String shareId = (String) this.third;
                Context context = (Context) this.second;
                Intent intent = (Intent) this.callback;
                // A null shareId means BackgroundTask kind 4 could not save the share, so the user
                // is asked to share again.
                if (shareId == null) {
                    Toast.makeText(context, "What was shared didn't come through: share it again", Toast.LENGTH_LONG).show();
                    return;
                }
                // Drops the files of the share that was still waiting, then keeps this one.
                String previousShare = Shell.pendingShareId;
                if (previousShare != null) {
                    File shareCacheFile = ShareUtils.getShareCacheFile(context, previousShare, null);
                    if (shareCacheFile != null) {
                        ShareUtils.deleteRecursively(shareCacheFile);
                    }
                }
                // pendingShareId and pendingShareIntent are static, so only one share waits at a
                // time across all Shell instances. deliverPendingShare is then called on this
                // instance.
                Shell.pendingShareId = shareId;
                Shell.pendingShareIntent = intent;
                shell.deliverPendingShare();
                return;
        }
    }

    /**
     * General constructor. Its parameter order is first, third, second, callback, and callers must
     * follow it.
     */
    public DeferredAction(Object first, Object third, Object second, Object callback, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
        this.callback = callback;
    }
}
