package com.solvalio.viewer.views;

/*
 * Stand-in for com.solvalio.viewer.views.PageViewOverlay of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * ViewerController only keeps one (setPageViewOverlay/getPageViewOverlay).
 */
public class PageViewOverlay {
}
