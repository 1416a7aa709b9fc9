/*
 * Binds a PDF document to an Android viewer view: it builds the scrolling page layout, creates the
 * helper controllers, and holds the document, zoom and listener lists they share. Loading runs
 * through DocumentLoadTask and ends in onDocumentLoaded, which stores the document, computes the
 * fit zoom and notifies documentListeners; closeDocument undoes this. Zoom changes go through
 * setZoom, which passes the value to each document listener, while scroll targets go to the scroll
 * view. Saving and signing run in SaveTask off the UI thread, and links, form actions, annotation
 * components and property dialogs are chosen by instanceof chains.
 */
package com.solvalio.viewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.c.j;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.bb;
import com.solvalio.android.pdf.annotations.b.db;
import com.solvalio.android.pdf.annotations.b.gb;
import com.solvalio.android.pdf.annotations.b.hb;
import com.solvalio.android.pdf.annotations.b.jb;
import com.solvalio.android.pdf.annotations.b.m;
import com.solvalio.android.pdf.annotations.b.n;
import com.solvalio.android.pdf.annotations.b.o;
import com.solvalio.android.pdf.annotations.b.s;
import com.solvalio.android.pdf.annotations.b.t;
import com.solvalio.android.pdf.annotations.b.x;
import com.solvalio.android.pdf.annotations.b.y;
import com.solvalio.android.pdf.e.p;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.core.DrawingToolHost;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.props.FreeTextPropsDialog;
import com.solvalio.notes.dialogs.props.InkPropsDialog;
import com.solvalio.notes.dialogs.props.LinePropsDialog;
import com.solvalio.notes.dialogs.props.MarkupPropsDialog;
import com.solvalio.notes.dialogs.props.NotePropsDialog;
import com.solvalio.notes.dialogs.props.OvalPropsDialog;
import com.solvalio.notes.dialogs.props.PolygonPropsDialog;
import com.solvalio.notes.dialogs.props.PolylinePropsDialog;
import com.solvalio.notes.dialogs.props.RectanglePropsDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentStamp;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.impl.ButtonComponent;
import com.solvalio.notes.views.annotcomps.impl.CheckBoxComponent;
import com.solvalio.notes.views.annotcomps.impl.ChoiceFieldComponent;
import com.solvalio.notes.views.annotcomps.impl.CompositeFieldComponent;
import com.solvalio.notes.views.annotcomps.impl.FieldComponent;
import com.solvalio.notes.views.annotcomps.impl.FreeTextComponent;
import com.solvalio.notes.views.annotcomps.impl.InkComponent;
import com.solvalio.notes.views.annotcomps.impl.MarkupComponent;
import com.solvalio.notes.views.annotcomps.impl.NoteAnnotComponent;
import com.solvalio.notes.views.annotcomps.impl.TextFieldComponent;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.PageRenderer;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.ui.dialogs.FileChooserDialog;
import com.solvalio.viewer.ui.dialogs.SaveAsDialog;
import com.solvalio.viewer.ui.dialogs.SigningDialog;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.PageViewOverlay;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.impl.ReadOnlyNoteComponent;
import com.solvalio.viewer.views.scroll.ZoomableScrollViewImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The controller is its own password provider, document listener, change listener and page
 * navigator: reloadDocument passes this instance as IPassword, and init registers it in both
 * listener lists.
 */
public class ViewerController implements IPassword, DocumentListener, DocumentChangeListener, PageNavigator {
	protected FormController formController;
	protected QPDFViewerView m_ViewerView;
	protected DrawingToolManager m_DrawingToolManager;
	protected ToolHandler toolHandler;
	protected PageLayout pageManager;
	protected PageRenderer m_Renderer;
	/**
	 * Created in init and never replaced; listeners are notified in insertion order.
	 */
	protected Vector<DocumentListener> documentListeners;
	/**
	 * Created lazily by addDocumentChangeListener. Its entries are attached to a document only in
	 * onDocumentLoaded and reloadDocument, so a listener added later is not attached to a document
	 * that is already open.
	 */
	protected Vector<DocumentChangeListener> documentChangeListeners;

	private boolean editable;
	/**
	 * Zoom at which the widest page fills the usable view width; recomputed by updateFitZoom.
	 */
	private float fitZoom;
	/**
	 * Current scale factor. setZoom changes it and notifies listeners; onDocumentLoaded assigns it
	 * directly without notifying them.
	 */
	private float zoom;
	/**
	 * Hand-off slot between the password dialog on the UI thread and the thread blocked in
	 * getPasswords, guarded by this object's monitor.
	 */
	private String password = "";
	/**
	 * Together with the next flag, limits the licence warnings to once per opened document;
	 * documentOpened resets both.
	 */
	private boolean warnedUnlicensedViewer = false;
	private boolean warnedUnlicensedEditor = false;

	boolean renderEnabled = true;
	com.solvalio.viewer.views.scroll.ScrollView scrollView;
	private LinearLayout pageLayout;
	private ScrollViewWrapper scrollWrapper;
	private PageViewOverlay pageViewOverlay;
	/**
	 * Null while no document is open; most methods call getDocument2 without a null check and so
	 * need a document to be loaded.
	 */
	private PDFDocument document = null;

	/**
	 * The viewer view must be set before init, because initLayout adds the page layout and scroll
	 * views to it.
	 */
	public ViewerController(QPDFViewerView viewerView, boolean isEditable) {
		this.m_ViewerView = viewerView;
		this.editable = isEditable;
		init();
	}

	/**
	 * The single parameter is the target path. The flag and signing fields are set on the instance
	 * before execute; onPreExecute and onPostExecute run on the UI thread and doInBackground on a
	 * worker thread.
	 */
	public class SaveTask extends AsyncTask<String, Void, Void> {
		public boolean m_FlattenFields = false;
		public boolean m_FlattenAnnots = false;
		public boolean m_FullOverwrite = false;

		/**
		 * When this and signatureField are both non-null, performSave signs into the target path
		 * instead of copying; signAndSave sets both.
		 */
		private SigningInformation signingInfo;
		private SignatureField signatureField;
		private ProgressDialog progressDialog;
		/**
		 * Set only by saveCopyAndReload; it stays null for an in-place save, and onPostExecute
		 * uses that to choose which name and path to report.
		 */
		private String savedPath;
		private String originalPath;
		/**
		 * Any Throwable from doInBackground is kept here and reported by onPostExecute on the UI
		 * thread, because the worker thread cannot show dialogs.
		 */
		private Throwable error;

		/**
		 * Writes a copy to path and then reopens the document from that copy, so the viewer
		 * continues on the new file and savedPath names it in the result message.
		 */
		private void saveCopyAndReload(String path) throws IOException, PDFException {
			savedPath = path;
			performSave(path);
			reloadDocument(path);
		}

