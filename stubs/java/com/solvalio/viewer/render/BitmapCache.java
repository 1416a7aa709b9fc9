package com.solvalio.viewer.render;

import android.graphics.Canvas;
import android.graphics.Paint;

/*
 * Stand-in for com.solvalio.viewer.render.BitmapCache of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: PageRenderer. init returns -1 when the cache can't be made.
 */
public abstract class BitmapCache {

	public abstract int init(int cacheSize, int tileWidth, int tileHeight);

	public abstract void render(Canvas canvas, int bitmapId, float opacity, int dstX, int dstY, Paint paint);

	public abstract void render(Canvas canvas, int bitmapId, int dstX, int dstY, Paint paint);
}
