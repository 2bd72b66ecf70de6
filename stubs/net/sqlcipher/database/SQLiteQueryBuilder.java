// Stand-in for SQLCipher (net.sqlcipher.database.SQLiteQueryBuilder): hands on to android.database.sqlite.SQLiteQueryBuilder.
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    public void appendWhere(CharSequence where) {
        builder.appendWhere(where);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        // Unlike SQLCipher, which queries through its own native library, this runs the query on
        // the wrapped platform database.
        return builder.query(db.db, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
