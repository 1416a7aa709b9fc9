package com.solvalio.android.pdf.annotations.b;

/*
 * Stand-in for the SDK's obfuscated stamp annotation class
 * com.solvalio.android.pdf.annotations.b.g of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only tests for it with instanceof.
 */
public class g extends b_2 {
}
