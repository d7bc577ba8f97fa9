package com.cyrevik.Al_Shatri;

/**
 * Implemented by AudioCacheService; its StatusListener hears about item state changes.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String path, CacheItem.CacheState status);
    }
}
