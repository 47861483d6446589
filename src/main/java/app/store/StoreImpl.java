package app.store;

import com.wangjie.rapidorm.core.dao.BaseDaoImpl;

public class StoreImpl<T> extends BaseDaoImpl<T> implements Store<T> {
    private static final String TAG = "b";

    /**
     * tClass goes straight to BaseDaoImpl; this class keeps no reference of its own.
     */
    public StoreImpl(Class<T> tClass) {
        super(tClass);
    }
}
