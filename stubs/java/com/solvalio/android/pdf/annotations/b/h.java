package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated line annotation class
 * com.solvalio.android.pdf.annotations.b.h of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class h extends b_2 {
}
