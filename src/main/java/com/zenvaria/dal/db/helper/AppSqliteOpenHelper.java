/*
 * SQLiteOpenHelper that hands each database it opens to RapidORM and builds the registered tables
 * in it. Android calls onCreate for a new file and onUpgrade when the stored version is below the
 * one given here. Both wrap the database in a fresh delegate and initialize the processor with it
 * before tables are created. The two-argument constructor uses DATABASE_VERSION, and both shorter
 * constructors pass a null cursor factory.
 */
package com.zenvaria.dal.db.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.wangjie.rapidorm.core.connection.DatabaseProcessor;
import com.wangjie.rapidorm.core.delegate.database.RapidORMDefaultSQLiteDatabaseDelegate;
import com.wangjie.rapidorm.core.delegate.database.RapidORMSQLiteDatabaseDelegate;

public class AppSqliteOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes Android run onUpgrade on existing databases opened through the
     * two-argument constructor.
     */
    private static final int DATABASE_VERSION = 1;

    private RapidORMSQLiteDatabaseDelegate delegate;

    public AppSqliteOpenHelper(Context context, String name) {
        this(context, name, DATABASE_VERSION);
    }

    public AppSqliteOpenHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public AppSqliteOpenHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AppSqliteOpenHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version,
                               DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        delegate = new RapidORMDefaultSQLiteDatabaseDelegate(db);
        DatabaseProcessor.getInstance().initializeDatabase(delegate);
        DatabaseProcessor.getInstance().createAllTable(delegate, true);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        delegate = new RapidORMDefaultSQLiteDatabaseDelegate(db);
        DatabaseProcessor.getInstance().initializeDatabase(delegate);
        // onCreate repeats the delegate and initialization steps on the same db, then creates all
        // tables.
        onCreate(db);
    }

}
