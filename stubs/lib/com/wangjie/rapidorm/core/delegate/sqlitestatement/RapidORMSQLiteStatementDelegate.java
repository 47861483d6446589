// Stand-in for rapidorm (com.wangjie.rapidorm, not on Maven Central): a small ORM core over
// Android's SQLite with only the members the app calls.
package com.wangjie.rapidorm.core.delegate.sqlitestatement;

/**
 * A compiled statement whose arguments a table config binds (indexes start at 1).
 */
public abstract class RapidORMSQLiteStatementDelegate {

    public abstract void bindNull(int index);

    public abstract void bindString(int index, String value);

    public abstract void bindLong(int index, long value);

    public abstract long executeInsert();

    public abstract void close();
}
