package com.solvalio.viewer.render;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.widget.Toast;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;

import java.io.File;

/*
 * Stand-in for com.solvalio.viewer.render.ViewerUtils of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Callers: ViewerController, ContinuousPageLayout, DocumentLoadTask.
 * Messages and errors are shown as toasts. mapToPage and toViewCoordinates
 * both turn a rectangle in PDF page space (origin bottom left, y up) into
 * the page view's pixels (origin top left) at the viewer's zoom, as their
 * callers use them. The stand-in passes no licence check, so fields and
 * annotations can't be edited.
 */
public class ViewerUtils {

	public static void showMessage(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	public static void showErrorMessage(Activity activity, String message) {
		showMessage(activity, message);
	}

	public static void showError(Activity activity, Throwable t) {
		showMessage(activity, t.getMessage() != null ? t.getMessage() : t.toString());
	}

	public static boolean canEditFields(PDFDocument document) {
		return false;
	}

	public static void warnCannotEditFields(Activity activity) {
		showMessage(activity, "Form fields can't be edited");
	}

	public static boolean canEditAnnotations(PDFDocument document) {
		return false;
	}

	public static void warnCannotEditAnnotations(Activity activity) {
		showMessage(activity, "Annotations can't be edited");
	}

	public static File getRootDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static void mapToPage(RectF rect, PDFPage page, QPDFViewerView viewer) {
		float zoom = viewer.getController().getZoom();
		float height = page.getDisplayHeight();
		rect.set(rect.left * zoom, (height - rect.top) * zoom, rect.right * zoom, (height - rect.bottom) * zoom);
		rect.sort();
	}

	public static void toViewCoordinates(RectF rect, PDFPage page, QPDFViewerView viewer) {
		mapToPage(rect, page, viewer);
	}

	public static Rect toRect(RectF rect) {
		Rect r = new Rect();
		rect.roundOut(r);
		return r;
	}
}
