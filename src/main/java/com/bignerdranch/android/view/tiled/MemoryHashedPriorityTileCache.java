package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * An in-memory cache implementation with two tiers of priority to give more importance to high-
 * priority tiles. Otherwise functions the same as {@link MemoryHashedTileCache}.
 */
public class MemoryHashedPriorityTileCache extends MemoryHashedTileCache {
    private static final int MAX_LOW_PRIORITY_TILES = 24;

    private HashMap<TileIdentifier, Bitmap> highPriorityStore = new HashMap<>();

    /**
     * Constructs a cache with a maximum of 24 low-priority tiles, with no limit on high-priority
     * tiles. This is equivalent to having a 24-slot cache with a priority store.
     */
    public MemoryHashedPriorityTileCache() {
        super(MAX_LOW_PRIORITY_TILES);
    }

    @Override
    public Bitmap get(TileIdentifier key) {
        return getPrioritizer().isHighPriority(key) ? highPriorityStore.get(key) : super.get(key);
    }

    @Override
    public void put(TileIdentifier key, Bitmap bitmap) {
        if (getPrioritizer().isHighPriority(key)) {
            highPriorityStore.put(key, bitmap);
        } else {
            super.put(key, bitmap);
        }
    }

    @Override
    public boolean clearLowPriority() {
        return super.clearAll();
    }

    @Override
    public boolean clearAll() {
        boolean entriesRemoved = super.clearAll();
        if (!highPriorityStore.isEmpty()) {
            highPriorityStore.clear();
            entriesRemoved = true;
        }
        return entriesRemoved;
    }
}
