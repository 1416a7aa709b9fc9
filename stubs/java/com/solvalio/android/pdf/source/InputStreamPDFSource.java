package com.solvalio.android.pdf.source;

import java.io.InputStream;

/*
 * Stand-in for com.solvalio.android.pdf.source.InputStreamPDFSource of the
 * Solvalio PDF SDK, which no registry serves. Callers: DocumentLoadTask,
 * PDFDocument. A stream has no name or path and can't be saved back.
 */
public class InputStreamPDFSource extends PDFSource {

	private final InputStream in;

	public InputStreamPDFSource(InputStream in) {
		this.in = in;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public boolean canSave() {
		return false;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}
}
