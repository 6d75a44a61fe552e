/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): the open helper, with only the
 * members the app calls. The app's subclass opens its database itself through
 * SQLiteDatabase.openOrCreateDatabase and calls onCreate on it; this helper never opens a database
 * of its own. The write-ahead-logging setting and close() apply only to the helper's own database,
 * so here they have nothing to act on. See SQLiteDatabase (no encryption).
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void setWriteAheadLoggingEnabled(boolean enabled) {
    }

    public void close() {
    }
}
