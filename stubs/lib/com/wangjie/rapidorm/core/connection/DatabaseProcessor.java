// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.connection;

import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.delegate.database.RapidORMSQLiteDatabaseDelegate;
import com.wangjie.rapidorm.core.delegate.openhelper.RapidORMDatabaseOpenHelperDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the table configs, the current open helper and its open database.
 */
public class DatabaseProcessor {

    private static final DatabaseProcessor INSTANCE = new DatabaseProcessor();

    private Map<Class, TableConfig> tableConfigMapper = new HashMap<>();
    private RapidORMConnection connection;
    private RapidORMDatabaseOpenHelperDelegate openHelper;
    private RapidORMSQLiteDatabaseDelegate db;

    private DatabaseProcessor() {
    }

    public static DatabaseProcessor getInstance() {
        return INSTANCE;
    }

    public synchronized void initializeConnection(RapidORMConnection connection, Map<Class, TableConfig> tableConfigMapper) {
        this.connection = connection;
        this.tableConfigMapper = tableConfigMapper;
    }

    /** Switches to another database: the open one is closed and the next getDb opens the new one. */
    public synchronized void resetRapidORMDatabaseOpenHelper(RapidORMDatabaseOpenHelperDelegate openHelper) {
        this.openHelper = openHelper;
        if (db != null) {
            db.close();
        }
        db = null;
    }

    public synchronized void initializeDatabase(RapidORMSQLiteDatabaseDelegate db) {
        this.db = db;
    }

    /** Runs every registered table's CREATE statement; a failing one is logged and skipped. */
    public void createAllTable(RapidORMSQLiteDatabaseDelegate db, boolean ifNotExists) {
        for (TableConfig config : tableConfigMapper.values()) {
            try {
                config.createTable(db, ifNotExists);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized RapidORMSQLiteDatabaseDelegate getDb() {
        if (db == null) {
            if (openHelper == null && connection != null) {
                connection.resetDatabaseIfCrash();
            }
            if (openHelper == null) {
                throw new IllegalStateException("no database opened");
            }
            db = openHelper.getWritableDatabase();
        }
        return db;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> TableConfig<T> getTableConfig(Class<T> clazz) {
        return tableConfigMapper.get(clazz);
    }
}
