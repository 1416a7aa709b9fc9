package com.solvalio.viewer.render;

/*
 * Stand-in for com.solvalio.viewer.render.ViewPool of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: PageRenderer, which makes a new pool (of the given capacity) to
 * reset it and locks on it.
 */
public class ViewPool {

	private final int capacity;

	public ViewPool(int capacity) {
		this.capacity = capacity;
	}
}
