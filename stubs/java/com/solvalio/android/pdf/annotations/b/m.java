package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated text note annotation class
 * com.solvalio.android.pdf.annotations.b.m of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.createComponent, which reads and resets the
 * note's flag with hc() and d(boolean).
 */
public class m extends b_2 {

	protected boolean flag;

	public boolean hc() {
		return flag;
	}

	public void d(boolean flag) {
		this.flag = flag;
	}
}
