package pe.brimelix.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    /**
     * Reported by getType and also set as the data type of the install intent in UpdatePanel.
     */
    static final String MIME = "application/vnd.android.package-archive";

    /**
     * Only the file name goes into the URI, so apk() resolves it back inside the cache directory;
     * a file kept anywhere else maps to a different path.
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = apk(uri);
        // Any mode other than exactly "r" (for example "w" or "rw") is rejected, as are names
        // refused by apk() and files that do not exist.
        if (!"r".equals(mode) || file == null || !file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = apk(uri);
        if (file == null || !file.isFile()) return null;
        // A null projection falls back to the two OpenableColumns that installers usually ask for.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The display name is fixed whatever the real file name is; unknown columns stay null,
            // so projection {SIZE, "x"} yields {length, null}.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = "Argos.apk";
            if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Only the name is checked here, not whether the file exists.
     */
    @Override public String getType(Uri uri) { return apk(uri) == null ? null : MIME; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private File apk(Uri uri) {
        Context context = getContext();
        // There is no context before the provider is attached, and a path such as /a/b.apk has two
        // segments, so both cases resolve to no file.
        if (context == null || uri.getPathSegments().size() != 1) return null;
        String name = uri.getLastPathSegment();
        return name == null || !AppUpdate.isApkName(name) ? null : new File(AppUpdate.cache(getContext()), name);
    }
}
