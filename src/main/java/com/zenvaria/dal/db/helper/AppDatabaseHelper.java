/*
 * Connects RapidORM to an SQLite database chosen by name at run time and registers the User table
 * mapping. resetDatabase switches only when the name differs from the current one, installing a
 * fresh open helper built on AppSqliteOpenHelper. resetDatabaseIfCrash forgets the current name,
 * which forces that same database to be reopened.
 */
package com.zenvaria.dal.db.helper;

import app.AppHolder;

import android.support.annotation.NonNull;

import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.connection.DatabaseProcessor;
import com.wangjie.rapidorm.core.connection.RapidORMConnection;
import com.wangjie.rapidorm.core.delegate.openhelper.RapidORMDefaultSQLiteOpenHelperDelegate;

import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.dal.db.pojo.UserTableConfig;

import java.util.HashMap;

public class AppDatabaseHelper extends RapidORMConnection<RapidORMDefaultSQLiteOpenHelperDelegate> {

  private String databaseName;

  @Override protected void registerTableConfigMapper(HashMap<Class, TableConfig> mapConfig) {
    mapConfig.put(User.class, new UserTableConfig());
  }

  @Override public boolean resetDatabase(@NonNull String databaseName) {
    if (databaseName.equals(this.databaseName)) { // db not changed.
      return false;
    }

    this.databaseName = databaseName;
    DatabaseProcessor.getInstance().resetRapidORMDatabaseOpenHelper(getRapidORMDatabaseOpenHelper(databaseName));
    // Called only for its effect on the newly installed helper; the returned database is unused.
    DatabaseProcessor.getInstance().getDb();

    return true;
  }

  @Override public boolean resetDatabaseIfCrash() {
    // Forgets the current name so that resetDatabase reopens it; false when none was opened yet.
    String databaseName = this.databaseName;
    this.databaseName = null;
    // With a.db open, resetDatabase(a.db) alone returns false, but after the name is nulled here
    // the same call reopens it and returns true.
    return databaseName != null && resetDatabase(databaseName);
  }

  @Override protected RapidORMDefaultSQLiteOpenHelperDelegate getRapidORMDatabaseOpenHelper(@NonNull String databaseName) {
    return new RapidORMDefaultSQLiteOpenHelperDelegate(
        new AppSqliteOpenHelper(AppHolder.getInstance().getContext(), databaseName));
  }

}
