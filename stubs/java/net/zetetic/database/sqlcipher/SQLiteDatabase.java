/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android, package
 * net.zetetic.database.sqlcipher). The real library is on Maven Central, but every call goes to its
 * native library, which cannot load on a desktop JVM. This stand-in hands each call on to the
 * platform's android.database.sqlite.SQLiteDatabase (which Robolectric runs). The passphrase is
 * accepted and NOT used: the file is a plain, unencrypted SQLite database. The schema and SQL are
 * the app's own. Only the members the app calls.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

import java.io.File;

public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens (creating if needed) the database file. The hook's preKey and postKey run around the
     * point where SQLCipher would key the connection; password itself is not used (see the top).
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler,
            SQLiteDatabaseHook databaseHook) {
        SQLiteConnection connection = new SQLiteConnection();
        if (databaseHook != null) {
            databaseHook.preKey(connection);
        }
        SQLiteDatabase opened = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file.getPath(), factory, errorHandler));
        if (databaseHook != null) {
            databaseHook.postKey(connection);
        }
        return opened;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }
}
