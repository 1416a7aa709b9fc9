package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The PDF stand-in reads the page tree of sample.pdf: three pages, the first
 * two inheriting 612x792 from /Pages (the second through a nested /Pages),
 * the third with its own 300x400 /MediaBox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFDocumentTest {

	private PDFDocument sample() throws Exception {
		return new PDFDocument(getClass().getResourceAsStream("sample.pdf"), null);
	}

	@Test
	public void readsPageCountAndSizes() throws Exception {
		PDFDocument doc = sample();

		assertEquals(3, doc.getPageCount());
		assertEquals(612f, doc.getPage(0).getDisplayWidth(), 0f);
		assertEquals(792f, doc.getPage(1).getDisplayHeight(), 0f);
		assertEquals(300f, doc.getPage(2).getDisplayWidth(), 0f);
		assertEquals(400f, doc.getPage(2).getDisplayHeight(), 0f);
		assertEquals(2, doc.getPage(2).getPageIndex());
	}

	@Test
	public void paintsABlankWhitePage() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);

		sample().getPage(2).getIPicture().draw(new Canvas(bitmap));

		assertEquals(Color.WHITE, bitmap.getPixel(150, 200));
		assertEquals(Color.WHITE, bitmap.getPixel(299, 399));
	}
}
