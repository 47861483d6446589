// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.config;

import android.database.Cursor;

import com.wangjie.rapidorm.core.delegate.database.RapidORMSQLiteDatabaseDelegate;
import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMSQLiteStatementDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How one class maps to a table. A generated subclass fills the column lists in parseAllConfigs and
 * creates the table, reads a row and binds statement arguments without reflection.
 */
public abstract class TableConfig<T> {
    protected String tableName;
    protected final Class<T> tableClazz;
    protected List<ColumnConfig> allColumnConfigs = new ArrayList<>();
    /** Keyed by the Java field name. */
    protected Map<String, ColumnConfig> allFieldColumnConfigMapper = new HashMap<>();
    protected List<ColumnConfig> pkColumnConfigs = new ArrayList<>();
    protected List<ColumnConfig> noPkColumnConfigs = new ArrayList<>();

    public TableConfig(Class<T> tableClazz) {
        this.tableClazz = tableClazz;
        parseAllConfigs();
    }

    protected abstract void parseAllConfigs();

    public abstract void createTable(RapidORMSQLiteDatabaseDelegate db, boolean ifNotExists) throws Exception;

    public abstract T parseFromCursor(Cursor cursor);

    /** Binds every column from index+1 on; returns the last index used. */
    public abstract int bindInsertArgs(T model, RapidORMSQLiteStatementDelegate statement, int indexOffset);

    /** Binds the primary-key columns from index+1 on; returns the last index used. */
    public abstract int bindPkArgs(T model, RapidORMSQLiteStatementDelegate statement, int indexOffset);

    /** Binds the non-key columns from index+1 on; returns the last index used. */
    public abstract int bindUpdateArgs(T model, RapidORMSQLiteStatementDelegate statement, int indexOffset);

    protected ColumnConfig buildColumnConfig(String name, boolean autoincrement, boolean notNull, String defaultValue,
                                             boolean index, boolean unique, boolean uniqueCombo, boolean primaryKey,
                                             String dbType) {
        return new ColumnConfig(name, primaryKey, dbType);
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnConfig> getAllColumnConfigs() {
        return allColumnConfigs;
    }
}
