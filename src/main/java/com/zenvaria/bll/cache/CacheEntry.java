package com.zenvaria.bll.cache;

/**
 * The cache entry that InteractorComponent provides to ApiInteractorImpl; it holds nothing yet.
 */
public class CacheEntry {
}
