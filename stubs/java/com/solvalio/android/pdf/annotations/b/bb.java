package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated free text annotation class
 * com.solvalio.android.pdf.annotations.b.bb of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class bb extends b_2 {
}
