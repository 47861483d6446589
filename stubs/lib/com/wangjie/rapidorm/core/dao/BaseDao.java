// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.dao;

/**
 * A DAO of one model class.
 */
public interface BaseDao<T> {
}
