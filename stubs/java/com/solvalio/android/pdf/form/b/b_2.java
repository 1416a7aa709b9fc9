package com.solvalio.android.pdf.form.b;

/*
 * Stand-in for the SDK's obfuscated form field class named b_2 in
 * com.solvalio.android.pdf.form.b of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.createEditableComponent (lb() is non-null for a
 * field made of several widgets).
 */
public class b_2 {

	protected Object kids;

	public Object lb() {
		return kids;
	}
}
