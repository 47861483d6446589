/*
 * Builds an INSERT OR REPLACE over every column in User's table config and binds the user into it,
 * so a row that clashes on a unique key is replaced.
 */
package com.zenvaria.dal.db;

import com.wangjie.rapidorm.core.config.ColumnConfig;
import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.connection.DatabaseProcessor;
import com.wangjie.rapidorm.core.delegate.sqlitestatement.RapidORMSQLiteStatementDelegate;
import com.zenvaria.dal.db.pojo.User;

/**
 * Writes users into the database that DatabaseConfig opened, through User's table config.
 */
public class DbImpl implements Db {

    @Override
    public void insert(User user) {
        TableConfig<User> config = DatabaseProcessor.getInstance().getTableConfig(User.class);
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // For columns a and b this gives "`a`,`b`" and "?,?"; the comma is added only before the
        // second and later entries.
        for (ColumnConfig column : config.getAllColumnConfigs()) {
            if (columns.length() > 0) {
                columns.append(',');
                marks.append(',');
            }
            columns.append('`').append(column.getColumnName()).append('`');
            marks.append('?');
        }
        RapidORMSQLiteStatementDelegate statement = DatabaseProcessor.getInstance().getDb().compileStatement(
                "INSERT OR REPLACE INTO `" + config.getTableName() + "` (" + columns + ") VALUES (" + marks + ")");
        // The statement is closed even when binding or executing throws.
        try {
            config.bindInsertArgs(user, statement, 0);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
