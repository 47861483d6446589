package com.zenvaria.bll.cache;

import android.database.Cursor;

import com.wangjie.rapidorm.core.config.TableConfig;
import com.wangjie.rapidorm.core.connection.DatabaseProcessor;
import com.zenvaria.dal.db.pojo.User;

/**
 * The current user, read once from the open database and kept until clear().
 */
public class CacheStore {

    private User user;

    /** The stored user, or User.NOT_LOGIN_USER when the database holds none. */
    public synchronized User getUser() {
        if (user == null) {
            TableConfig<User> config = DatabaseProcessor.getInstance().getTableConfig(User.class);
            Cursor cursor = DatabaseProcessor.getInstance().getDb()
                    .rawQuery("SELECT * FROM `" + config.getTableName() + "` LIMIT 1", null);
            try {
                user = cursor.moveToFirst() ? config.parseFromCursor(cursor) : User.NOT_LOGIN_USER;
            } finally {
                cursor.close();
            }
        }
        return user;
    }

    /** Whether the user has been read. */
    public synchronized boolean isReady() {
        return user != null;
    }

    public boolean isLoggedIn() {
        return getUser().isLoggedIn();
    }

    public boolean isAuthorized() {
        return getUser().isVerifiedUser();
    }

    public synchronized void clear() {
        user = null;
    }
}
