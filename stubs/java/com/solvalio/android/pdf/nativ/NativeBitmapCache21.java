package com.solvalio.android.pdf.nativ;

import com.solvalio.viewer.render.JavaBitmapCache;

/*
 * Stand-in for com.solvalio.android.pdf.nativ.NativeBitmapCache21 of the Solvalio PDF SDK, which no registry serves.
 * Caller: PageRenderer. The stand-in has no native library, so it reports
 * itself unavailable and PageRenderer falls back to JavaBitmapCache.
 */
public class NativeBitmapCache21 extends JavaBitmapCache {

	public static boolean isNativeAvailable() {
		return false;
	}
}
