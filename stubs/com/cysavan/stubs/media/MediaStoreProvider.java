/* Stand-in for the Android media store (the MediaStore content provider, authority "media"), which
   Robolectric does not have: not the real provider. The start command and tests register it. */
package com.cysavan.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * The media store's files table in SQLite, filled at creation with the image files under the folder
 * named by the system property {@code gpulumera.photos} (folders are rows too, the parents of their
 * files). content://media/external/images/media is the images, .../video/media the videos,
 * .../file every row; an id at the end of a Uri picks one row. A selection is put in parentheses
 * after the Uri's own condition, as the platform's provider does, so a selection may close them
 * early to add a GROUP BY.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, bucket_display_name TEXT,"
                + " parent INTEGER, media_type INTEGER, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
        String folder = System.getProperty("gpulumera.photos");
        if (folder != null) {
            index(new File(folder), -1);
        }
        return true;
    }

    private void index(File dir, long parent) {
        ContentValues row = new ContentValues();
        row.put("_data", dir.getAbsolutePath());
        row.put("title", dir.getName());
        row.put("parent", parent);
        row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        long id = db.insert("files", null, row);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (file.isDirectory()) {
                index(file, id);
            } else if (type != null && type.startsWith("image/")) {
                row.clear();
                row.put("_data", file.getAbsolutePath());
                row.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                row.put("bucket_display_name", dir.getName());
                row.put("parent", id);
                row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                row.put("mime_type", type);
                row.put("_size", file.length());
                row.put("date_added", file.lastModified() / 1000);
                row.put("date_modified", file.lastModified() / 1000);
                row.put("datetaken", file.lastModified());
                db.insert("files", null, row);
            }
        }
    }

    /** The rows of the Uri's table, and its one row when the Uri ends with an id. */
    private static SQLiteQueryBuilder rows(Uri uri) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        List<String> path = uri.getPathSegments();
        builder.appendWhere(path.contains("images") ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : path.contains("video") ? "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : "1");
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            builder.appendWhere(" AND _id = ?");
        }
        return builder;
    }

    /** The id of a one-row Uri goes first: its placeholder comes before the selection's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            return selectionArgs;
        }
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return rows(uri).query(db, projection, selection, args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return rows(uri).update(db, values, selection, args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows(uri).delete(db, selection, args(uri, selectionArgs));
    }
}
