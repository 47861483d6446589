package app.store;

import base.BaseStore;

/**
 * Declares no members beyond BaseStore; StoreImpl takes its behavior from BaseStoreImpl.
 */
public interface Store<T> extends BaseStore<T> {
}
