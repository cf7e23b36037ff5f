package app.scheduling;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvovel.elias.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps the page's screenshot for the next start, and the status bar colour it was taken with
 * under the file's name in the "shell" preferences, where Shell.openPage reads it back.
 */
public final class ScreenshotSaver implements Runnable {
	public final Shell shell;
	public final File file;
	public final Bitmap bitmap;
	public final int color;

	public ScreenshotSaver(Shell shell, File file, Bitmap bitmap, int color) {
		this.shell = shell;
		this.file = file;
		this.bitmap = bitmap;
		this.color = color;
	}

	@Override
	public final void run() {
		// Written aside and renamed, so a start never reads a half-written file.
		File part = new File(file.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(part)) {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("not compressed");
		} catch (IOException e) {
			part.delete();
			return;
		}
		if (!part.renameTo(file)) {
			part.delete();
			return;
		}
		shell.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putInt(file.getName(), color).apply();
	}
}
