// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.dao;

/**
 * Base of the app's DAOs: keeps the model class it works on.
 */
public class BaseDaoImpl<T> implements BaseDao<T> {
    protected final Class<T> clazz;

    public BaseDaoImpl(Class<T> clazz) {
        this.clazz = clazz;
    }
}
