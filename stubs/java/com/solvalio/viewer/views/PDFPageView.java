package com.solvalio.viewer.views;

import android.graphics.Canvas;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;

/*
 * Stand-in for com.solvalio.viewer.views.PDFPageView of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController, ContinuousPageLayout, PageRenderer,
 * PageRenderTask. It is the page's size times the zoom and paints the page
 * (a blank white page in the stand-in) itself, without tiles. setPage may
 * be called off the main thread (SaveTask's reload) and posts its updates.
 */
public class PDFPageView extends View {

	private final QPDFViewerView viewer;
	private PDFPage page;
	private float zoom;

	public PDFPageView(QPDFViewerView viewer, PDFPage page, float zoom) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.page = page;
		this.zoom = zoom;
	}

	public QPDFViewerView getViewer() {
		return viewer;
	}

	public PDFPage getPage() {
		return page;
	}

	public void setPage(PDFPage page) {
		this.page = page;
		post(new Runnable() {
			public void run() {
				requestLayout();
			}
		});
		postInvalidate();
	}

	public void zoomChanged(float zoom) {
		this.zoom = zoom;
		requestLayout();
		invalidate();
	}

	public void annotAdded(b_2 annot) {
		invalidate();
	}

	public void annotDeleted(Annotation annot) {
		invalidate();
	}

	public void clearTiles() {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (page == null) {
			setMeasuredDimension(0, 0);
		} else {
			setMeasuredDimension((int) (page.getDisplayWidth() * zoom), (int) (page.getDisplayHeight() * zoom));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (page != null) {
			canvas.save();
			canvas.scale(zoom, zoom);
			try {
				page.getIPicture().draw(canvas);
			} catch (PDFException e) {
				// Leave the page unpainted.
			}
			canvas.restore();
		}
	}
}
