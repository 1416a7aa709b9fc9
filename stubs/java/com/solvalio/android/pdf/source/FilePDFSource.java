package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for com.solvalio.android.pdf.source.FilePDFSource of the Solvalio
 * PDF SDK, which no registry serves. Callers: ViewerController,
 * DocumentLoadTask, PDFDocument.
 */
public class FilePDFSource extends PDFSource {

	private final String path;

	public FilePDFSource(String path) {
		this.path = path;
	}

	@Override
	public String getName() {
		return new File(path).getName();
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean canSave() {
		return true;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(path);
	}
}