		/**
		 * Page views are reset before writing so none keep rendering from the document while it is
		 * written out.
		 */
		private void performSave(String path) throws IOException, PDFException {
			m_Renderer.resetPageViews();
			if (signingInfo != null && signatureField != null) {
				getDocument2().signDocument(signatureField, signingInfo, path);
			} else {
				getDocument2().saveCopy(path);
			}
		}

		/**
		 * Writes to path, drops the open document, renames the written file onto the original file
		 * and reopens from the original path. A document with no backing file cannot be
		 * overwritten this way and fails with a PDFException.
		 */
		private void saveOverwrite(String path) throws IOException, PDFException {
			File origFile = getDocument2().getFile();
			if (origFile == null) {
				throw new PDFException("error saving");
			} else {
				performSave(path);
				setPdfDocument(null);
				new File(path).renameTo(origFile);

				reloadDocument(origFile.getPath());
			}
		}

		/**
		 * Detaches every page view from its old page before opening the file, then reattaches the
		 * views by index to the new document's pages. The loops read the page manager's count, so
		 * they expect the reopened file to have as many pages as the old one.
		 */
		private void reloadDocument(String path) throws PDFException {
			setPdfDocument(null);

			for (int i = 0; i < getPageManager().getPageCount2(); i++) {
				getPageManager().getPageView(i).setPage(null);
			}

			PDFDocument doc = openDocument(this.initSource(path), ViewerController.this, getActivity());
			setPdfDocument(doc);

			// The new document object carries no change listeners, so each registered one is
			// attached again, including this controller, which init adds.
			if (documentChangeListeners != null) {
				for (DocumentChangeListener changeListener : documentChangeListeners) {
					doc.addDocumentListener(changeListener);
				}
			}

			for (int i = 0; i < getPageManager().getPageCount2(); i++) {
				getPageManager().getPageView(i).setPage(doc.getPage(i));
			}

			if (signatureField != null && signingInfo != null) {
				// postInvalidate is used because this runs on the background thread, where
				// invalidate may not be called.
				scrollView.postInvalidate();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Flattening happens before any save branch so that the flattened content is what
				// gets written.
				if (m_FlattenFields) {
					getDocument2().flattenFields(false, false);
				}

				if (m_FlattenAnnots) {
					for (int i = 0; i < getDocument2().getPageCount(); i++) {
						getDocument2().getPage(i).flattenAnnotations(true);
					}
				}

				// Three cases: full overwrite through a temporary path, a copy when params holds
				// an entry that p.f does not flag, otherwise saveDocument on the current source.
				if (m_FullOverwrite) {
					saveOverwrite(params[0]);
				} else if (params.length > 0 && !p.f((Object) params[0])) {
					saveCopyAndReload(params[0]);
				} else { // Overwrite the original file.
					getDocument2().saveDocument();
				}

				// Flattening changed page content, so cached renderings are dropped and redrawn.
				if (m_FlattenAnnots || m_FlattenFields) {
					/* Restart the renderer since we modified the document */
					m_Renderer.resetAndRender();
				}
			} catch (Throwable e) {
				error = e;
			}

			return null;
		}

		/**
		 * Overridable factory for the source that reloadDocument reopens from; by default a plain
		 * file path.
		 */
		protected PDFSource initSource(String source) throws PDFException {
			return new FilePDFSource(source);
		}

