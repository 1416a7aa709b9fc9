package com.bignerdranch.android.view.tiled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bignerdranch.android.view.Scrollable;

/**
 * A plain {@link View} subclass which is drawn from the tiles supplied by a
 * {@link TileProvider} instance. Using such instances permits efficient memory usage allowing the
 * view to display large images.
 *
 * @see TileProvider
 */
public class TiledScrollView extends View implements Scrollable {
    private static final String TAG = "BNRTiledView";

    private Rect tileBounds;
    private Rect contentWindow;
    private Rect unscaledContentWindow;
    private float scale;
    private float baseTileScale;
    private float numTileScales;
    private float scaleJumpPoint;
    private TileProvider tileProvider;
    private float scaleRatio;
    private Rect[] dirtyContentAreas;
    private boolean scaling;
    private boolean smartRendering;
    private float tileScale;

    /**
     * Creates a new instance in the specified context. The created instance is not associated
     * with a listener to fetch image tiles and cannot be used to display a image.
     *
     * @param context context in which this instance will be used
     */
    public TiledScrollView(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes the instance when it is created from XML.
     *
     * @param context application context
     * @param attrs supplied xml attributes
     */
    public TiledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        tileBounds = new Rect();
        scaling = false;
        unscaledContentWindow = null;
        contentWindow = null;
        scale = 1f;
        smartRendering = true;
        baseTileScale = 1;
        numTileScales = 3.0f;
        scaleJumpPoint = 0.25f;
    }

    /**
     * Sets the dimensions for the tiles.
     *
     * @param tileWidth the tile width in pixels
     * @param tileHeight the tile height in pixels
     */
    public void setTileSize(int tileWidth, int tileHeight) {
        tileProvider.setTileSize(tileWidth, tileHeight);
        setContentWindow(new Rect(), 0);
    }

    public void setBaseTileScale(float base) {
        baseTileScale = base;
        recalculateAndInvalidate();
    }

    public void setNumMagnifications(int n) {
        numTileScales = n;
        recalculateAndInvalidate();
    }

    /**
     * Sets the instance used to provide access to the tiles which make up the view's content,
     * where each tile is a bitmap.
     *
     * @param provider instance for tile fetching
     */
    public void setTileProvider(TileProvider provider) {
        tileProvider = provider;
    }

    @Override
    public Rect getContentSize() {
        return tileProvider != null ? tileProvider.getContentSize() : new Rect();
    }

    @Override
    public void onScaleBegin() {
        this.scaling = true;
        recalculateAndInvalidate();
    }

    @Override
    public void onScaleEnd() {
        this.scaling = false;
        recalculateAndInvalidate();
    }

    private void recalculateAndInvalidate() {
        tileScale = getTileScale();
        tileBounds = calculateTileBounds(tileScale);

        invalidate();
    }

    /**
     * Determines if the user is in the process of scaling this view.
     *
     * @return  true     when scaling
     *          false    otherwise
     */
    public boolean isScaling() {
        return scaling;
    }

    /**
     * Gets the instance's tile provider.
     *
     * @return the current {@link TileProvider} instance in use
     */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    @Override
    public void setContentWindow(Rect bounds, float scale) {
        this.contentWindow = new Rect((int) (bounds.left * scale), (int) (bounds.top * scale), (int) (bounds.right * scale), (int) (bounds.bottom * scale));
        this.unscaledContentWindow = new Rect(bounds);
        this.scale = scale;
        tileScale = getTileScale();
        tileBounds = calculateTileBounds(tileScale);
    }

