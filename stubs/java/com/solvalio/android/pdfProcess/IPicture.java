package com.solvalio.android.pdfProcess;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/*
 * Stand-in for com.solvalio.android.pdfProcess.IPicture of the Solvalio PDF
 * SDK, which no registry serves. Caller: PdfTileProvider. The stand-in has no
 * renderer: it paints the page as a plain white page of the page's size, in
 * page units (the caller scales the canvas).
 */
public class IPicture {

	private final float width;
	private final float height;

	IPicture(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, paint);
	}
}
