// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.delegate.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMDefaultSQLiteStatementDelegate;
import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMSQLiteStatementDelegate;

/**
 * The ORM's database over android.database.sqlite.SQLiteDatabase.
 */
public class RapidORMDefaultSQLiteDatabaseDelegate extends RapidORMSQLiteDatabaseDelegate {
    private final SQLiteDatabase db;

    public RapidORMDefaultSQLiteDatabaseDelegate(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public RapidORMSQLiteStatementDelegate compileStatement(String sql) {
        return new RapidORMDefaultSQLiteStatementDelegate(db.compileStatement(sql));
    }

    @Override
    public void close() {
        db.close();
    }
}
