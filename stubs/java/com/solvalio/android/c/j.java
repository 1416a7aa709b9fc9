package com.solvalio.android.c;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the SDK's obfuscated user interface string class
 * com.solvalio.android.c.j of the Solvalio PDF SDK, which no registry serves.
 * Callers: ViewerController, PageLayout, DocumentLoadTask (and, through
 * StringResources, ProgressTextSearch). It holds English text for the keys
 * that those callers ask for; any other key comes back as it is.
 */
public class j {

	private static final Map<String, String> STRINGS = new HashMap<String, String>();

	static {
		STRINGS.put("", "Cannot launch");
		STRINGS.put("savedas", "Saved as");
		STRINGS.put("savingdocument", "Saving document...");
		STRINGS.put("CannotSaveSignedDocument", "A signed document can't be saved over itself");
		STRINGS.put("cannotlocate", "Cannot locate");
		STRINGS.put("enterpagenumber", "Enter page number");
		STRINGS.put("encrypteddocument", "Encrypted document");
		STRINGS.put("pleaseenterpassword", "Please enter the password");
		STRINGS.put("save", "Save");
		STRINGS.put("saveas", "Save as");
		STRINGS.put("enterzoompercent", "Enter zoom percent");
		STRINGS.put("enablejs", "Enable JavaScript");
		STRINGS.put("of", "of");
		STRINGS.put("ranoutofmemory", "Ran out of memory");
		STRINGS.put("errorloading", "Error loading the document");
		STRINGS.put("loadingdocument", "Loading document...");
		STRINGS.put("searching", "Searching...");
	}

	public static String b(String key) {
		String text = STRINGS.get(key);
		return text == null ? key : text;
	}
}
