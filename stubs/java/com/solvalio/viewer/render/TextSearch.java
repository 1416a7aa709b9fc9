package com.solvalio.viewer.render;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.solvalio.viewer.controller.ViewerController;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for com.solvalio.viewer.render.TextSearch of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Subclassed by ProgressTextSearch. The search, run on the main thread after
 * search() returns, looks for the words (ignoring case) in the literal
 * strings that the text operators Tj, TJ, ' and " show in each page's content
 * streams, gives each page's matches with its index, then shows the no-match
 * message if there were none. Compressed (/Filter) content streams, hex
 * strings and font encodings are not read, so their text is not found.
 */
public class TextSearch implements DialogInterface.OnCancelListener {

	private static final String DELIMITERS = "()<>[]{}/% \t\r\n\f";

	protected ViewerController mViewer;
	protected String mSearchFor;
	protected SearchListener mListener;
	protected Rect mObscuredArea = new Rect();
	protected Vector<SearchResult> mSearchResults = new Vector<SearchResult>();
	private boolean cancelled;

	public TextSearch(ViewerController viewer, String searchFor, SearchListener listener) {
		mViewer = viewer;
		mSearchFor = searchFor;
		mListener = listener;
	}

	public void search() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				int pages = mViewer.getDocument2() == null ? 0 : mViewer.getDocument2().getPageCount();
				Pattern word = Pattern.compile(Pattern.quote(mSearchFor), Pattern.CASE_INSENSITIVE);
				for (int i = 0; i < pages && !cancelled; i++) {
					Vector<SearchResult> results = new Vector<SearchResult>();
					Matcher match = word.matcher(shownText(mViewer.getDocument2().getPage(i).getContents()));
					while (match.find()) {
						results.add(new SearchResult());
					}
					pageFinishedSearch(results, i);
				}
				if (!cancelled && mSearchResults.size() == 0) {
					showNoMatchMessage();
				}
			}
		});
	}

	/**
	 * The literal strings that Tj, TJ, ' and " show in a content stream; a
	 * new line where ', ", Td, TD, Tm, T* or BT moves to another line.
	 */
	private static String shownText(String contents) {
		StringBuilder shown = new StringBuilder();
		StringBuilder operands = new StringBuilder();
		for (int i = 0; i < contents.length(); i++) {
			char c = contents.charAt(i);
			if (c == '(') {
				i = readString(contents, i + 1, operands);
			} else if (c == '<') {
				i = contents.startsWith("<<", i) ? i + 1 : last(contents, i, ">"); // a dictionary, or a hex string skipped
			} else if (c == '%' || c == '/') {
				i = last(contents, i, c == '%' ? "\r\n" : DELIMITERS); // a comment or a name, skipped
			} else if (Character.isLetter(c) || c == '\'' || c == '"') {
				int start = i;
				i = last(contents, i, DELIMITERS);
				String operator = contents.substring(start, i + 1);
				if (operator.matches("'|\"|T[dDm*]|BT")) {
					shown.append('\n');
				}
				if (operator.matches("Tj|TJ|'|\"")) {
					shown.append(operands);
				}
				operands.setLength(0);
			}
		}
		return shown.toString();
	}

	/**
	 * Appends the literal string whose text starts at i (after its '('),
	 * unescaped; returns the index of its closing ')'.
	 */
	private static int readString(String s, int i, StringBuilder out) {
		for (int depth = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				int octal = i;
				while (octal < i + 3 && octal < s.length() && s.charAt(octal) >= '0' && s.charAt(octal) <= '7') {
					octal++;
				}
				if (octal > i) {
					c = (char) (Integer.parseInt(s.substring(i, octal), 8) & 0xff);
					i = octal - 1;
				} else if (c == '\r' || c == '\n') {
					i += c == '\r' && s.startsWith("\n", i + 1) ? 1 : 0;
					continue; // the string goes on on the next line
				} else if ("nrtbf".indexOf(c) >= 0) {
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
			out.append(c);
		}
		return i;
	}

	/** The index of the last character from i on before one of the given characters or the end. */
	private static int last(String s, int i, String ends) {
		while (i + 1 < s.length() && ends.indexOf(s.charAt(i + 1)) < 0) {
			i++;
		}
		return i;
	}

	protected void pageFinishedSearch(Vector<SearchResult> thisPageResults, int pageIndex) {
		mSearchResults.addAll(thisPageResults);
	}

	protected void showNoMatchMessage() {
		ViewerUtils.showMessage(mViewer.getActivity(), "No match for " + mSearchFor);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
	}
}
