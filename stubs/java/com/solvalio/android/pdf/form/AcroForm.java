package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/*
 * Stand-in for com.solvalio.android.pdf.form.AcroForm of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction. The stand-in document reads no
 * forms (PDFDocument.getAcroForm() returns null).
 */
public class AcroForm {

	public void resetFields() throws PDFException {
	}
}
