/*
 * Callback that receives a cache item's key with its new status.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * Told of every status change of a cache map's items.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
