package com.zenvaria.bll.cache;

/**
 * The per-user file store that InteractorComponent provides.
 */
public interface FileStore {
}
