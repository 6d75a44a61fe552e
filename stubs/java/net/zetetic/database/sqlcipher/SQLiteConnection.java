/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): a database connection as handed
 * to SQLiteDatabaseHook. The app calls no member of it, so the stand-in has none.
 */
package net.zetetic.database.sqlcipher;

public final class SQLiteConnection {
    SQLiteConnection() {
    }
}