		@Override
		protected void onPostExecute(Void v) {
			// A failure while dismissing the progress dialog is ignored so that the result is
			// still reported.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}

			if (error != null) {
				ViewerUtils.showError(getActivity(), error);
			} else {
				if (!p.f((Object) savedPath)) {
					ViewerUtils.showMessage(getActivity(), j.b("savedas") + ": " + savedPath);
				} else {
					ViewerUtils.showMessage(getActivity(), j.b("savedas") + ": " + getDocument2().getPDFSource().getName());
				}

				// For an in-place save savedPath is null and the current source path is scanned
				// instead, so the media scanner learns of the changed file.
				String updatePath = savedPath == null ? getDocument2().getPDFSource().getPath() : savedPath;
				MediaScannerConnection.scanFile(getActivity(), new String[] { updatePath }, null, null);

				// Notify listeners the document was saved.
				for (DocumentListener docListener : documentListeners) {
					// Listeners receive the path captured in onPreExecute, i.e. the file the
					// document came from, even when a copy was written.
					docListener.documentSaved(originalPath);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Captured before saving because a copy save reopens from the new path, after which
			// the source reports that path instead.
			originalPath = getDocument2().getPDFSource().getPath();

			m_ViewerView.clearAnnotationSelection();

			/* Show the progress dialog */
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(j.b("savingdocument"));
			// Not cancelable: the save keeps running regardless, and this keeps the dialog up
			// until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Returns null when the licence check fails or when no branch matches the annotation's type.
	 * Form fields and other annotations each have their own licence check, and each warning is
	 * shown once until documentOpened resets its flag.
	 */
	private AnnotComponent createEditableComponent(com.solvalio.android.pdf.annotations.b.b_2 annot, PDFPageView pv) {
		AnnotComponent annotComp = null;

		if (annot instanceof o) { // Form fields
			// A field whose lb() is non-null gets a CompositeFieldComponent before the
			// field-editing licence is checked, so this case is never blocked by that check.
			if (annot instanceof n && ((com.solvalio.android.pdf.form.b.b_2) ((n) annot).getField()).lb() != null) {
				annotComp = new CompositeFieldComponent(annot, pv);
			} else {
				// Without field-editing rights the warning is shown on the first attempt only and
				// no component is created.
				if (!ViewerUtils.canEditFields(pv.getPage().getDocument())) {
					if (!warnedUnlicensedEditor) {
						ViewerUtils.warnCannotEditFields(m_ViewerView.getActivity());
						warnedUnlicensedEditor = true;
					}
				} else if (annot instanceof com.solvalio.android.pdf.annotations.b.c) {
					annotComp = new CheckBoxComponent(annot, pv);
				} else if (annot instanceof com.solvalio.android.pdf.annotations.b.j || annot instanceof s) {
					annotComp = new ButtonComponent(annot, pv);
				} else if (annot instanceof t) {
					annotComp = new TextFieldComponent(annot, pv);
				} else if (annot instanceof x) {
					annotComp = new ChoiceFieldComponent(annot, pv);
				} else if (annot instanceof n) {
					annotComp = new FieldComponent(annot, pv);
				}
			}
		} else {
			// Without annotation-editing rights the warning likewise appears once and null is
			// returned.
			if (!ViewerUtils.canEditAnnotations(pv.getPage().getDocument())) {
				if (!warnedUnlicensedViewer) {
					ViewerUtils.warnCannotEditAnnotations(m_ViewerView.getActivity());
					warnedUnlicensedViewer = true;
				}
			} else if (annot instanceof jb) {
				annotComp = new InkComponent(annot, pv);
			} else if (annot instanceof bb) {
				annotComp = new FreeTextComponent(annot, pv);
			} else if (annot instanceof db || annot instanceof com.solvalio.android.pdf.annotations.b.d
					|| annot instanceof com.solvalio.android.pdf.annotations.b.h || annot instanceof gb) {
				annotComp = new ShapeComponent(annot, pv);
			} else if (annot instanceof com.solvalio.android.pdf.annotations.b.g) {
				annotComp = new AnnotComponentStamp(annot, pv);
			} else if (annot instanceof m) {
				annotComp = new NoteAnnotComponent(annot, pv);
			} else if (annot instanceof y) {
				annotComp = new MarkupComponent(annot, pv);
			}
		}

		return annotComp;
	}

	/**
	 * Computes the new zoom as zoom times multiplier, clamps it, and scrolls so that the focus
	 * point (or the screen centre if none) lands in the view centre. Example: zoom 1.0 and
	 * multiplier 1.5 give 1.5; if getDividerHeight returns 1.2 the new zoom becomes 1.2.
	 */
	private void zoomAroundPoint(PointF focusPoint, float multiplier) {
		float newZoom = zoom * multiplier;

		PDFDocument document = getDocument2();
		if (document != null) {
			// no need to do anything if there's no multiplier, or if there's
			// no document at all.
			if (multiplier != 1.0f) {
				// When zooming in, the page manager's getDividerHeight value is the upper bound;
				// when zooming out, getPageSpacing is the lower bound.
				if (multiplier > 1.0f && newZoom > getPageManager().getDividerHeight()) {
					newZoom = getPageManager().getDividerHeight(); // the max
				}

				if (multiplier < 1.0f && newZoom < getPageManager().getPageSpacing()) {
					newZoom = getPageManager().getPageSpacing(); // the min
				}

				// Clamping can leave the zoom unchanged (for example, already at the bound); then
				// nothing is scrolled.
				if (newZoom != zoom) // if we've actually changed the zoom.
				{
					PointF targetPoint;

					// The target is content offset times multiplier minus half the view. Example:
					// scrollX 100 and width 400 give centre 300; with multiplier 2 the new scrollX
					// target is 600 - 200 = 400.
					if (focusPoint == null) {
						/*
						 * no point given, default to the center of the screen.
						 */
						float absoluteCenterX = getScrollView().getScrollX() + (m_ViewerView.getWidth() / 2);
						float absoluteCenterY = getScrollView().getScrollY() + (m_ViewerView.getHeight() / 2);

						float targetX = (absoluteCenterX * multiplier) - (m_ViewerView.getWidth() / 2);
						float targetY = (absoluteCenterY * multiplier) - (m_ViewerView.getHeight() / 2);

						targetPoint = new PointF(targetX, targetY);
					} else {
						/*
						 * target the given point.
						 */

						float absoluteTargetX = getScrollView().getScrollX() + focusPoint.x;
						float absoluteTargetY = getScrollView().getScrollY() + focusPoint.y;

						// The focused content point is scaled and placed in the view centre, not
						// kept under the touch position.
						float newTargetX = (absoluteTargetX * multiplier) - (m_ViewerView.getWidth() / 2);
						float newTargetY = (absoluteTargetY * multiplier) - (m_ViewerView.getHeight() / 2);

						targetPoint = new PointF(newTargetX, newTargetY);
					}

					setZoomAt(newZoom, targetPoint);
				}
			}
		}

		// Runs even without a document or zoom change, so the toolbar buttons always match the
		// current zoom.
		updateZoomButtons();
	}

	/**
	 * Read-only mode: form fields (o) get no component at all, notes get a read-only note
	 * component, and every other annotation gets a plain AnnotComponent.
	 */
	private AnnotComponent createViewComponent(com.solvalio.android.pdf.annotations.b.b_2 annot, PDFPageView pv) {
		AnnotComponent annotComp = null;

		if (annot instanceof m) {
			annotComp = new ReadOnlyNoteComponent(annot, pv);
		} else if (annot instanceof o) {
			annotComp = null;
		} else {
			annotComp = new AnnotComponent(annot, pv);
		}

		return annotComp;
	}

	/**
	 * A name beginning with '/' is resolved under ViewerUtils.getRootDirectory(); any other name
	 * is resolved against the open document's folder, and yields null if the document has no file.
	 * The result is also null when the resolved path leaves its base folder.
	 */
	private File resolveFile(String filename) {
		File file = null;
		File base = null;
		if (filename.startsWith("/")) {
			// Paths starting with '/' are relative to the root directory
			String root = ViewerUtils.getRootDirectory().getAbsolutePath();
			base = new File(root + "/");
			file = new File(root + "/" + filename);
		} else {
			if (getDocument2().getFile() != null) {
				String parent = getDocument2().getFile().getParent();
				base = new File(parent + "/");
				file = new File(parent + "/" + filename);
			}
		}
		// Example: a relative name such as ../other.pdf canonicalises outside the document's
		// folder and is rejected, leaving null.
		if (file != null && !isWithinFolder(base, file)) {
			file = null;
		}
		return file;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first; an IOException
	 * counts as outside.
	 */
	private static boolean isWithinFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so that a base of /docs does not accept /docs2/a.pdf as
			// being inside it.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Synchronized so it can notify the thread waiting in getPasswords, which has released this
	 * monitor while it waits.
	 */
	private synchronized void setPassword(String pwd) {
		password = pwd;
		notify();
	}

	/**
	 * Scale at which the tallest page fits the view height. Example: view height 800 and tallest
	 * page 1000 give 0.8. The document must have at least one page, because page 0 is always read.
	 */
	private float computeFitHeightZoom() {
		PDFDocument doc = getDocument2();
		float maxHeight = doc.getPage(0).getDisplayHeight();
		int pageCount = doc.getPageCount();

		if (pageCount > 1) {
			for (int i = 1; i < pageCount; i++) {
				maxHeight = Math.max(maxHeight, doc.getPage(i).getDisplayHeight());
			}
		}

		return m_ViewerView.getHeight() / maxHeight;
	}

	/**
	 * The selection is read when the dialog is dismissed; an empty selection loads nothing.
	 */
	public void showFileChooser() {
		Vector<String> extensions = new Vector<String>();
		extensions.add("pdf");

		final FileChooserDialog fileChooser = new FileChooserDialog(getActivity(), extensions);

		fileChooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String filePath = fileChooser.getSelectedFile();
				if (!ViewerUtils.isEmpty(filePath)) {
					loadFile(filePath);
				}
			}
		});

		fileChooser.show();
	}

	protected PDFDocument createEmptyDocument() throws PDFException {
		return new PDFDocument();
	}

	/**
	 * Overridable factory; reloadDocument opens through it after a save.
	 */
	protected PDFDocument openDocument(PDFSource source, IPassword passwordProvider, Activity ctx) throws PDFException {
		return new PDFDocument(source, passwordProvider, ctx);
	}

	public PDFDocument openDocumentFile(String filename, IPassword passwordProvider) throws PDFException {
		return new PDFDocument(filename, passwordProvider);
	}

	/**
	 * The viewer must be a QPDFNotesView, or the cast throws ClassCastException.
	 */
	public AnnotContextMenuDialog createContextMenuDialog(AnnotComponent annotComp) {
		AnnotContextMenuDialog dlg = new AnnotContextMenuDialog((QPDFNotesView) m_ViewerView, annotComp);
		dlg.setOwnerActivity(m_ViewerView.getActivity());
		return dlg;
	}

	/**
	 * Returns null for annotation types that have no properties dialog here. showOnlyAP is passed
	 * through unchanged to whichever dialog is built.
	 */
	public AnnotationPropsDialog createPropsDialog(AnnotComponent annotComp, boolean showOnlyAP) {
		AnnotationPropsDialog dlg = null;

		Annotation annot = annotComp.getAnnot();

		if (annot instanceof db) {
			dlg = new RectanglePropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof com.solvalio.android.pdf.annotations.b.d) {
			dlg = new OvalPropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof jb) {
			dlg = new InkPropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof gb) {
			gb polyAnn = (gb) annot;
			// A polygon-like annotation gets the polyline dialog when its ld() is true, and the
			// polygon dialog otherwise.
			if (polyAnn.ld()) {
				dlg = new PolylinePropsDialog(getActivity(), annotComp, showOnlyAP);
			} else {
				dlg = new PolygonPropsDialog(getActivity(), annotComp, showOnlyAP);
			}
		} else if (annot instanceof m) {
			dlg = new NotePropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof bb) {
			dlg = new FreeTextPropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof com.solvalio.android.pdf.annotations.b.h) {
			dlg = new LinePropsDialog(getActivity(), annotComp, showOnlyAP);
		} else if (annot instanceof y) {
			dlg = new MarkupPropsDialog(getActivity(), annotComp, showOnlyAP);
		}

		return dlg;
	}

	/**
	 * The source file is passed only when the document comes from a FilePDFSource; for other
	 * sources the dialog gets null.
	 */
	protected SigningDialog createSigningDialog(SignatureField signatureField, SigningInformation signingInfo, File dlgFolder, String newFileName) {
		File srcFile = null;
		if (getDocument2().getPDFSource() instanceof FilePDFSource) {
			srcFile = new File(getDocument2().getPDFSource().getPath());
		}
		return new SigningDialog(signatureField, signingInfo, this, dlgFolder, newFileName, srcFile);
	}

	/**
	 * Hidden annotations get no component. Links get a LinkComponent whether or not editing is
	 * enabled; other annotations use the editable or the read-only factory depending on
	 * isEditable.
	 */
	public AnnotComponent createComponent(Annotation annot, View pv) {
		AnnotComponent annotComp = null;

		if (!annot.isHidden()) {
			if (annot instanceof hb) {
				annotComp = new LinkComponent((com.solvalio.android.pdf.annotations.b.b_2) annot, (PDFPageView) pv);
			} else if (isEditable()) {
				annotComp = createEditableComponent((com.solvalio.android.pdf.annotations.b.b_2) annot, (PDFPageView) pv);
			} else {
				annotComp = createViewComponent((com.solvalio.android.pdf.annotations.b.b_2) annot, (PDFPageView) pv);
			}
		}

		// Note components: if hc() is true on the note, it is reset with d(false); otherwise the
		// new component gets doubleTap(null) immediately.
		if (annotComp instanceof NoteAnnotComponent || annotComp instanceof ReadOnlyNoteComponent) {
			// Either reset the annotation's flag or open the new component right away.
			if (((m) annotComp.getAnnot()).hc()) {
				((m) annotComp.getAnnot()).d(false);
			} else {
				annotComp.doubleTap(null);
			}
		}

		return annotComp;
	}

	/**
	 * The zoom is applied and listeners are notified first, then the scroll view moves to the
	 * given content offset. A null point changes only the zoom.
	 */
	public void setZoomAt(float zoom, PointF czZoomPoint) {
		setZoom(zoom);

		// Clamping is turned back on right after the scroll, so later scrolls stay bounded.
		if (czZoomPoint != null) {
			// Disable clamping while scrolling to the zoom point.
			getScrollView().setShouldClamp(false);

			getScrollView().scrollToOnZoom((int) czZoomPoint.x, (int) czZoomPoint.y);

			// Re-enable clamping.
			getScrollView().setShouldClamp(true);
		}
	}

	public void scrollToPosition(int x, int y) {
		this.scrollView.scrollTo(x, y);
	}

	/**
	 * pg -1 means no destination, and nothing happens. zoomType 4 with a positive zoom applies
	 * that zoom, types 1 and 3 use computeFitHeightZoom, type 2 uses fitZoom, and any other type
	 * keeps the current zoom before scrolling to the page offset.
	 */
	public void gotoDestination(int pg, int x, int y, int zoomType, float zoom) {
		if (pg != -1) {
			if (zoomType == 4 && zoom > 0) {
				setZoom(zoom);
			} else if (zoomType == 1 || zoomType == 3) {
				setZoom(computeFitHeightZoom());
			} else if (zoomType == 2) {
				setZoom(fitZoom);
			}

			getPageManager().scrollToPageOffset(pg, x, y);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (getDocument2() == null) {
			return;
		}

		// Scroll position and zoom are captured before relayout, because the posted runnable runs
		// after the view takes its new size.
		final int scrollY = getScrollView().getScrollY();
		final float lastZoom = zoom;

		m_ViewerView.requestLayout();

		m_ViewerView.post(new Runnable() {
			@Override
			public void run() {
				updateFitZoom();
				setZoomAt(fitZoom, null);
				// The vertical scroll is rescaled by the zoom ratio; for example scrollY 1000
				// going from zoom 1.0 to 0.5 becomes 500. zoom has already been updated by
				// setZoomAt above.
				getScrollView().scrollTo(0, (int) (scrollY * zoom / lastZoom));
			}
		});
	}

	/**
	 * Uses the same 0.75 factor that updateZoomButtons checks against the lower bound.
	 */
	public void zoomOut(PointF focusPoint) {
		zoomAroundPoint(focusPoint, 0.75f);
	}

	public void addDocumentChangeListener(DocumentChangeListener docllistener) {
		if (documentChangeListeners == null) {
			documentChangeListeners = new Vector<DocumentChangeListener>();
		}

		documentChangeListeners.add(docllistener);
	}

	/**
	 * When p.d reports a match between the current source path and filePath, only a message is
	 * shown; signing always writes to a different file through SaveTask.
	 */
	public void signAndSave(SigningInformation signingInfo, SignatureField sigField, String filePath) {
		if (p.d(getDocument2().getPDFSource().getPath(), filePath)) {
			ViewerUtils.showMessage(getActivity(), j.b("CannotSaveSignedDocument"));
		} else {
			SaveTask task = new SaveTask();
			task.signatureField = sigField;
			task.signingInfo = signingInfo;
			task.execute(filePath);
		}
	}

	/**
	 * Suggests a file name beside the source file. Example: report.pdf becomes report_signed.pdf;
	 * if p.f flags the name it becomes signed.pdf; names without a lowercase .pdf ending are kept
	 * as they are.
	 */
	public void signDocument2(SignatureField sigField, SigningInformation signingInfo) {
		String filename = getDocument2().getPDFSource().getName();
		String path = getDocument2().getPDFSource().getPath();
		File dlgFolder = null;
		if (!p.f((Object) path)) {
			File srcFile = new File(path);
			if (srcFile != null && srcFile.exists()) {
				dlgFolder = srcFile.getParentFile();
			}
		}
		if (p.f((Object) filename)) {
			filename = "signed.pdf";
		} else if (filename.endsWith(".pdf")) {
			filename = filename.substring(0, filename.length() - 4) + "_signed.pdf";
		}
		createSigningDialog(sigField, signingInfo, dlgFolder, filename).show();
	}

	/**
	 * A zoom of -1 or 0 means "use fit zoom", which newDocument relies on by passing -1. Fit zoom
	 * is computed after the document is stored, because updateFitZoom reads it through
	 * getDocument2.
	 */
	public void onDocumentLoaded(PDFDocument document, float zoom) {
		setPdfDocument(document);

		if (documentChangeListeners != null) {
			for (DocumentChangeListener changeListener : documentChangeListeners) {
				document.addDocumentListener(changeListener);
			}
		}

		updateFitZoom();
		if (zoom == -1 || zoom == 0) {
			this.zoom = fitZoom;
		} else {
			this.zoom = zoom;
		}

		// Pages are counted from 1 here; closeDocument sets 0 when no document is open.
		pageManager.setCurrentPage(1);

		/*
		 * Let all the listeners know that the document has been opened.
		 */
		for (DocumentListener listener : documentListeners) {
			listener.documentOpened();
		}

		// We get a new document. We should now check if the zoom buttons can be enabled or not.
		updateZoomButtons();
	}

	/**
	 * Dispatches on the action's type; types not listed are ignored. URL handling catches any
	 * Throwable, such as a missing activity for the intent, and shows it as an error.
	 */
	public void handleAction(Action action) {
		if (action instanceof URLAction) {
			try {
				String urlSt = ((URLAction) action).getURL();

				// The seven-character mailto: prefix is stripped, and the rest is sent as the
				// recipient of a chooser-based send intent; an empty rest does nothing.
				if (urlSt.startsWith("mailto:")) {
					String email = urlSt.substring(7, urlSt.length());

					if (!ViewerUtils.isEmpty(email)) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

						getActivity().startActivity(Intent.createChooser(sendIntent, "Email"));
					}
				} else {
					if (!urlSt.startsWith("http://") && !urlSt.startsWith("https://")) {
						urlSt = "http://" + urlSt;
					}
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(urlSt));

					getActivity().startActivity(browserIntent);
				}
			} catch (Throwable th) {
				ViewerUtils.showError(getActivity(), th);
			}
		} else if (action instanceof GotoPageAction) {
			GotoPageAction gotoAction = (GotoPageAction) action;

			// The page index counts from 0, and gotoDestination counts from 1, so 1 is added.
			int pg = gotoAction.getPage().getPageIndex() + 1;

			int y = gotoAction.getY();
			int x = gotoAction.getX();
			gotoDestination(pg, x, y, gotoAction.getZoomMode(), (float) gotoAction.getScale());
		} else if (action instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction remotegoto = (GotoPageRemoteAction) action;
			String filename = remotegoto.getFileName();

			File f = resolveFile(filename);

			if (f != null && f.exists()) {
				// The remote page number is passed as given; LaunchAction opens the file with page
				// 0.
				int pagenum = remotegoto.getPageNumber();
				openFileAtPage(f.getPath(), pagenum);
			} else {
				ViewerUtils.showErrorMessage(getActivity(), j.b("cannotlocate") + ": " + filename);
			}
		} else if (action instanceof LaunchAction) {
			LaunchAction launch = (LaunchAction) action;
			String filename = launch.getFileName();

			File f = resolveFile(filename);

			if (f != null && f.exists()) {
				openFileAtPage(f.getPath(), 0);
			} else {
				ViewerUtils.showErrorMessage(getActivity(), j.b("") + ": " + filename);
			}
		} else if (action instanceof ResetForm) {
			AcroForm acroform = getDocument2().getAcroForm();
			if (acroform != null) {
				try {
					acroform.resetFields();
					// Field values changed in the document, so visible pages are redrawn to show
					// the reset.
					getRenderer().renderVisiblePages();
				} catch (PDFException pe) {
					com.solvalio.android.e.b_2.b(pe);
					ViewerUtils.showErrorMessage(getActivity(), pe.getMessage());
				}
			}
		} else if (action instanceof SubmitFormAction) {
			try {
				com.solvalio.android.pdf.e.bb listener = new com.solvalio.android.pdf.e.bb(this);
				com.solvalio.android.pdf.form.b.l.b((SubmitFormAction) action, getDocument2().getAcroForm(), listener, PDFDocument.getVersion(), getActivity());
			} catch (PDFException pe) {
				ViewerUtils.showErrorMessage(getActivity(), pe.getMessage());
			}
		}
	}

