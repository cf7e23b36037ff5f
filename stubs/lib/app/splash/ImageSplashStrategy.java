// Stand-in for the Android browser helper's image splash strategy (PwaWrapperSplashScreenStrategy), only the
// members this app reads and sets.
package app.splash;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageSplashStrategy extends SplashStrategy {
    public boolean ready;
    public Bitmap splashImage;
    public String fileProviderAuthority;
    public Context context;
    public String providerPackage;
    /** The transfer under way, or null. */
    public Object transferTask;
}
