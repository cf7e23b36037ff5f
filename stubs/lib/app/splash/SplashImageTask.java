// Stand-in for the Android browser helper's splash image saving task, only the members this app calls: it
// writes the splash image to the cache, shares it through the FileProvider and reports the link (null on
// failure) to the loader's callback.
package app.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import app.loader.SplashImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplashImageTask extends AsyncTask<Void, Void, Uri> {
    public final SplashImageLoader loader;

    public SplashImageTask(SplashImageLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Uri doInBackground(Void... none) {
        Context context = (Context) loader.context;
        File file = new File(new File(context.getCacheDir(), "splash"), "splash.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) loader.bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(context, (String) loader.authority, file);
    }

    @Override
    protected void onPostExecute(Uri image) {
        ((SplashTransferCallback) loader.callback).done(image);
    }
}
