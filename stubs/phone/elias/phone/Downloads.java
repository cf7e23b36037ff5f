// The phone's media provider, its Downloads collection only (content://media/external/downloads): what an app inserts
// is a row and a file in the phone's Download folder, written through the row's URI, updated and deleted as on a phone.
package elias.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.*;

/**
 * Rows live only in memory and disappear with this provider, while MediaStore keeps them in its
 * database. Each insert, update and delete is also added to log, which MediaStore does not do.
 * insert ignores the URI it is given and always adds to Downloads. update, delete and query ignore
 * the selection, its arguments and sortOrder, while MediaStore filters and sorts by them.
 */
public class Downloads extends ContentProvider {

    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    final List<String> log = Collections.synchronizedList(new ArrayList<>()); // what apps did, for the phone's report
    long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A new row, with an empty file under the given name (" (1)", " (2)"… added when the name is taken). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, ++lastId);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
        rows.put(lastId, row);
        log.add("media store: Downloads " + lastId + " inserted " + values);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, lastId);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        log.add("media store: Downloads " + ContentUris.parseId(uri) + " updated " + values + ": " + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ", " + new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() + " bytes");
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        log.add("media store: Downloads " + ContentUris.parseId(uri) + " deleted");
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The collection's rows, or the one row the URI names; each with its file's size. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.IS_PENDING};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows.values()) {
            if (!uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI) && ContentUris.parseId(uri) != row.getAsLong(MediaStore.MediaColumns._ID)) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = columns[i].equals(MediaStore.MediaColumns.SIZE) ? new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() : row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
