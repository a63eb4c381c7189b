// Stand-in for androidx.core's FileProvider (members as ActivityTask calls them): serves the update APK folder read-only.
package androidx.core.content;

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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class FileProvider extends ContentProvider {

    /** The path strategy: authority (a) and named roots (b), as androidx.core's SimplePathStrategy. */
    public static final class PathStrategy {
        public final String a;
        public final HashMap<String, File> b = new HashMap<>();

        PathStrategy(String authority) {
            this.a = authority;
        }

        File getFileForUri(Uri uri) throws FileNotFoundException {
            List<String> segments = uri.getPathSegments();
            if (segments.size() < 2) throw new FileNotFoundException("No root in " + uri);
            File root = b.get(segments.get(0));
            if (root == null) throw new FileNotFoundException("Unknown root in " + uri);
            String path = uri.getEncodedPath().substring(uri.getEncodedPath().indexOf('/', 1) + 1);
            File file = new File(root, Uri.decode(path));
            try {
                file = file.getCanonicalFile();
                String rootPath = a(root.getCanonicalPath());
                if (!file.getPath().startsWith(rootPath + "/")) throw new FileNotFoundException("Outside root: " + uri);
            } catch (IOException e) {
                throw new FileNotFoundException("Failed to resolve " + uri);
            }
            return file;
        }
    }

    /** The strategy for authority: the update APK folder under the root "updates". */
    public static PathStrategy c(Context context, String authority) {
        PathStrategy strategy = new PathStrategy(authority);
        File root = new File(context.getFilesDir(), "updates");
        try {
            // Canonical, as the paths compared with it are.
            root = root.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
        }
        strategy.b.put("updates", root);
        return strategy;
    }

    /** Drops one trailing "/". */
    public static String a(String path) {
        return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private PathStrategy strategy(Uri uri) {
        return c(getContext(), uri.getAuthority());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only "r" opens here; androidx.core's FileProvider also allows write modes.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only: " + uri);
        return ParcelFileDescriptor.open(strategy(uri).getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = strategy(uri).getFileForUri(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // androidx.core derives the type from the extension via MimeTypeMap, so a .png gives
        // image/png there but application/octet-stream here.
        return uri.getPath() != null && uri.getPath().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while androidx.core's delete removes the file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
