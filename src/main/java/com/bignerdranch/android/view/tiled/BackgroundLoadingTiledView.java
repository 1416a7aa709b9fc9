package com.bignerdranch.android.view.tiled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

/**
 * A {@link TiledScrollView} subclass with tile fetching happening asynchronously.
 * <p>
 * In {@link #drawTile}, only tiles already in memory will be drawn. If tiles aren't in memory,
 * drawing is not stopped and a request to load the tile is put in a background queue.
 * </p><p>
 * In addition to requests for individual tiles entering and leaving the queue on a per-draw basis,
 * no queued tile loads will ever occur after a draw to signal that the view is
 * {@link #isScaling scaling}.
 * </p><p>
 * If tiles have been loaded to the memory which correspond to the base tile scale, lower than the
 * needed scale, these get drawn stretched in {@link #drawTiles} until their higher-resolution
 * counterparts have been fetched.
 * </p>
 */
public class BackgroundLoadingTiledView extends TiledScrollView {
    private static final String TAG = "BNR BackgroundLoadingTiledView";
    private static final int LOADING_THREAD_MESSAGE_ID = 0;

    private Handler loadingThreadHandler;
    private boolean paused = false;

    /**
     * Creates a new instance in the specified context. The created instance is not associated
     * with a listener to fetch image tiles and cannot be used to display a image.
     *
     * @param context context in which this instance will be used
     */
    public BackgroundLoadingTiledView(Context context) {
        this(context, null);
    }

    /**
     * Initializes the view when it is created from XML.
     *
     * @param context application context
     * @param attrs supplied xml attributes
     */
    public BackgroundLoadingTiledView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScaleBegin() {
        super.onScaleBegin();

        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(LOADING_THREAD_MESSAGE_ID);
        }
    }

    public void clearPendingTileLoads() {
        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(LOADING_THREAD_MESSAGE_ID);
        }
    }

    public void setTileLoadingLooper(Looper looper) {
        if (loadingThreadHandler != null) {
            loadingThreadHandler.removeMessages(LOADING_THREAD_MESSAGE_ID);
        }
        if (looper != null) {
            loadingThreadHandler = new TileHandler(looper);
        } else {
            loadingThreadHandler = null;
        }
    }

    public void pauseBackgroundLoading() {
        clearPendingTileLoads();
        paused = true;
    }

    public void resumeBackgroundLoading() {
        paused = false;
    }

    @Override
    public float getTileScale() {
        return getTileScale(0, true);
    }

    private boolean boundsContainsTile(Rect bounds, int x, int y) {
        return x >= bounds.left
                && x <= bounds.right
                && y >= bounds.top
                && y <= bounds.bottom;
    }

    @Override
    public void drawTiles(Canvas c, int tileWidth, int tileHeight, Rect tileBounds) {
        clearPendingTileLoads();

        Paint p = new Paint();
        p.setFilterBitmap(true);

        float tileScale = getTileScale(0, true);
        float nextLowerTileScale = getTileScale(-1, true);
        float fallbackTileScale = getBaseTileScale();

        // No lower-resolution layer requested
        if (fallbackTileScale == tileScale) {
            super.drawTiles(c, tileWidth, tileHeight, tileBounds);
        // Draw lower-resolution layer underneath
        } else {
            // Multiplier for fallback tiles so they are stretched to fit the current tile size
            int tileFactor = Math.round(tileScale / fallbackTileScale);

            float gRatio = getScale() / fallbackTileScale;
            int scaledTileWidth = (int) (getTileProvider().getTileWidth() * gRatio);
            int scaledTileHeight = (int) (getTileProvider().getTileHeight() * gRatio);

            // The size of the grid that the fallback-size tile will take up, as each of them
            // sits behind tileFactor x tileFactor regular-scale tiles
            int gWidth = tileWidth * tileFactor;
            int gHeight = tileHeight * tileFactor;

            Rect gDest = new Rect();
            int initialOffsetX = -getContentWindow().left + tileBounds.left / tileFactor * gWidth;
            int initialOffsetY = -getContentWindow().top + tileBounds.top / tileFactor * gHeight;

            gDest.left = initialOffsetX;
            gDest.top = initialOffsetY;
            gDest.right = gDest.left + gWidth;
            gDest.bottom = gDest.top + gHeight;

            Rect dest = new Rect();

            int gXMin = tileBounds.left / tileFactor;
            int gYMin = tileBounds.top / tileFactor;
            int gXMax = tileBounds.right / tileFactor;
            int gYMax = tileBounds.bottom / tileFactor;

            int num = 0;
            for (int gX = gXMin; gX <= gXMax; gX++) {
                for (int gY = gYMin; gY <= gYMax; gY++) {
                    boolean drawFallback = false;

                    // Check whether any current-scale tile in this grid cell is not yet in memory.
                    // If so, draw the fallback tile below everything in the area
                    for (int x = 0; x < tileFactor; x++) {
                        for (int y = 0; y < tileFactor; y++) {
                            int actualX = gX * tileFactor + x;
                            int actualY = gY * tileFactor + y;

                            // If finer tile is needed and not stored, draw fallback tiles
                            // instead of streaming them in
                            if (boundsContainsTile(tileBounds, actualX, actualY)
                                    && getTileProvider().getTile(identifyTile(actualX, actualY, tileScale), false) == null) {
                                drawFallback = true;
                            }
                        }
                    }

                    if (drawFallback) {
                        num++;
                        drawTile(identifyTile(gX, gY, fallbackTileScale), c, gDest, p);
                    }

                    // Now the current-scale tiles are on top
                    for (int x = 0; x < tileFactor; x++) {
                        for (int y = 0; y < tileFactor; y++) {
                            int actualX = gX * tileFactor + x;
                            int actualY = gY * tileFactor + y;

                            // Everything is positioned within the bounds of the fallback grid
                            // and fills the full grid where possible
                            if (boundsContainsTile(tileBounds, actualX, actualY)) {
                                dest.left = gDest.left + tileWidth * x;
                                dest.top = gDest.top + tileHeight * y;
                                dest.right = dest.left + tileWidth;
                                dest.bottom = dest.top + tileHeight;
                                drawTile(identifyTile(actualX, actualY, tileScale), c, dest, p);
                                num++;
                            }
                        }
                    }

                    gDest.offset(0, gHeight);
                }

                gDest.left += gWidth;
                gDest.top = initialOffsetY;
                gDest.right = gDest.left + gWidth;
                gDest.bottom = gDest.top + gHeight;
            }
        }
    }

    @Override
    public void drawTile(TileIdentifier tileId, Canvas c, Rect destinationRect, Paint p) {
        Bitmap tile = getTileProvider().getTile(tileId, false);
        if (tile != null) {
            c.drawBitmap(tile, null, destinationRect, p);
        } else if (!isScaling() && !paused && loadingThreadHandler != null) {
            Message message = loadingThreadHandler.obtainMessage(LOADING_THREAD_MESSAGE_ID, tileId);
            loadingThreadHandler.sendMessage(message);
        }
    }

    private class TileHandler extends Handler {
        public TileHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOADING_THREAD_MESSAGE_ID) {
                TileIdentifier tileData = (TileIdentifier) msg.obj;
                getTileProvider().getTile(tileData, true);
                postInvalidate();
            }
        }
    }
}
