// Host's side (what a device provides) for tests and the start: the OS's media store (authority "media").
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * One in-memory table of files serves content://media/VOLUME/audio/media[/#] and
 * content://media/VOLUME/file[/#] (VOLUME: external, internal, ...). Like the real provider an insert
 * stamps date_added with the current time in seconds and date_modified from the file, and fills
 * _display_name, title and mime_type from _data when the client gives none.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String TABLE = "files";
    private static final int ALL = 1;
    private static final int ONE = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", ALL);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", ONE);
        MATCHER.addURI(AUTHORITY, "*/file", ALL);
        MATCHER.addURI(AUTHORITY, "*/file/#", ONE);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " artist TEXT, album TEXT, format INTEGER DEFAULT 0, media_type INTEGER DEFAULT 2,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0,"
                + " relative_path TEXT, volume_name TEXT DEFAULT 'external_primary')");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /**
     * Adds an existing audio file as the OS's media scanner would: title = file name without extension,
     * _data = absolute path, mime_type from the extension, size, duration read from the file (0 when
     * unreadable), date_added in seconds as given. The provider must be installed (Host.install).
     */
    public static Uri addScannedFile(File file, long dateAddedSeconds) {
        MediaStoreProvider provider = (MediaStoreProvider) ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY));
        if (provider == null) throw new IllegalStateException("Host.install was not called: no media store");
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", RealAudio.mimeTypeOf(name));
        v.put("_size", file.length());
        v.put("duration", Math.max(0, RealAudio.durationMillis(file)));
        v.put("date_added", dateAddedSeconds);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("is_music", 1);
        long id = provider.db.insertOrThrow(TABLE, null, v);
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), id);
        provider.getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALL) throw new IllegalArgumentException("Unsupported media URI for insert: " + uri);
        ContentValues v = new ContentValues(values);
        String data = v.getAsString("_data");
        File file = data == null ? null : new File(data);
        long nowSeconds = System.currentTimeMillis() / 1000;
        v.put("date_added", nowSeconds); // the provider's own stamp; the client's value is ignored
        v.put("date_modified", file != null && file.exists() ? file.lastModified() / 1000 : nowSeconds);
        if (file != null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (!v.containsKey("_display_name")) v.put("_display_name", name);
            if (!v.containsKey("title")) v.put("title", dot > 0 ? name.substring(0, dot) : name);
            if (!v.containsKey("mime_type")) v.put("mime_type", RealAudio.mimeTypeOf(name));
            if (!v.containsKey("_size") && file.exists()) v.put("_size", file.length());
        }
        long id = db.insertOrThrow(TABLE, null, v);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db.update(TABLE, values, where(uri, selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == ONE ? "vnd.android.cursor.item/audio" : "vnd.android.cursor.dir/audio";
    }

    /** The row condition of the URI (its id, if any) and'ed with the caller's selection. */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case ALL:
                return selection;
            case ONE:
                String id = "_id=" + ContentUris.parseId(uri);
                return selection == null || selection.isEmpty() ? id : id + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown media URI: " + uri);
        }
    }
}
