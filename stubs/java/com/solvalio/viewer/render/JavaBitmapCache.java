package com.solvalio.viewer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
 * Stand-in for com.solvalio.viewer.render.JavaBitmapCache of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: PageRenderer. It holds cacheSize tile bitmaps and draws the one
 * asked for, if it holds it. Nothing in the stand-in viewer fills it: page
 * views paint their pages themselves.
 */
public class JavaBitmapCache extends BitmapCache {

	protected Bitmap[] bitmaps = new Bitmap[0];

	@Override
	public int init(int cacheSize, int tileWidth, int tileHeight) {
		bitmaps = new Bitmap[cacheSize];
		return cacheSize;
	}

	@Override
	public void render(Canvas canvas, int bitmapId, float opacity, int dstX, int dstY, Paint paint) {
		Paint faded = new Paint(paint);
		faded.setAlpha((int) (opacity * 255));
		render(canvas, bitmapId, dstX, dstY, faded);
	}

	@Override
	public void render(Canvas canvas, int bitmapId, int dstX, int dstY, Paint paint) {
		if (bitmapId >= 0 && bitmapId < bitmaps.length && bitmaps[bitmapId] != null) {
			canvas.drawBitmap(bitmaps[bitmapId], dstX, dstY, paint);
		}
	}
}
