package com.solvalio.android.pdf.errors;

/*
 * Stand-in for com.solvalio.android.pdf.errors.PDFErrorHandling of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.init. The stand-in uses no fonts, so the setting
 * is only kept.
 */
public class PDFErrorHandling {

	private static boolean useSubstituteFont;

	public static void setUseSubstituteFont(boolean use) {
		useSubstituteFont = use;
	}
}
