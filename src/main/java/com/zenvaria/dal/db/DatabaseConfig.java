package com.zenvaria.dal.db;

import com.zenvaria.dal.db.helper.AppDatabaseHelper;

/**
 * The database in use: setting its name opens that file through the app's rapidorm connection.
 */
public final class DatabaseConfig {

    private static final DatabaseConfig INSTANCE = new DatabaseConfig();

    private AppDatabaseHelper connection;

    private DatabaseConfig() {
    }

    public static DatabaseConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setDatabaseName(String databaseName) {
        if (connection == null) {
            connection = new AppDatabaseHelper();
        }
        connection.resetDatabase(databaseName);
    }
}
