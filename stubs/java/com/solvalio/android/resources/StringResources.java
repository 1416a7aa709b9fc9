package com.solvalio.android.resources;

import com.solvalio.android.c.j;

/*
 * Stand-in for com.solvalio.android.resources.StringResources of the Solvalio PDF SDK, which no registry serves.
 * Caller: ProgressTextSearch. It looks the key up among the stand-in's
 * strings (com.solvalio.android.c.j).
 */
public class StringResources {

	public static String getString(String key) {
		return j.b(key);
	}
}