	public void setDrawingTool(AnnotDrawingTool tool) {
		m_DrawingToolManager.setDrawingTool(tool);
	}

	/**
	 * The OK button clamps the entry to 1..page count, e.g. 0 becomes 1 and 999 in a 20-page
	 * document becomes 20. Empty or non-numeric input leaves the page unchanged.
	 */
	public void showPageNumberDialog(final PageNavigator pn) {
		if (getDocument2() == null) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setImeOptions(EditorInfo.IME_ACTION_GO);
		input.setText("" + getCurrentPage());
		input.selectAll();

		alert.setView(input);

		// Do not show a title.
		alert.setTitle(null);

		alert.setMessage(j.b("enterpagenumber") + ": ");
		alert.setIcon(null);// Do not show an icon.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				if (value != null && value.toString() != null) {
					boolean isEmptyString = value.toString().equals("");

					try {
						if (!isEmptyString) {
							int page = Integer.parseInt(value.toString());

							if (page < 1) { // In case value entered is zero or negative jump to first page.
								page = 1;
							} else if (page > getDocument2().getPageCount()) { // Value should not be greater than pageCount
								page = getDocument2().getPageCount(); // In case value entered is greater than pageCount jump to last page.
							}

							pn.gotoPage(page);
						}
					} catch (Exception e) {
						// Don't change the current page if the edit text does not contain a number.
					}
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		final AlertDialog alertDialog = alert.show();
		alertDialog.setCanceledOnTouchOutside(true);

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Editable value = input.getText();
				boolean ok = false;

				// The keyboard Go action parses and navigates with the raw number, then dismisses
				// the dialog.
				if (actionId == EditorInfo.IME_ACTION_GO && value != null && value.toString() != null && !value.toString().equals(""))
				{
					try {
						int page = Integer.parseInt(value.toString());
						pn.gotoPage(page);

						alertDialog.dismiss();
					} catch (Exception e) {
						// Don't change the current page if the edit text does not contain a number.
					}
					// Any non-empty Go action counts as handled, even when parsing failed, so the
					// keyboard does not process it further.
					ok = true;
				}

				return ok;
			}
		});

		// Posted so the soft keyboard is requested after the dialog has attached the field to a
		// window.
		input.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0, null);
			}
		});
	}

	public void addDocumentListener(DocumentListener documentListener) {
		documentListeners.add(documentListener);
	}

	public void setPageViewOverlay(PageViewOverlay overlay) {
		pageViewOverlay = overlay;
	}

	protected void showSaveDialog(File dlgFolder, String filename) {
		new SaveAsDialog(this, dlgFolder, filename).show();
	}

	public void loadFromStream(InputStream iStream) {
		new DocumentLoadTask(this).execute(iStream);
	}

	/**
	 * A null path tells SaveTask to save over the source; the branch taken there depends on p.f
	 * for that null entry.
	 */
	public void saveTo(String filePath) {
		// filePath may be null if we should overwrite.
		if (p.d(getDocument2().getPDFSource().getPath(), filePath)) {
			filePath = null; // overwrite
		}
		new SaveTask().execute(filePath);
	}

	public void openFileAtPage(String filePath, int pages) {
		new DocumentLoadTask(pages, this).execute(filePath);
	}

	public void openFileWithCallback(String filePath, com.solvalio.android.c.f cb) {
		new DocumentLoadTask(cb, this).execute(filePath);
	}

	/**
	 * Example: zoom 2.0 gives 0.5; a zoom of 0 gives Infinity under float division.
	 */
	public float getInverseZoom() {
		return 1.0f / zoom;
	}

	public boolean isToolActive() {
		return m_DrawingToolManager.isActive();
	}

	/**
	 * Every document listener is notified, this controller included, whose zoomChanged does
	 * nothing.
	 */
	public void setZoom(float newZoom) {
		zoom = newZoom;
		for (DocumentListener l : documentListeners) {
			l.zoomChanged(zoom);
		}
	}

	/**
	 * At fit zoom the multiplier 2/zoom yields a zoom of 2.0 (e.g. fitZoom 0.8 gives multiplier
	 * 2.5); at any other zoom it returns to fitZoom. Both results still pass through the clamping
	 * in zoomAroundPoint.
	 */
	public void toggleZoom(PointF focusPoint) {
		if (zoom == fitZoom) {
			zoomAroundPoint(focusPoint, 2.0f / zoom);
		} else {
			zoomAroundPoint(focusPoint, fitZoom / zoom);
		}
	}

	public void invalidateRegion(Rect inRect, PDFPageView pv) {
		m_Renderer.renderIntersecting(inRect, pv);
	}

	public void setPdfDocument(PDFDocument document) {
		this.document = document;
	}

	public void loadFile(final String filePath) {
		new DocumentLoadTask(this).execute(filePath);
	}

	/**
	 * Toggles only the drawing tool manager and scrolling; the editable flag given to the
	 * constructor, which picks component types, stays as it was.
	 */
	public void setEditable(boolean editable) {
		m_DrawingToolManager.setActive(editable);
		scrollView.setCanScroll(editable);
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Fit zoom is the usable view width over the widest page's display width. Example: width 1080,
	 * a left toolbar 100 wide and a widest page of 612 give (1080 - 200) / 612 ≈ 1.44.
	 */
	public void updateFitZoom() {
		PDFDocument doc = getDocument2();

		if (doc != null) {
			float maxWidth = doc.getPage(0).getDisplayWidth();
			int pageCount = doc.getPageCount();
			if (pageCount > 1) {
				for (int i = 1; i < pageCount; i++) {
					maxWidth = Math.max(maxWidth, doc.getPage(i).getDisplayWidth());
				}
			}

			float width = m_ViewerView.getWidth();

			if (getActivity() != null && m_ViewerView.getToolbarLocation() == Location.LEFT){
				//The toolbar is on its side so fit to the view width taking into account the width of the toolbar.
				int toolbarWidth = m_ViewerView.getToolbar().getWidth();
				fitZoom = (width - (toolbarWidth*2)) / maxWidth;
			}else{
				fitZoom = width / maxWidth;
			}

			// A view not yet measured has width 0, which would give a zero zoom; 1.0 is used
			// instead.
			if (fitZoom == 0) {
				fitZoom = 1.0f;
			}
		}
	}

	public void zoomIn(PointF focusPoint) {
		zoomAroundPoint(focusPoint, 1.5f);
	}

	public void refreshPage(PDFPageView pv) {
		m_Renderer.renderPage(pv);
	}

	public void setRenderEnabled(boolean enabled) {
		renderEnabled = enabled;
	}

	@Override
	public void zoomChanged(float newZoom) {
	}

	/**
	 * The dialog opens in the source file's folder when that file exists, and otherwise with a
	 * null folder.
	 */
	public void showSaveAsDialog() {
		String filename = getDocument2().getPDFSource().getName();
		String path = getDocument2().getPDFSource().getPath();
		File dlgFolder = null;
		if (!p.f((Object) path)) {
			File srcFile = new File(path);
			if (srcFile != null && srcFile.exists()) {
				dlgFolder = srcFile.getParentFile();
			}
		}
		showSaveDialog(dlgFolder, filename);
	}

	/**
	 * Nesting: pageLayout inside the zoomable scroll view, inside the wrapper from the viewer,
	 * inside the viewer view. The scroll view must exist before init calls setViewer on it.
	 */
	protected void initLayout() {
		pageLayout = new LinearLayout(m_ViewerView.getContext());

		pageLayout.setBackgroundColor(Color.rgb(238, 238, 238));
		pageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		pageLayout.setOrientation(LinearLayout.VERTICAL);
		pageLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		scrollView = new ZoomableScrollViewImpl(m_ViewerView.getContext());
		scrollView.setBackgroundColor(Color.rgb(238, 238, 238));
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		scrollView.addView(pageLayout);

		scrollWrapper = m_ViewerView.initScrollViewWrapper();
		scrollWrapper.setBackgroundColor(Color.rgb(238, 238, 238));

		RelativeLayout.LayoutParams childParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		childParms.addRule(RelativeLayout.CENTER_IN_PARENT);

		scrollWrapper.setLayoutParams(childParms);
		scrollWrapper.addView(scrollView);

		m_ViewerView.setBackgroundColor(Color.rgb(238, 238, 238));
		m_ViewerView.addView(scrollWrapper);
	}

	/**
	 * Each branch handles one event type: removing an annotation from its page view, adding one,
	 * removing a page with all cached tiles, or re-rendering the area of a changed form
	 * annotation. Other event types are ignored.
	 */
	@Override
	public void documentChanged(DocumentEvent e) {
		if (e.getEventType() == 10) {
			getPageManager().getPageView(e.getPageIndex()).annotDeleted((Annotation) e.getObject());
		} else if (e.getEventType() == 8) {
			getPageManager().getPageView(e.getPageIndex()).annotAdded((com.solvalio.android.pdf.annotations.b.b_2) e.getObject());
		} else if (e.getEventType() == 4) {
			pageManager.removePage(e.getPageIndex());
			// After a page is removed, indexes shift, so renderer caches and every page view's
			// tiles are cleared rather than only the removed page's.
			m_Renderer.clearForDocument(getDocument2());

			// Clear all the tiled bitmaps.
			for (int i = 0; i < getPageManager().getPageCount2(); i++) {
				getPageManager().getPageView(i).clearTiles();
			}
		}
		else if (e.getEventType() == 17) {
			// The annotation rectangle is turned into view coordinates, shifted by the page view's
			// position, and grown by 5 pixels on each side; only pages intersecting that rectangle
			// are redrawn.
			o changedAnnot = (o) e.getObject();
			RectF rect = new RectF(changedAnnot.getRectangle());

			// Convert the annotation rectangle to view coordinates.
			ViewerUtils.toViewCoordinates(rect, changedAnnot.getPage(), m_ViewerView);

			// Offset by the position of the page view.
			PDFPageView pv = m_ViewerView.getPageView(changedAnnot.getPage());
			rect.offset((float) pv.getLeft(), (float) pv.getTop());

			// We add some slop to the selection since the object may have changed in size.
			rect.set(rect.left - 5, rect.top - 5, rect.right + 5, rect.bottom + 5);

			Rect invalidRect = ViewerUtils.toRect(rect);

			m_Renderer.renderIntersecting(invalidRect, pv);
		}
	}

	/**
	 * A newly opened document may have different editing rights, so each licence warning may be
	 * shown once again.
	 */
	@Override
	public void documentOpened() {
		warnedUnlicensedViewer = false;
		warnedUnlicensedEditor = false;
	}

	@Override
	public void documentSaved(String originalDocumentPath) {
	}

	public void attachPage(PDFPageView pv) {
		m_Renderer.refreshPage(pv);
	}

	public float getFitZoom() {
		return fitZoom;
	}


	/**
	 * Order matters: each helper gets this controller, and init registers pageManager, toolHandler
	 * and m_Renderer as listeners right after this runs.
	 */
	protected void initControllers() {
		this.toolHandler = new ToolHandler(this);
		this.m_DrawingToolManager = new DrawingToolManager(this);
		this.pageManager = new ContinuousPageLayout(this);
		formController = new FormController(this);
		m_Renderer = new PageRenderer(this);
	}

	public PageViewOverlay getPageViewOverlay() {
		return pageViewOverlay;
	}

	@Override
	public void gotoPage(int pageNumber) {
		getPageManager().scrollToPageTop(pageNumber);
	}

	public Activity getActivity() {
		return m_ViewerView.getActivity();
	}

	/**
	 * Blocks the calling thread until the dialog on the UI thread stores a password, so it must
	 * not be called on the UI thread: the dialog could never be answered while that thread waits.
	 * OK stores the text, while Cancel, back and touching outside store an empty string.
	 */
	@Override
	public synchronized String[] getPasswords() {
		final ViewerController _this = this;

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setTransformationMethod(new PasswordTransformationMethod());
				alert.setView(input);
				alert.setTitle(j.b("encrypteddocument"));
				alert.setMessage(j.b("pleaseenterpassword") + ": ");
				alert.setIcon(null);// Do not show an icon.

				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						_this.setPassword("");
					}
				});

				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = input.getText();
						if (value != null && value.toString() != null) {
							_this.setPassword(value.toString());
						} else {
							_this.setPassword("");
						}
					}
				});

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_this.setPassword("");
					}
				});

				AlertDialog ad = alert.show();
				ad.setCanceledOnTouchOutside(true);
			}
		});

		// Wait until the dialog has set the password.
		try {
			// wait releases this monitor, which lets the synchronized setPassword run from the
			// dialog and call notify.
			wait();
		} catch (InterruptedException e) {
			ViewerUtils.showError(getActivity(), e);
		}

		// If the wait is interrupted, whatever the field already holds is returned. The result is
		// always a one-element array.
		return new String[] { new String(password) };
	}

	public PageRenderer getRenderer() {
		return m_Renderer;
	}

	public ToolHandler getToolHandler() {
		return toolHandler;
	}

	/**
	 * Order matters: the layout must exist before setViewer and before the touch listeners; the
	 * controllers must exist before they are added as listeners.
	 */
	protected void init() {

		initLayout();

		PDFErrorHandling.setUseSubstituteFont(true);
		PDFRenderHints.setHighlightFields(true);

		scrollView.setViewer(this);
		initControllers();
		m_ViewerView.setOnTouchListener(m_DrawingToolManager);
		pageLayout.setOnTouchListener(m_DrawingToolManager);

		// Listeners receive documentOpened, zoomChanged and documentSaved in this order: page
		// manager, tool handler, renderer, then this controller.
		documentListeners = new Vector<DocumentListener>();
		documentListeners.add(pageManager);
		documentListeners.add(toolHandler);
		documentListeners.add(m_Renderer);
		documentListeners.add(this);
		addDocumentChangeListener(this);
	}

	public DrawingToolManager getDrawingToolManager() {
		return m_DrawingToolManager;
	}

	/**
	 * Tools are told first, then the selection, pages, tools and renderer caches are cleared while
	 * the old document is still referenced, and only then is the document dropped.
	 */
	public void closeDocument() {
		notifyBeforeLoad();

		m_ViewerView.clearAnnotationSelection();

		getPageManager().clearPages();
		getToolHandler().clearDoc();
		m_Renderer.clearForDocument(getDocument2());

		// Only the wrapper's first child is kept; any views added after it are removed.
		while (getScrollWrapper().getChildCount() > 1) {
			getScrollWrapper().removeView(getScrollWrapper().getChildAt(1));
		}

		setPdfDocument(null);
		pageManager.setCurrentPage(0);

		if (m_ViewerView instanceof DrawingToolHost) {
			((DrawingToolHost) m_ViewerView).clearDrawingTool();
		}
	}

	public LinearLayout getPageLayout() {
		return pageLayout;
	}

	/**
	 * Creates a blank document with one 612 by 792 page and loads it at fit zoom. A failure shows
	 * an error after the old document has already been closed.
	 */
	public void newDocument() {
		try {
			closeDocument();

			PDFDocument doc = createEmptyDocument();
			doc.appendNewPage(612, 792);
			// The new page would mark the document as modified, so the flag is cleared.
			doc.setIsDocumentModified(false);

			onDocumentLoaded(doc, -1);
		} catch (PDFException pe) {
			ViewerUtils.showError(getActivity(), pe);
		}
	}

	/**
	 * Returns the shown dialog, or null when there is no document or when the source cannot be
	 * saved in place, in which case the Save As dialog opens instead.
	 */
	public AlertDialog promptSave () {
		AlertDialog alertDialog = null;

		if (getDocument2() != null) {
			if (!getDocument2().getPDFSource().canSave()) {
				showSaveAsDialog();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(m_ViewerView.getContext());
				alert.setMessage(getDocumentName());
				alert.setCancelable(false);
				alert.setPositiveButton(j.b("save"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveTo(null);
					}
				});
				alert.setNegativeButton(j.b("saveas"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showSaveAsDialog();
					}
				});
				alertDialog = alert.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}

		return alertDialog;
	}

	/**
	 * The new page takes the last page's display size and is appended at the end. Page layout uses
	 * a 0-based index and scrolling a 1-based number, so both use getPageCount() after the append.
	 */
	public void appendPage() {
		PDFDocument doc = m_ViewerView.getDocument();

		if (doc != null) {
			try {
				doc.appendNewPage(doc.getPage(doc.getPageCount() - 1).getDisplayWidth(), doc.getPage(doc.getPageCount() - 1).getDisplayHeight());

				pageManager.addPage(doc.getPageCount() - 1);
				if (pageManager instanceof ContinuousPageLayout) {
					((ContinuousPageLayout) pageManager).refreshLayout();
				}
				pageManager.scrollToPageTop(doc.getPageCount());
			} catch (PDFException e) {
				ViewerUtils.showError(m_ViewerView.getActivity(), e);
			}
		}
	}

	public AnnotDrawingTool getCurrentDrawingTool() {
		return m_DrawingToolManager.getCurrentDrawingTool();
	}

	public void showGotoPageDialog() {
		showPageNumberDialog(this);
	}

	public ScrollViewWrapper getScrollWrapper() {
		return scrollWrapper;
	}

	public FormController getFormController() {
		return formController;
	}

	/**
	 * Zoom is entered as a whole percentage, e.g. 150 gives 1.5, and is clamped between
	 * getPageSpacing and getDividerHeight. Zero, negative, empty or non-numeric input leaves the
	 * zoom unchanged.
	 */
	public void showZoomDialog() {
		if (getDocument2() == null) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("" + (int) (getZoom() * 100));
		input.selectAll();

		alert.setView(input);
		// Do not show a title
		alert.setTitle(null);

		alert.setMessage(j.b("enterzoompercent") + ": ");
		alert.setIcon(null);// Do not show an icon.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				if (value != null && value.toString() != null) {
					boolean isEmptyString = value.toString().equals("");
					try {
						if (!isEmptyString) {
							float enteredZoom = (Integer.parseInt(value.toString()) / 100f);

							if (enteredZoom > 0) {
								if (enteredZoom < getPageManager().getPageSpacing()) {
									enteredZoom = getPageManager().getPageSpacing();
								} else if (enteredZoom > getPageManager().getDividerHeight()) {
									enteredZoom = getPageManager().getDividerHeight();
								}

								// The point passed is the current view centre in content
								// coordinates, which setZoomAt uses as the scroll target.
								setZoomAt(enteredZoom, new PointF(getScrollView().getScrollX() + m_ViewerView.getWidth() / 2, getScrollView().getScrollY() + m_ViewerView.getHeight() / 2));
							}
						}
					} catch (Exception e) {
						// Don't change the current zoom if the edit text does not contain a number.
					}
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});

		AlertDialog ad = alert.show();
		ad.setCanceledOnTouchOutside(true);
	}

	public void stopRendering() {
		m_Renderer.renderVisiblePages();
	}

	/**
	 * Clears both the toolbar tool selection and the active drawing tool.
	 */
	public void clearTools() {
		getToolHandler().clearToolSelection();
		getDrawingToolManager().clearDrawingTool();
	}

	protected void notifyBeforeLoad() {
		toolHandler.beforeDocumentLoad();
	}

	/**
	 * Null when no document is open.
	 */
	public PDFDocument getDocument2() {
		return document;
	}

	public int getCurrentPage() {
		return pageManager.getCurrentPage();
	}

	protected CharSequence getDocumentName() {
		return getDocument2().getPDFSource().getName();
	}

	public PageLayout getPageManager() {
		return pageManager;
	}

	public boolean isEditable() {
		return editable;
	}

	public void clearCache() {
		m_Renderer.resetAndRender();
	}

	public com.solvalio.viewer.views.scroll.ScrollView getScrollView(){
		return scrollView;
	}

	/**
	 * Each button is disabled when one more step (×1.5 in, ×0.75 out) would cross the matching
	 * bound; a bound of -1 leaves that button on. Example: zoom 2.0 against an upper bound of 2.5
	 * gives 3.0, so zoom-in is disabled.
	 */
	protected void updateZoomButtons(){
		// First check if we should enable-disable the zoom in option.
		if (getPageManager().getDividerHeight() != -1) {
			if (zoom*1.5 > getPageManager().getDividerHeight()) { // We are zooming in and thus multiplying the current zoom by 1.5.
				getToolHandler().getToolbar().getIbZoomIn().setEnabled(false);
			} else {
				getToolHandler().getToolbar().getIbZoomIn().setEnabled(true);
			}
		} else {
			getToolHandler().getToolbar().getIbZoomIn().setEnabled(true);
		}

		// Next check if we should enable-disable the zoom out option.
		if (getPageManager().getPageSpacing() != -1) {
			if (zoom*0.75 < getPageManager().getPageSpacing()) { // We are zooming out and thus multiplying the current zoom by 0.75.
				getToolHandler().getToolbar().getIbZoomOut().setEnabled(false);
			} else {
				getToolHandler().getToolbar().getIbZoomOut().setEnabled(true);
			}
		} else {
			getToolHandler().getToolbar().getIbZoomOut().setEnabled(true);
		}
	}

	public QPDFViewerView getViewer() {
		return m_ViewerView;
	}

	/**
	 * The viewer view is returned as a RelativeLayout, so QPDFViewerView must extend it.
	 */
	public RelativeLayout getViewerLayout(){
		return m_ViewerView;
	}

	public String getEnableJsLabel() {
		return j.b("enablejs");
	}
}
