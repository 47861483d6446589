// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.connection;

import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.delegate.openhelper.RapidORMDatabaseOpenHelperDelegate;

import java.util.HashMap;

/**
 * The app's connection: registers its table configs on construction and opens a database by name.
 */
public abstract class RapidORMConnection<T extends RapidORMDatabaseOpenHelperDelegate> {

    public RapidORMConnection() {
        HashMap<Class, TableConfig> mapper = new HashMap<>();
        registerTableConfigMapper(mapper);
        DatabaseProcessor.getInstance().initializeConnection(this, mapper);
    }

    protected abstract void registerTableConfigMapper(HashMap<Class, TableConfig> tableConfigMapper);

    /** Opens the database of this name; true when it was (re)opened. */
    public abstract boolean resetDatabase(String databaseName);

    /** Called when a database is needed but none was opened. */
    public abstract boolean resetDatabaseIfCrash();

    protected abstract T getRapidORMDatabaseOpenHelper(String databaseName);
}
