// Stand-in for SQLCipher (net.sqlcipher.database.SQLiteDatabaseHook): called around keying, which the plain-SQLite stand-in skips.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
