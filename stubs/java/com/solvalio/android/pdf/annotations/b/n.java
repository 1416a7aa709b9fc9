package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated field widget annotation class
 * com.solvalio.android.pdf.annotations.b.n of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.createEditableComponent.
 */
public class n extends o {

	protected Object field;

	public Object getField() {
		return field;
	}
}
