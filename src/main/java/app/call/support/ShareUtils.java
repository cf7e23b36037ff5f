/*
 * Helpers for receiving files that other apps share. getSharedUris collects content: URIs from a
 * share intent, and getMimeType and queryDisplayName describe each one. getShareCacheFile names a
 * place under the cache's "shares" directory, copyUriToFile fills it, and deleteRecursively
 * removes a share directory. One SecureRandom instance is kept for callers.
 */
package app.call.support;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import chat.elias.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;

public abstract class ShareUtils {
    /** <cache>/shares/&lt;id&gt;/[name]; null for malformed ids (path-traversal guard). */
    public static File getShareCacheFile(Context context, String id, String name) {
        // Only the id is checked; name is joined as given.
        if (id == null || !id.matches("[a-z0-9]{1,40}")) return null;
        File dir = new File(new File(context.getCacheDir(), "shares"), id);
        return name == null ? dir : new File(dir, name);
    }

    /** Copies the content of the URI into the file; returns the bytes copied. */
    public static long copyUriToFile(ContentResolver resolver, Uri uri, File dest) throws IOException {
        // dest is opened before the null check, so it is created or emptied even when the resolver
        // returns no stream.
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IOException("no stream: " + uri);
            long total = 0;
            // Copies in 64 KiB chunks; read returns -1 at the end of the stream, while a read of 0
            // just loops again.
            byte[] chunk = new byte[1 << 16];
            for (int n; (n = in.read(chunk)) >= 0; ) {
                out.write(chunk, 0, n);
                total += n;
            }
            return total;
        }
    }

    /** Deletes the file, or the directory with everything in it. */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because a directory that isn't empty won't delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** The URIs of the incoming intent (single and multiple); content: URIs of other apps only. */
    public static ArrayList<Uri> getSharedUris(Context context, Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Parcelable p : list) if (p instanceof Uri) uris.add((Uri) p);
        } else {
            Parcelable single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (single instanceof Uri) uris.add((Uri) single);
        }
        // Some senders attach the files only as ClipData, not as EXTRA_STREAM.
        ClipData clip = intent.getClipData();
        // ClipData is read only when the extras gave nothing, so a URI present in both isn't
        // listed twice.
        if (uris.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        }
        String ours = context.getString(R.string.providerAuthority);
        ArrayList<Uri> outside = new ArrayList<>();
        for (Uri u : uris) {
            // Drops file: URIs and other URIs that aren't content:, and also URIs of this app's
            // own provider.
            if (!"content".equals(u.getScheme()) || ours.equals(u.getAuthority())) continue;
            outside.add(u);
        }
        return outside;
    }

    /** MIME type of the URI, else of the intent; "" when unknown or a wildcard. */
    public static String getMimeType(ContentResolver resolver, Uri uri, Intent intent) {
        String mime = null;
        try {
            // A resolver error is ignored and the intent's type is tried instead.
            mime = resolver.getType(uri);
        } catch (RuntimeException ignored) {
        }
        if (mime == null) mime = intent.getType();
        return mime == null || mime.endsWith("/*") ? "" : mime;
    }

    /** The source's display name; from the path when the column is missing. */
    public static String queryDisplayName(ContentResolver resolver, Uri uri) {
        final Cursor cursor;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        } catch (RuntimeException e) {
            String fallback = uri.getLastPathSegment();
            return fallback == null ? "" : fallback;
        }
        // try-with-resources skips a null cursor and closes a real one on every path.
        try (cursor) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                // A blank name falls back to the last path segment.
                if (name != null && !name.trim().isEmpty()) return name;
            }
        } catch (RuntimeException ignored) {
        }
        String fallback = uri.getLastPathSegment();
        return fallback == null ? "" : fallback;
    }

    public static final SecureRandom RANDOM = new SecureRandom();
}
