// Stand-in for the Android browser helper's splash transfer callback, only the members this app calls: once
// the image is shared it goes with the launch, which then runs.
package app.splash;

import android.net.Uri;

import app.browser.TrustedIntentBuilder;
import app.calls.CallInfo;

public class SplashTransferCallback {
    public final ImageSplashStrategy strategy;
    public final TrustedIntentBuilder builder;
    public final Runnable launch;

    public SplashTransferCallback(ImageSplashStrategy strategy, TrustedIntentBuilder builder, Runnable launch, CallInfo session) {
        this.strategy = strategy;
        this.builder = builder;
        this.launch = launch;
    }

    /** The shared image, or null when it could not be written. */
    public void done(Uri image) {
        strategy.transferTask = null;
        builder.splashImage = image;
        launch.run();
    }
}
