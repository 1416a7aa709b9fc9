package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated button field widget annotation class
 * com.solvalio.android.pdf.annotations.b.j of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class j extends n {
}
