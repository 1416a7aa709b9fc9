package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated check box field widget annotation class
 * com.solvalio.android.pdf.annotations.b.c of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class c extends n {
}
