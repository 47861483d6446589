// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.config;

/**
 * One column of a table config.
 */
public class ColumnConfig {
    private final String columnName;
    private final boolean primaryKey;
    private final String dbType;

    public ColumnConfig(String columnName, boolean primaryKey, String dbType) {
        this.columnName = columnName;
        this.primaryKey = primaryKey;
        this.dbType = dbType;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public String getDbType() {
        return dbType;
    }
}