    /**
     * Calculates the bounds for the tiles which should be rendered at the specified scale.
     * <p>
     * The bounds are in terms of rows and columns based off of the tile size and the specified
     * scale.
     * </p>
     *
     * @param tileScale the scale of the tiles to use in the calculation
     *
     * @return a rectangle which unscales this view and whose bounds specify the TileIdentifiers for
     * the tiles which are visible, where the first pair of coordinates is the top-left tile to draw
     * and the second pair represents the bottom-right tile to draw
     */
    public Rect calculateTileBounds(float tileScale) {
        scaleRatio = scale / tileScale;
        Rect rect;

        if (tileProvider == null
                || contentWindow == null
                || contentWindow.width() == 0
                || contentWindow.height() == 0) {
            rect = new Rect(0, 0, -1, -1);
        } else {
            int tileWidth = (int) (tileProvider.getTileWidth() * scaleRatio);
            int tileHeight = (int) (tileProvider.getTileHeight() * scaleRatio);

            int visibleHorizontalTiles = tileProvider.getNumHorizontalTilesAtScale(tileScale);
            int visibleVerticalTiles = tileProvider.getNumVerticalTilesAtScale(tileScale);

            int left = Math.max(0, contentWindow.left / tileWidth);
            int top = Math.max(0, contentWindow.top / tileHeight);
            int right = Math.min(visibleHorizontalTiles - 1, contentWindow.right / tileWidth);
            int bottom = Math.min(visibleVerticalTiles - 1, contentWindow.bottom / tileHeight);

            rect = new Rect(left, top, right, bottom);
        }

        return rect;
    }

    @Override
    public void onDraw(Canvas c) {
        if (tileProvider != null && contentWindow != null) {
            int tileWidth = (int) (tileProvider.getTileWidth() * scaleRatio);
            int tileHeight = (int) (tileProvider.getTileHeight() * scaleRatio);

            drawTiles(c, tileWidth, tileHeight, calculateTileBounds(getTileScale()));
        }
    }

    /**
     * Returns the contentWindow window. This window has been scaled.
     *
     * @return contentWindow window
     */
    public Rect getContentWindow() {
        return contentWindow;
    }

    public Rect getUnscaledContentWindow() {
        return unscaledContentWindow;
    }

    /**
     *
     * @return the current scale of the viewed window
     */
    public float getScale() {
        return scale;
    }

    /**
     *
     * @return the current scale of the tiled display.  Different from the viewed scale.
     */
    public float getTileScale() {
        return getTileScale(0, false);
    }

    /**
     * Gets the untransformed scale for the tiles.
     *
     * @return the scale
     */
    public float getBaseTileScale() {
        return baseTileScale;
    }

    public float getTileScale(int adjust, boolean smartRendering) {
        float tileScale = baseTileScale;
        int chosenScale = 1;

        if (smartRendering || !scaling) {
            while (chosenScale < numTileScales
                    && scale > (chosenScale + scaleJumpPoint) * baseTileScale) {
                tileScale *= 2;
                chosenScale++;
            }
        }
        if (adjust > 0
                && chosenScale + adjust <= numTileScales) {
            while (adjust > 0) {
                tileScale *= 2;
                adjust--;
            }
        } else if (adjust < 0
                && chosenScale + adjust >= 1) {
            while (adjust < 0) {
                tileScale /= 2;
                adjust++;
            }
        }

        return tileScale;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    public void drawTiles(Canvas c, int tileWidth, int tileHeight, Rect tileBounds) {
        Paint p = new Paint();
        p.setFilterBitmap(true);

        Rect destinationRect = new Rect();
        int initialOffsetX = -contentWindow.left + tileBounds.left * tileWidth;
        int initialOffsetY = -contentWindow.top + tileBounds.top * tileHeight;

        destinationRect.left = initialOffsetX;
        destinationRect.top = initialOffsetY;
        destinationRect.right = destinationRect.left + tileWidth;
        destinationRect.bottom = destinationRect.top + tileHeight;

        int num = 0;
        for (int x = tileBounds.left; x <= tileBounds.right; x++) {
            for (int y = tileBounds.top; y <= tileBounds.bottom; y++) {
                drawTile(identifyTile(x, y, tileScale), c, destinationRect, p);
                destinationRect.offset(0, tileHeight);

                num++;
            }

            destinationRect.left += tileWidth;
            destinationRect.top = initialOffsetY;
            destinationRect.right = destinationRect.left + tileWidth;
            destinationRect.bottom = destinationRect.top + tileHeight;
        }
    }

    public void drawTile(TileIdentifier tileId, Canvas c, Rect destinationRect, Paint p) {
        Bitmap tile = getTileProvider().getTile(tileId);
        if (tile != null) {
            c.drawBitmap(tile, null, destinationRect, p);
        }
    }

    protected TileIdentifier identifyTile(int x, int y, float tileScale) {
        return new TileIdentifier(x, y, tileScale);
    }
}
