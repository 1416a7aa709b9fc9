package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated link annotation class
 * com.solvalio.android.pdf.annotations.b.hb of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class hb extends b_2 {
}
