package com.zenvaria.dal.db;

import com.zenvaria.dal.db.pojo.User;

/**
 * The user table of the current database.
 */
public interface Db {

    /** Inserts the user, replacing the row with the same token. */
    void insert(User user);
}
