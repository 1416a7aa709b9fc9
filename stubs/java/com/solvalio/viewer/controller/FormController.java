package com.solvalio.viewer.controller;

/*
 * Stand-in for com.solvalio.viewer.controller.FormController of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController. The stand-in document reads no forms.
 */
public class FormController {

	private final ViewerController controller;

	public FormController(ViewerController controller) {
		this.controller = controller;
	}
}
