package app.call.support;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.renvovel.elias.Shell;

import app.scheduling.ScreenshotSaver;

import java.io.File;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Shell shell;
    public final File file;
    public final Bitmap bitmap;
    public final int barColor;

    public ScreenshotCopyListener(Shell shell, File file, Bitmap bitmap, int barColor) {
        this.shell = shell;
        this.file = file;
        this.bitmap = bitmap;
        this.barColor = barColor;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        Shell shell = this.shell;
        File file = this.file;
        Bitmap bitmap = this.bitmap;
        int barColor = this.barColor;
        // Only a successful copy is saved; on any failure nothing is written. The save
        // runs on its own named thread, so file I/O stays off the thread that delivers this
        // callback.
        if (result != PixelCopy.SUCCESS) {
            return;
        }
        (new Thread(new ScreenshotSaver(shell, file, bitmap, barColor), "elias-last-screen")).start();
    }
}
