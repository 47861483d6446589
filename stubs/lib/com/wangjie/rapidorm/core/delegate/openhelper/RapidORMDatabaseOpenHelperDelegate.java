// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.delegate.openhelper;

import com.wangjie.rapidorm.core.delegate.database.RapidORMSQLiteDatabaseDelegate;

/**
 * Opens the database of one file.
 */
public abstract class RapidORMDatabaseOpenHelperDelegate {
    public abstract RapidORMSQLiteDatabaseDelegate getWritableDatabase();
}
