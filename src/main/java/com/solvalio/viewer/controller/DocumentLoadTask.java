package com.solvalio.viewer.controller;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.c.f;
import com.solvalio.android.c.j;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.InputStream;

/**
 * Loads a document from a file path or an input stream as an AsyncTask, then
 * hands it to the controller and reports any errors
 * 
 */
public class DocumentLoadTask extends AsyncTask<Object, Void, Void> {

	/**
	 * Reference to the handler that controls the manager layer
	 */
	protected ViewerController mHandler;

	/**
	 * Exception encountered while loading the document
	 */
	protected Throwable m_Exception;

	/**
	 * Message for the exception
	 */
	protected String m_ExceptionMessage;

	/**
	 * Progress dialog shown while the document is loading
	 */
	protected ProgressDialog m_Dialog;

	/**
	 * The document that has been loaded
	 */
	protected PDFDocument m_LoadedDoc;

	/**
	 * Page to go to after the document is finished loading
	 */
	private int initialPage = -1;

	/**
	 * Target to scroll to after the document is finished loading
	 */
	private f scrollTarget = null;

	public DocumentLoadTask(ViewerController handler) {
		mHandler = handler;
	}

	public DocumentLoadTask(int initialPage, ViewerController handler) {
		this.initialPage = initialPage;
		mHandler = handler;
	}

	public DocumentLoadTask(f scrollTarget, ViewerController handler) {
		this.scrollTarget = scrollTarget;
		mHandler = handler;
	}

	@Override
	protected Void doInBackground(Object... params) {

		try {
			// Load the new document
			if (params[0] instanceof String) {
				m_LoadedDoc = initDocument((String) params[0]);
			} else if (params[0] instanceof InputStream) {
				// Load document from input stream
				m_LoadedDoc = mHandler.openDocument(new InputStreamPDFSource((InputStream) params[0]), mHandler, mHandler.getActivity());
			}
		} catch (Throwable ex) {
			m_Exception = ex;
			if (ex instanceof OutOfMemoryError) {
				m_ExceptionMessage = j.b("ranoutofmemory") + ".";
			}
		}

		return null;
	}

	/**
	 * Open the document. Parameter passed in is the file path.
	 * 
	 * @throws PDFException
	 */
	protected PDFDocument initDocument(String filePath) throws PDFException {
		return mHandler.openDocument(new FilePDFSource(filePath), mHandler, mHandler.getActivity());
	}

	/**
	 * After the document is loaded, notify the UI thread. Also handle whatever
	 * errors may have occurred while loading
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (mHandler.renderEnabled) {
			// The dialog is only created when rendering is enabled
			m_Dialog.dismiss();
		}

		try {
			if (m_Exception != null || m_LoadedDoc == null) {
				if (!ViewerUtils.isBlank(m_ExceptionMessage))
					ViewerUtils.showMessage(mHandler.getActivity(), m_ExceptionMessage);
				else if (m_Exception != null)
					ViewerUtils.showError(mHandler.getActivity(), m_Exception);
				else
					ViewerUtils.showMessage(mHandler.getActivity(), j.b("errorloading") + ".");
			} else {

				float restoreZoom = -1;

				// If a zoom is saved with the scroll target, use that
				if (scrollTarget != null && scrollTarget.b() > 0)
					restoreZoom = scrollTarget.b();

				mHandler.onDocumentLoaded(m_LoadedDoc, restoreZoom);

				// If a page number was indicated, navigate to that after the
				// document has been loaded
				if (initialPage != -1) {
					mHandler.getScrollView().post(new Runnable() {
						@Override
						public void run() {
							mHandler.getPageManager().scrollToPageTop(initialPage);
						}
					});

				} else if (scrollTarget != null) {
					// If scroll coordinates are set, calculate new top left corner
					// based on zoom at which the document was opened prior
					mHandler.getScrollView().post(new Runnable() {
						@Override
						public void run() {
							mHandler.getPageManager().scrollToPageOffset(scrollTarget.e() + 1, scrollTarget.d(), scrollTarget.c());
						}
					});
				}
			}
		} catch (Throwable x) {
			Log.e("", Log.getStackTraceString(x));
			if (x instanceof OutOfMemoryError) {
				ViewerUtils.showMessage(mHandler.getActivity(), j.b("ranoutofmemory") + ".");
			} else
				ViewerUtils.showMessage(mHandler.getActivity(), x.getMessage());
		}
	}

	@Override
	protected void onPreExecute() {
		if (mHandler.renderEnabled) {
			// Show a progress dialog while the document is loading
			m_Dialog = new ProgressDialog(mHandler.getActivity());
			m_Dialog.setMessage(j.b("loadingdocument"));
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}

		mHandler.closeDocument();
	}
}
