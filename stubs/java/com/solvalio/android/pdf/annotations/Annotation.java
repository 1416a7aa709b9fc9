package com.solvalio.android.pdf.annotations;

/*
 * Stand-in for com.solvalio.android.pdf.annotations.Annotation of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController. The stand-in document reads no annotations.
 */
public class Annotation {

	protected boolean hidden;

	public boolean isHidden() {
		return hidden;
	}
}
