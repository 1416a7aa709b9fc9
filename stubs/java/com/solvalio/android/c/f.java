package com.solvalio.android.c;

/*
 * Stand-in for the SDK's obfuscated scroll position class
 * com.solvalio.android.c.f of the Solvalio PDF SDK, which no registry serves.
 * Callers: ContinuousPageLayout (makes one), DocumentLoadTask (reads it):
 * e() is the 0-based page index, d() and c() the x and y offset on the page,
 * b() the zoom.
 */
public class f {

	private final int pageIndex;
	private final int x;
	private final int y;
	private final float zoom;

	public f(int pageIndex, int x, int y, float zoom) {
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public float b() {
		return zoom;
	}

	public int c() {
		return y;
	}

	public int d() {
		return x;
	}

	public int e() {
		return pageIndex;
	}
}
