package com.solvalio.android.pdfProcess;

import android.app.Activity;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for com.solvalio.android.pdfProcess.PDFDocument of the Solvalio PDF
 * SDK, which no registry serves. Callers: the app (DataStore.7/11/12,
 * BookFragment.10) and com.solvalio.viewer (ViewerController, PageLayout,
 * ContinuousPageLayout, DocumentLoadTask, PageRenderer).
 *
 * It reads the page tree of a plain PDF whose objects are written out (not
 * packed in compressed object streams): from the trailer's /Root to /Pages,
 * down the /Kids, each /Type /Page with its /MediaBox and /Rotate, inherited
 * from the /Pages above it where the page has none, and the page's /Contents
 * streams that are not compressed (no /Filter), for TextSearch. It reads no
 * annotations or forms and does not decrypt; passwords are not asked for.
 * Saving writes back the bytes it read. A new document has the source of a
 * document read from a stream, an empty one.
 */
public class PDFDocument {

	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*(?:\\[([^\\]]*)\\]|(\\d+)\\s+(\\d+)\\s+R)");
	private static final Pattern ARRAY = Pattern.compile("\\[([^\\]]*)\\]");
	private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+(-?\\d+)");
	private static final Pattern CONTENTS = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");

	private final Vector<PDFPage> pages = new Vector<PDFPage>();
	private final Vector<DocumentChangeListener> listeners = new Vector<DocumentChangeListener>();
	private final Map<String, String> objects = new HashMap<String, String>();
	private final Map<String, String> streams = new HashMap<String, String>();
	private PDFSource source;
	private byte[] data;
	private boolean modified;

	public PDFDocument() throws PDFException {
		source = new InputStreamPDFSource(new ByteArrayInputStream(new byte[0]));
	}

	public PDFDocument(PDFSource source, IPassword password, Activity activity) throws PDFException {
		this.source = source;
		try {
			InputStream in = source.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				data = out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PDFException("Can't read " + source.getName() + ": " + e);
		}
		readPages();
	}

	public PDFDocument(String path, IPassword password) throws PDFException {
		this(new FilePDFSource(path), password, null);
	}

	public PDFDocument(InputStream in, IPassword password) throws PDFException {
		this(new InputStreamPDFSource(in), password, null);
	}

	private void readPages() throws PDFException {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new PDFException("Not a PDF file");
		}
		// Later definitions (incremental updates) replace earlier ones.
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			String body = object.group(3);
			int stream = body.indexOf("stream");
			objects.put(object.group(1) + " " + object.group(2), stream < 0 ? body : body.substring(0, stream));
			int end = body.lastIndexOf("endstream");
			if (end > stream && !body.substring(0, stream).contains("/Filter")) {
				streams.put(object.group(1) + " " + object.group(2), body.substring(stream + 6, end));
			}
		}
		String root = null;
		Matcher rootRef = ROOT.matcher(text);
		while (rootRef.find()) {
			root = rootRef.group(1) + " " + rootRef.group(2);
		}
		String catalog = root == null ? null : objects.get(root);
		Matcher pagesRef = catalog == null ? null : PAGES.matcher(catalog);
		if (pagesRef == null || !pagesRef.find()) {
			throw new PDFException("No page tree found (compressed object streams are not read)");
		}
		addPages(pagesRef.group(1) + " " + pagesRef.group(2), null, 0, 0);
		if (pages.isEmpty()) {
			throw new PDFException("The PDF has no pages");
		}
	}

	private void addPages(String ref, float[] box, int rotate, int depth) throws PDFException {
		String node = objects.get(ref);
		if (node == null || depth > 64) {
			throw new PDFException("Page tree object " + ref + " not found");
		}
		Matcher mediaBox = MEDIA_BOX.matcher(node);
		if (mediaBox.find()) {
			box = readBox(mediaBox);
		}
		Matcher rotation = ROTATE.matcher(node);
		if (rotation.find()) {
			rotate = Integer.parseInt(rotation.group(1));
		}
		if (PAGE.matcher(node).find()) {
			if (box == null) {
				throw new PDFException("Page " + (pages.size() + 1) + " has no /MediaBox");
			}
			float width = Math.abs(box[2] - box[0]);
			float height = Math.abs(box[3] - box[1]);
			boolean turned = rotate % 180 != 0;
			StringBuilder contents = new StringBuilder();
			Matcher contentsRef = CONTENTS.matcher(node);
			Matcher stream = REF.matcher(contentsRef.find() ? contentsRef.group(0) : "");
			while (stream.find()) {
				String text = streams.get(stream.group(1) + " " + stream.group(2));
				contents.append(text == null ? "" : text).append('\n');
			}
			pages.add(new PDFPage(this, pages.size(), turned ? height : width, turned ? width : height, contents.toString()));
		} else {
			Matcher kids = KIDS.matcher(node);
			if (kids.find()) {
				Matcher kid = REF.matcher(kids.group(1));
				while (kid.find()) {
					addPages(kid.group(1) + " " + kid.group(2), box, rotate, depth + 1);
				}
			}
		}
	}

	private float[] readBox(Matcher mediaBox) throws PDFException {
		String numbers = mediaBox.group(1);
		if (numbers == null) {
			String boxObject = objects.get(mediaBox.group(2) + " " + mediaBox.group(3));
			Matcher array = boxObject == null ? null : ARRAY.matcher(boxObject);
			if (array == null || !array.find()) {
				throw new PDFException("Bad /MediaBox");
			}
			numbers = array.group(1);
		}
		String[] parts = numbers.trim().split("\\s+");
		if (parts.length != 4) {
			throw new PDFException("Bad /MediaBox [" + numbers + "]");
		}
		float[] box = new float[4];
		try {
			for (int i = 0; i < 4; i++) {
				box[i] = Float.parseFloat(parts[i]);
			}
		} catch (NumberFormatException e) {
			throw new PDFException("Bad /MediaBox [" + numbers + "]");
		}
		return box;
	}

	public PDFPage getPage(int index) {
		return index >= 0 && index < pages.size() ? pages.get(index) : null;
	}

	public int getPageCount() {
		return pages.size();
	}

	public PDFSource getPDFSource() {
		return source;
	}

	public File getFile() {
		return source instanceof FilePDFSource ? new File(source.getPath()) : null;
	}

	public AcroForm getAcroForm() {
		return null; // forms are not read
	}

	public void addDocumentListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	public void signDocument(SignatureField field, SigningInformation info, String path) throws IOException, PDFException {
		throw new PDFException("Signing is not available in the PDF stand-in");
	}

	public void saveCopy(String path) throws IOException, PDFException {
		if (data == null || modified) {
			throw new PDFException("The PDF stand-in can only save the PDF that it read, unchanged");
		}
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public void saveDocument() throws IOException, PDFException {
		if (getFile() == null) {
			throw new PDFException("The document has no file to save to");
		}
		saveCopy(getFile().getPath());
	}

	public void flattenFields(boolean visibleOnly, boolean includeSignatures) {
		// No form fields are read, so there is nothing to flatten.
	}

	public void appendNewPage(float width, float height) throws PDFException {
		pages.add(new PDFPage(this, pages.size(), width, height, ""));
		modified = true;
	}

	public void setIsDocumentModified(boolean modified) throws PDFException {
		this.modified = modified;
	}

	public static String getVersion() {
		return "stand-in";
	}
}
