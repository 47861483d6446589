package com.zenvaria.dal.db.helper;

import app.AppHolder;

import app.annotation.f0_2;

import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.dal.db.pojo.UserTableConfig;

import java.util.HashMap;

public class AppDatabaseHelper extends com.wangjie.rapidorm.core.connection.b_2<com.wangjie.rapidorm.core.delegate.openhelper.b_2> {

  private String databaseName;

  /**
   * Only User is registered with a table config here.
   */
  @Override protected void c(HashMap<Class, com.wangjie.rapidorm.core.config.b_2> mapConfig) {
    mapConfig.put(User.class, new UserTableConfig());
  }

  @Override public boolean d(@f0_2 String databaseName) {
    // The field starts null, so the first call always opens a database. Repeating the current name
    // returns false and keeps the connection.
    if (databaseName.equals(this.databaseName)) { // db not changed.
      return false;
    }

    this.databaseName = databaseName;
    com.wangjie.rapidorm.core.connection.a_2.g().k(a(databaseName));
    com.wangjie.rapidorm.core.connection.a_2.g().f();

    return true;
  }

  @Override public boolean e() {
    // Passes the current name, so d returns early without reopening, yet e() still reports true.
    d(this.databaseName);
    return true;
  }

  @Override protected com.wangjie.rapidorm.core.delegate.openhelper.b_2 a(@f0_2 String databaseName) {
    return new com.wangjie.rapidorm.core.delegate.openhelper.b_2(
        new AppSqliteOpenHelper(AppHolder.getInstance().getContext(), databaseName));
  }

}
