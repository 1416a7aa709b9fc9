/*
 * Renders one PDF page into a picture when the page is set, and draws that picture on each onDraw,
 * optionally scaled to fit and centred in the view. Nothing is drawn until setPDFPage has supplied
 * a page that renders.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.melvivik.android.etext.util.Log;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.IPicture;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Draws one PDF page (the book's cover page), like PdfTileProvider: the page is rendered to an
 * IPicture, which is drawn on the canvas, scaled to fit the view and centred when asked.
 */
public class PDFView extends View {

    private static final String TAG = "Pearson PDFView";

    private PDFPage page;
    private IPicture picture;
    private boolean scaleToFit;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPDFPage(PDFPage page, boolean scaleToFit) {
        this.page = page;
        this.scaleToFit = scaleToFit;
        // Cleared first, so a failed render or a null page leaves nothing to draw rather than the
        // previous page.
        this.picture = null;
        if (page != null) {
            try {
                picture = page.getIPicture();
            } catch (PDFException e) {
                // On a render failure, picture stays null and the view draws nothing.
                Log.d(TAG, "Error while trying to render page to an IPicture: " + e);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A missing picture, or a page without a positive size, draws nothing; the size check also
        // keeps the scale below from dividing by zero.
        if (picture == null || page.getDisplayWidth() <= 0 || page.getDisplayHeight() <= 0) {
            return;
        }
        canvas.save();
        if (scaleToFit) {
            // The smaller ratio keeps the whole page visible; for example, a 600 by 900 view and a
            // 300 by 300 page give a scale of 2 and an offset of 150 downward, which centres the
            // page vertically.
            float scale = Math.min(getWidth() / page.getDisplayWidth(), getHeight() / page.getDisplayHeight());
            canvas.translate((getWidth() - page.getDisplayWidth() * scale) / 2, (getHeight() - page.getDisplayHeight() * scale) / 2);
            canvas.scale(scale, scale);
        }
        picture.draw(canvas);
        canvas.restore();
    }
}
