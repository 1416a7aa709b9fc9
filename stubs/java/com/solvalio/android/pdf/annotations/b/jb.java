package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated ink annotation class
 * com.solvalio.android.pdf.annotations.b.jb of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class jb extends b_2 {
}
