package app.store;

import com.wangjie.rapidorm.core.dao.BaseDao;

/**
 * Declares no members beyond BaseDao; StoreImpl takes its behavior from BaseDaoImpl.
 */
public interface Store<T> extends BaseDao<T> {
}
