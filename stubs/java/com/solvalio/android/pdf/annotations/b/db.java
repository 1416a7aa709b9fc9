package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated rectangle annotation class
 * com.solvalio.android.pdf.annotations.b.db of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class db extends b_2 {
}
