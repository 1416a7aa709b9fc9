package com.melvivik.android.etext.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.bignerdranch.android.view.tiled.TileProvider;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.IPicture;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * An implementation of {@link TileProvider} that knows how to load and render
 * individual tiles of a PDF page.
 * 
 */
public class PdfTileProvider extends TileProvider {
    private static final String TAG = "Pearson PDF Tile Provider";

    private PDFPage page = null;
    private IPicture pageCache = null;
    private boolean isEmptyPage = true;
    private int emptyWidth, emptyHeight;

    /**
     * Constructs a TileProvider that produces 512x512 Android Bitmaps and
     * keeps the tiles in a new TileCache.
     */
    public PdfTileProvider() {
        this(512, 512,
                new TileCache());
    }

    /**
     * Constructs a TileProvider that produces Android Bitmaps of the given size
     * and keeps the tiles in a new TileCache.
     * 
     * @param tileWidth the width of the tiles this provider generates, in pixels
     * @param tileHeight the height of the tiles this provider generates, in
     *            pixels
     */
    public PdfTileProvider(int tileWidth, int tileHeight) {
        this(tileWidth, tileHeight, new TileCache());
    }

    /**
     * Constructs a TileProvider that produces Android Bitmaps of the given size
     * and uses the given TileCache object to cache Bitmaps.
     * 
     * @param tileWidth the width of the tiles this provider generates, in pixels
     * @param tileHeight the height of the tiles this provider generates, in
     *            pixels
     * @param tileCache the tile cache object to use for this provider
     */
    public PdfTileProvider(int tileWidth, int tileHeight, TileCache tileCache) {
        super(tileWidth, tileHeight, tileCache);
    }

    /**
     * Sets the PDFPage that this TileProvider will render content from.
     * 
     * @param page the page to render tiles from
     */
    public void setPage(PDFPage page) {
        isEmptyPage = false;

        if (this.page != page) {
            this.page = page;
            this.getTileCache().clearAll();

            if (page != null) {
                try {
                    pageCache = page.getIPicture();
                } catch (PDFException e) {
                    pageCache = null;
                    com.melvivik.android.etext.util.Log.d(TAG,
                            "Error while trying to render page to an IPicture: " + e);
                }
            }
        }
    }

    /**
     * Gets the PDFPage that this TileProvider renders tiles from.
     * 
     * @return the PDFPage that this TileProvider renders tiles from
     */
    public PDFPage getPage() {
        return page;
    }

    /**
     * Sets this TileProvider to use a blank page with the given width and
     * height.
     * 
     * @param width the width of the blank page to render tiles from
     * @param height the height of the blank page to render tiles from
     */
    public void setEmptyPageWithContentSize(int width, int height) {
        this.isEmptyPage = true;
        emptyWidth = width;
        emptyHeight = height;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.bignerdranch.android.view.tiled.TileProvider#getTile(com.bignerdranch
     * .android.view.tiled.TileIdentifier, boolean)
     */
    @Override
    public Bitmap getTile(TileIdentifier tileId, boolean loadIfUnavailable)
            throws IndexOutOfBoundsException {
        // Do some bounds checking...
        boolean outOfBounds = false;
        String message = "";
        if (tileId.x < 0 || tileId.x >= this.getNumHorizontalTilesAtScale(tileId.scale)) {
            outOfBounds = true;
            message = "the X coordinate " + tileId.x + " is out of bounds "
                    + "(cannot be less than 0 or greater than "
                    + (this.getNumHorizontalTilesAtScale(tileId.scale) - 1);
        }
        if (tileId.y < 0 || tileId.y >= this.getNumVerticalTilesAtScale(tileId.scale)) {
            outOfBounds = true;
            if (message.length() > 0) {
                message += ") and ";
            }
            message += "the Y coordinate " + tileId.y + " is out of bounds "
                    + "(" + "cannot be less than 0 or greater than "
                    + (this.getNumVerticalTilesAtScale(tileId.scale) - 1);
        }
        if (outOfBounds) {
            throw new IndexOutOfBoundsException(
                    "The requested tile at scale "
                            + tileId.scale
                            + " does not exist: " + message
                            + ").");
        }

        Bitmap tile = this.getTileCache().get(tileId);

        if (tile == null && loadIfUnavailable) {
            // The tile wasn't cached and we have been requested to load such
            // tiles.

            // Determine the bounds of the tile
            final int tileWidth = this.getTileWidth();
            final int tileHeight = this.getTileHeight();
            final Rect clip = new Rect(tileId.x * tileWidth,
                    tileId.y * tileHeight,
                    (tileId.x + 1) * tileWidth,
                    (tileId.y + 1) * tileHeight);

            try {
                tile = Bitmap.createBitmap(tileWidth,
                        tileHeight,
                        Bitmap.Config.ARGB_8888);

            } catch (OutOfMemoryError e) {
                com.melvivik.android.etext.util.Log.w(TAG,
                        "Ran out of memory while trying to allocate a bitmap for a tile: " + e);
                com.melvivik.android.etext.util.Log.w(TAG, "Clearing low priority tiles");
                if (!getTileCache().clearLowPriority()) {
                    com.melvivik.android.etext.util.Log.w(TAG,
                            "Clearing all tiles; memory situation must be pretty dire");
                    getTileCache().clearAll();
                }
                return null;
            }

            final Canvas tileCanvas = new Canvas(tile);

            // Render the appropriate part of the page onto the tile.
            this.render(tileCanvas, clip, tileId.scale);

            // Cache the tile so we don't have to render it next time.
            this.getTileCache().put(tileId, tile);
        }

        return tile;
    }

    /*
     * Renders the given rectangle bounds of the PDFPage associated with this
     * TileProvider to the given Canvas using the given scaling.
     * 
     * @param tileCanvas the Canvas to render the tile to
     * @param clipRect the rectangle that defines the bounds of the tile to
     * render, in page coordinates
     * @param scale the 'scaling factor' of the tile; this is the zoom-level of
     * the tile
     */
    private synchronized void render(Canvas tileCanvas, Rect clipRect, float scale) {
        if (isEmptyPage) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            tileCanvas.drawRect(0, 0, tileCanvas.getWidth(), tileCanvas.getHeight(), p);

        } else {
            tileCanvas.setMatrix(new Matrix());
            tileCanvas.translate(-clipRect.left, -clipRect.top);
            tileCanvas.scale(scale, scale);

            this.pageCache.draw(tileCanvas);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.bignerdranch.android.view.tiled.TileProvider#getContentSize()
     */
    @Override
    public Rect getContentSize() {
        if (this.isEmptyPage) {
            return new Rect(0, 0, emptyWidth, emptyHeight);

        } else if (page != null && pageCache != null) {
            return new Rect(0, 0, (int) page.getDisplayWidth(), (int) page.getDisplayHeight());
        }

        return new Rect();
    }
}
