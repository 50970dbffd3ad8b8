/*
 * Serves MediaStore URIs for tests from one in-memory SQLite table. insert derives media_type from
 * the MIME type and, when no _data path is given, builds one under public external storage from
 * relative_path and display name. query, update and delete pass the caller's selection through,
 * narrowed to a single row when the URI ends in a numeric id. getType and openFile read the row's
 * MIME type or file path through query.
 */
package com.talvonia.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store for runs under Robolectric, which has none: one table of files with
 * the MediaStore columns the plug-in reads and writes, each row backed by a real file.
 * Register it with Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that is gone with the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, relative_path TEXT,"
                + " date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a file that is already on the device, as the media scanner would. */
    public static Uri add(android.content.ContentResolver resolver, File file, String mime, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        return resolver.insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so the caller's values are left as they were.
        ContentValues row = new ContentValues(values);
        String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // For example "image/png" gives the image type, "video/mp4" the video type, and
        // "audio/aac" or a null MIME type gives 0.
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime == null ? 0 : mime.startsWith("image/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : mime.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0);
        // With relative_path "Pictures/Game" and display name "a.png", _data becomes the absolute
        // path of Pictures/Game/a.png under public storage; only the folder is created.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            File folder = Environment.getExternalStoragePublicDirectory(
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            folder.mkdirs();
            row.put(MediaStore.MediaColumns.DATA,
                    new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
        }
        // The new row id is appended to the URI, e.g. .../files becomes .../files/7; a failed
        // insert returns -1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            // null when the URI matches no row.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        // For .../7 with selection "mime_type=?", the clause becomes "(mime_type=?) AND _id=?";
        // the parentheses keep an OR in the selection from escaping the id check.
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) return selectionArgs;
        // The id goes last so it lines up with the _id placeholder that where appends at the end.
        String[] args = selectionArgs == null ? new String[1] : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }
}
