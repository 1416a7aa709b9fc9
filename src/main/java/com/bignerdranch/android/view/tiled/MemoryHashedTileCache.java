package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.bignerdranch.android.view.util.Log;

/**
 * An in-memory cache implementation which stores tiles as a hash whose keys are
 * {@link TileIdentifier}s. A limited size can be set for this cache, above which the least-recently
 * used tiles are removed to make room for new ones.
 */
public class MemoryHashedTileCache extends TileCache {
    private LruTileCache store;

    /**
     * Constructs a new, empty cache.
     *
     * @param maxSize        the maximum number of tiles
     *                       that the cache should hold before evicting elements.
     */
    public MemoryHashedTileCache(int maxSize) {
        store = new LruTileCache(maxSize);
    }

    @Override
    public Bitmap get(TileIdentifier key) {
        return store.get(key);
    }

    @Override
    public void put(TileIdentifier key, Bitmap bitmap) {
        store.put(key, bitmap);
    }

    @Override
    public boolean clearAll() {
        boolean entriesRemoved;
        if (store.size() == 0) {
            entriesRemoved = false;
        } else {
            store.evictAll();
            entriesRemoved = true;
        }
        return entriesRemoved;
    }

    private static class LruTileCache extends LruCache<TileIdentifier, Bitmap> {
        /**
         * @param maxSize
         *  for caches that do not override {@link #sizeOf}, this is
         *         the maximum number of entries in the cache. For all other caches,
         *         this is the maximum sum of the sizes of the entries in this cache.
         */
        public LruTileCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, TileIdentifier key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            Log.d("LruTileCache", "Evicting a bitmap");
            oldValue.recycle();
        }
    }

}
