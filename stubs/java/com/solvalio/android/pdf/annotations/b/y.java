package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated markup annotation class
 * com.solvalio.android.pdf.annotations.b.y of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class y extends b_2 {
}
