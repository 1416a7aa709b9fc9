package com.solvalio.android.pdf.e;

import com.solvalio.viewer.controller.ViewerController;

/*
 * Stand-in for the SDK's obfuscated form submit listener class
 * com.solvalio.android.pdf.e.bb of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction, which hands it to form.b.l.b.
 */
public class bb {

	private final ViewerController viewer;

	public bb(ViewerController viewer) {
		this.viewer = viewer;
	}
}
