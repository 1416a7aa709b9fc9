package com.solvalio.android.pdf.form.b;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.e.bb;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

/*
 * Stand-in for the SDK's obfuscated form submission class
 * com.solvalio.android.pdf.form.b.l of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction. The stand-in submits nothing.
 */
public class l {

	public static void b(SubmitFormAction action, AcroForm form, bb listener, String version, Activity activity) throws PDFException {
		throw new PDFException("Form submission is not available in the PDF stand-in");
	}
}
