package app.call.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// The page's bridge to the shell: anything that touches the screen is posted
// to the main thread.
public final class JsBridge {

  public final Shell shell;
  public JsBridge(Shell shell) { this.shell = shell; }

  // Package archives are kept out of the bridge, by name or by type.
  public static boolean isPackageArchive(String name, String mime) {
    String n = name.toLowerCase(Locale.ROOT);
    return n.endsWith(".apk") || n.endsWith(".apks") || n.endsWith(".xapk")
        || "application/vnd.android.package-archive".equals(mime);
  }

  // Only our own shared files, and on API 29+ the Downloads collection.
  public final boolean isSharedUri(String uri) {
    return uri != null && (uri.startsWith("content://" + shell.getString(R.string.providerAuthority) + "/shared/")
        || Build.VERSION.SDK_INT >= 29
        && uri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/"));
  }

  @JavascriptInterface
  public void inFront(String page) {
    Shell.pageInFront = page == null ? "" : page;
    Shell.logMark("in front: ".concat(Shell.pageInFront));
    shell.handler.post(new ShellAction(this, 1));
  }

  @JavascriptInterface
  public void media(boolean held) {
    shell.handler.post(new MicrophoneHold(this, held));
  }

  @JavascriptInterface
  public void open(String uri, String mime) {
    if (isSharedUri(uri) && !isPackageArchive("", mime)) {
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(Uri.parse(uri), mime == null || mime.isEmpty() ? "*/*" : mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shell.handler.post(new IntentLauncher(this, intent, 1));
    }
  }

  @JavascriptInterface
  public void renew() {
    Shell s = this.shell;
    s.handler.post(new ShellActionTask(s, 10));
  }

  // Writes base64 data under a sanitized name: below API 29 into the cache's
  // shared folder behind the FileProvider, from 29 on into Downloads.
  // Returns the content URI, or "" when nothing was written.
  @JavascriptInterface
  public String save(String name, String mime, String data) {
    if (name != null && data != null && !isPackageArchive(name, mime)) {
      Context context = this.shell;
      if (Build.VERSION.SDK_INT < 29) {
        try {
          File dir = new File(context.getCacheDir(), "shared");
          dir.mkdirs();
          File file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_"));
          try (OutputStream stream = new FileOutputStream(file)) {
            stream.write(Base64.decode(data, Base64.DEFAULT));
          }
          return FileProvider.getUriForFile(context, context.getString(R.string.providerAuthority), file).toString();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
          Log.w("EliasShell", "not kept: " + e);
          return "";
        }
      }
      String type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put("_display_name", name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_"));
      values.put("mime_type", type);
      values.put("is_pending", Integer.valueOf(1));
      Uri uri = null;
      try {
        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return "";
        try (OutputStream stream = resolver.openOutputStream(uri)) {
          if (stream == null) throw new IOException("no stream");
          stream.write(Base64.decode(data, Base64.DEFAULT));
        }
        values.clear();
        values.put("is_pending", Integer.valueOf(0));
        resolver.update(uri, values, null, null);
        return uri.toString();
      } catch (IOException | RuntimeException | OutOfMemoryError e) {
        Log.w("EliasShell", "not saved: " + e);
        // A half-written entry doesn't stay in Downloads.
        if (uri != null) resolver.delete(uri, null, null);
      }
    }
    return "";
  }

  @JavascriptInterface
  public void share(String uri, String mime) {
    if (isSharedUri(uri) && !isPackageArchive("", mime)) {
      Intent intent = new Intent(Intent.ACTION_SEND).setType(mime == null || mime.isEmpty() ? "*/*" : mime)
          .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shell.handler.post(new IntentLauncher(this, intent, 0));
    }
  }

  // The JSON description of a share that came in, or "".
  @JavascriptInterface
  public String shared(String id) {
    File file = ShareUtils.getShareCacheFile(shell, id, "share.json");
    if (file != null && file.isFile()) {
      try (InputStream stream = new FileInputStream(file)) {
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        int offset;
        int read;
        for (offset = 0; offset < length; offset += read) {
          read = stream.read(bytes, offset, length - offset);
          if (read < 0) break;
        }
        return new String(bytes, 0, offset, StandardCharsets.UTF_8);
      } catch (IOException e) {
        return "";
      }
    }
    return "";
  }

  @JavascriptInterface
  public void sharedDone(String id) {
    File file = ShareUtils.getShareCacheFile(shell, id, null);
    if (file != null) {
      ShareUtils.deleteRecursively(file);
    }
  }

  // Up to 1 MiB of a shared part from the given offset, in base64.
  @JavascriptInterface
  public String sharedPart(String id, int part, long offset) {
    File file;
    if (part < 0) {
      file = null;
    } else {
      file = ShareUtils.getShareCacheFile(shell, id, Integer.toString(part));
    }
    if (file != null && file.isFile() && offset >= 0L && offset < file.length()) {
      try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
        byte[] bytes = new byte[(int) Math.min(1048576L, file.length() - offset)];
        input.seek(offset);
        input.readFully(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
      } catch (IOException | OutOfMemoryError e) {
        Log.w("EliasShares", "not read: " + e);
        return "";
      }
    }
    return "";
  }

  @JavascriptInterface
  public void signedOut() {
    shell.handler.post(new ShellAction(this, 3));
  }

  // Takes #RRGGBB only, made fully opaque.
  @JavascriptInterface
  public void statusBar(String color) {
    if (color != null && color.matches("#[0-9a-fA-F]{6}")) {
      int argb = Integer.parseInt(color.substring(1), 16) | 0xff000000;
      shell.handler.post(new StatusBarUpdater(this, argb));
    }
  }

  @JavascriptInterface
  public void update() {
    shell.handler.post(new ShellAction(this, 2));
  }

  @JavascriptInterface
  public void updatesOff(String until) {
    long parsed;
    try {
      parsed = Long.parseLong(until == null ? "0" : until.trim());
    } catch (NumberFormatException e) {
      return;
    }
    shell.handler.post(new TimedAction(this, parsed, 1));
  }
}
