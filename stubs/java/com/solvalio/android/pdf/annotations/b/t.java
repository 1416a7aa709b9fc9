package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated text field widget annotation class
 * com.solvalio.android.pdf.annotations.b.t of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class t extends n {
}
