package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for com.solvalio.android.pdf.source.PDFSource of the Solvalio PDF
 * SDK, which no registry serves. Callers: ViewerController, and PDFDocument,
 * which reads the PDF through getInputStream().
 */
public abstract class PDFSource {

	public abstract String getName();

	public abstract String getPath();

	public abstract boolean canSave();

	public abstract InputStream getInputStream() throws IOException;
}
