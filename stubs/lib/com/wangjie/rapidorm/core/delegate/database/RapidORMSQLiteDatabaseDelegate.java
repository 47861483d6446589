// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.delegate.database;

import android.database.Cursor;

import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMSQLiteStatementDelegate;

/**
 * The database as the ORM uses it.
 */
public abstract class RapidORMSQLiteDatabaseDelegate {

    public abstract void execSQL(String sql) throws Exception;

    public abstract Cursor rawQuery(String sql, String[] selectionArgs);

    public abstract RapidORMSQLiteStatementDelegate compileStatement(String sql);

    public abstract void close();
}
