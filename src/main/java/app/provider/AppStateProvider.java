/*
 * Uses a ContentProvider's early creation as a startup signal. The system calls onCreate when the
 * app process starts, before Application.onCreate, and that sets a static flag that isInitialized
 * reports. The class also holds a static PlayIntegrityApi obtained during class initialization and
 * returns it from getInstance. The query, getType and insert methods return null and delete and
 * update return 0, so resolver calls against this provider get no data.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.account.PlayIntegrityApi;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppStateProvider extends ContentProvider {

    /**
     * Assigned during class initialization, which happens on first use of the class, such as when
     * the system instantiates this provider.
     */
    private static PlayIntegrityApi instance = PlayIntegrityApi.getInstance();
    /**
     * AtomicBoolean makes the write in onCreate visible to isInitialized callers on any thread; it
     * reads false until onCreate has run.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    public static PlayIntegrityApi getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    @Override
    public boolean onCreate() {
        initialized.set(true);
        // Returning true tells the system the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
