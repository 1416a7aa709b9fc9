package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated polygon/polyline annotation class
 * com.solvalio.android.pdf.annotations.b.gb of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.createPropsDialog (ld() is true for a polyline).
 */
public class gb extends b_2 {

	protected boolean polyline;

	public boolean ld() {
		return polyline;
	}
}
