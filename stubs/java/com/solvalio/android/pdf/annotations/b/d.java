package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated oval annotation class
 * com.solvalio.android.pdf.annotations.b.d of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class d extends b_2 {
}
