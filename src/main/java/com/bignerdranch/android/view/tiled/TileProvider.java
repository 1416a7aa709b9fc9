package com.bignerdranch.android.view.tiled;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * An abstract class which acts as an interface to fetch tiles at a given scale and location and
 * also maintains an associated {@link TileCache} to cache tiles. Subclasses should override
 * {@link #getTile} to load tiles correctly and to store loaded tiles in the
 * {@link TileCache} returned by {@link #getTileCache}.
 *
 * @see TileIdentifier
 * @see TileCache
 */
public abstract class TileProvider {
    private int tileWidth;
    private int tileHeight;
    private TileCache cache;

    /**
     * Constructs the provider with the specified dimensions for the tiles, where all tiles will be
     * this size except for final column/row edge cases.
     *
     * @param tileWidth the width of each tile in pixels
     * @param tileHeight the height of each tile in pixels
     * @param cache the tile cache instance, or null if the instance should just create a default
     *              cache to use
     *
     * @see #setTileSize
     */
    public TileProvider(int tileWidth, int tileHeight, TileCache cache) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cache = cache;
    }

    /**
     * Fetches the image tile specified by the provided identifier, loading it if necessary.
     * <p>
     * As fetching potentially large images may take time and is a fairly common operation, tiles
     * should be stored in a cache of some kind.
     * </p>
     *
     * @param tileId    specifies the path and scale of the desired tile
     * @return          the image tile containing the requested region
     *
     * @throws IndexOutOfBoundsException if the requested tile is not within bounds.
     */
    public Bitmap getTile(TileIdentifier tileId) throws IndexOutOfBoundsException {
        return getTile(tileId, true);
    }

    /**
     * Fetches an image tile if it's contained by this provider's cache, or if it needs to be
     * fetched and the specified flag is true.
     *
     * @param tileId specifies the path and scale for the desired tile
     * @param load determines whether the tile should be explicitly fetched if it can't be found in
     *             {@link #getTileCache}'s {@link TileCache#get cache}
     *
     * @return the image tile matching the specified parameters, or null if loading is false and
     *         it is not in the cache
     *
     * @throws IndexOutOfBoundsException if the requested tile is not within bounds.
     */
    public abstract Bitmap getTile(TileIdentifier tileId, boolean load) throws IndexOutOfBoundsException;

    /**
     * Returns with size of the entire image content, in pixels.
     *
     * @return the size of the whole content
     */
    public abstract Rect getContentSize();

    /**
     * Sets the dimensions for the tiles.
     *
     * @param width the tile width in pixels
     * @param height the tile height in pixels
     *
     * @see #TileProvider
     */
    public void setTileSize(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    /**
     * Gets the maximum horizontal extent for the tiles.
     *
     * @return the width
     *
     * @see #setTileSize
     */
    public int getTileWidth() {
        return tileWidth;
    }

    /**
     * Gets the maximum vertical extent for the tiles.
     *
     * @return the height
     *
     * @see #setTileSize
     */
    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Returns the number of horizontal tiles that make up this image at the specified scale.
     *
     * @param scale the scale to calculate at
     *
     * @return the number of horizontal tiles
     */
    public int getNumHorizontalTilesAtScale(float scale) {
        int scaledPixelWidth = (int) (getContentSize().width() * scale);
        int numTiles = scaledPixelWidth / this.tileWidth;
        return scaledPixelWidth % this.tileWidth != 0 ? numTiles + 1 : numTiles;
    }

    /**
     * Returns the number of vertical tiles that make up this image at the specified scale.
     *
     * @param scale the scale to calculate at
     *
     * @return the number of vertical tiles
     */
    public int getNumVerticalTilesAtScale(float scale) {
        int scaledPixelHeight = (int) (getContentSize().height() * scale);
        int numTiles = scaledPixelHeight / this.tileHeight;
        return scaledPixelHeight % this.tileHeight != 0 ? numTiles + 1 : numTiles;
    }

    /**
     * Gets the cache associated with this provider used for storing image tiles. If there is no
     * {@link TileCache} instance assigned, creates a new instance.
     * <p>
     * This cache is intended to be used when loading and saving tiles using the identifier system.
     * </p>
     *
     * @return the in-memory cache for this provider
     *
     * @see #TileProvider
     */
    public TileCache getTileCache() {
        if (cache == null) {
            cache = new TileCache();
        }
        return cache;
    }
}
