package com.solvalio.android.pdf.e;

/*
 * Stand-in for the SDK's obfuscated string helper class
 * com.solvalio.android.pdf.e.p of the Solvalio PDF SDK, which no registry serves.
 * Caller: ViewerController: f(Object) is true for null or an empty string,
 * d(String, String) tells whether two strings (or two nulls) are equal.
 */
public class p {

	public static boolean f(Object o) {
		return o == null || o.toString().length() == 0;
	}

	public static boolean d(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
