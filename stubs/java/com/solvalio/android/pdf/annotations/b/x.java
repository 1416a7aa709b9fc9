package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated choice field widget annotation class
 * com.solvalio.android.pdf.annotations.b.x of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class x extends n {
}
