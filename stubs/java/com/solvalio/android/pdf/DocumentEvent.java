package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.DocumentEvent of the Solvalio PDF SDK, which no registry serves.
 * Read by ViewerController.documentChanged. The stand-in document never
 * changes, so it sends no events.
 */
public class DocumentEvent {

	private int eventType;
	private int pageIndex;
	private Object object;

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
