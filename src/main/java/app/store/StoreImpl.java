package app.store;

import base.BaseStoreImpl;

public class StoreImpl<T> extends BaseStoreImpl<T> implements Store<T> {
    private static final String TAG = "b";

    /**
     * tClass goes straight to BaseStoreImpl; this class keeps no reference of its own.
     */
    public StoreImpl(Class<T> tClass) {
        super(tClass);
    }
}
