package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;

/**
 * An abstract holder for storing, retrieving, and managing image tiles specified by a
 * {@link TileIdentifier}. Specific implementations should handle actually storing the images.
 * <p>
 * Instances of this class allow the caller to specify a {@link Prioritizer} to decide if an item
 * is high-priority or not.
 * </p>
 *
 * @see TileProvider#TileProvider(int, int, TileCache)
 */
public class TileCache {

    /**
     *  An interface for determining the rank of a tile so some logic, such as what to clear
     *  in a {@link #clearLowPriority}, can be implemented.
     */
    public interface Prioritizer {
        /**
         * Determines if the specified tile is considered "high-priority" such that it might
         * not be removed when an implementation non-destructively clears the cache.
         *
         * @param key the tile's identifier
         * @return true when the tile shouldn't be deleted
         */
        boolean isHighPriority(TileIdentifier key);
    };

    /**
     * An implementation of the {@link Prioritizer} interface which states that no element is a
     * high priority.
     */
    private static class DefaultPrioritizer implements Prioritizer {
        @Override
        public boolean isHighPriority(TileIdentifier key) {
            return false;
        }
    }

    public static final String TAG = "BNR TileCache";
    private Prioritizer prioritizer;

    /**
     * Fetches the image represented by the specified tile, if any.
     *
     * @param key identifier for the tile
     * @return the tile represented by key, null if not stored in the cache
     */
    public Bitmap get(TileIdentifier key) {
        return null;
    }

    /**
     * Stores the image referenced by the provided tile identifier in this cache.
     *
     * @param key identifier for the tile
     * @param bitmap the tile's image
     */
    public void put(TileIdentifier key, Bitmap bitmap) {
    }

    /**
     * Sets the {@link Prioritizer} for this cache.
     *
     * @param prioritizer the new {@link Prioritizer} instance
     */
    public void setPrioritizer(Prioritizer prioritizer) {
        this.prioritizer = prioritizer;
    }

    /**
     * Gets the {@link Prioritizer} being used by this cache.
     *
     * @return the Prioritizer
     */
    public Prioritizer getPrioritizer() {
        if (prioritizer == null) {
            prioritizer = new DefaultPrioritizer();
        }
        return prioritizer;
    }

    /**
     * Clears low-priority tiles.
     * <p>
     * Determination of what constitutes "high priority" is determined by a {@link Prioritizer}'s
     * implementation, which is set for the cache using {@link #setPrioritizer}.
     * </p><p>
     * If all tiles are low priority, the cache may appear empty after this method.
     * </p>
     *
     * @return true if anything was cleared
     */
    public boolean clearLowPriority() {
        return clearAll();
    }

    /**
     * Clears the in-memory store of tiles.
     *
     * @return true if anything was cleared
     */
    public boolean clearAll() {
        return true;
    }
}
