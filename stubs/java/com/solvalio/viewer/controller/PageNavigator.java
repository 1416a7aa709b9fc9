package com.solvalio.viewer.controller;

/*
 * Stand-in for com.solvalio.viewer.controller.PageNavigator of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Implemented by ViewerController (pages are 1-based).
 */
public interface PageNavigator {

	void gotoPage(int pageNumber);
}
