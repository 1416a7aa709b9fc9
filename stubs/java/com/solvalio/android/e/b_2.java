package com.solvalio.android.e;

import android.util.Log;

/*
 * Stand-in for the SDK's obfuscated error log class named b_2 in
 * com.solvalio.android.e of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController.handleAction. It writes the error to the log.
 */
public class b_2 {

	public static void b(Throwable t) {
		Log.e("PDF", "PDF error", t);
	}
}
