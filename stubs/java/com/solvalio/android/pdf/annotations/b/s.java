package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated button-like field widget annotation class
 * com.solvalio.android.pdf.annotations.b.s of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class s extends n {
}
