/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): the hook run before and after
 * a connection is keyed. See SQLiteDatabase for what this stand-in does (no encryption).
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
