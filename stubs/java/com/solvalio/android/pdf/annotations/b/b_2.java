package com.solvalio.android.pdf.annotations.b;

import com.solvalio.android.pdf.annotations.Annotation;

/*
 * Stand-in for the SDK's obfuscated base annotation class named b_2 in
 * com.solvalio.android.pdf.annotations.b of the Solvalio PDF SDK, which no registry serves.
 * ViewerController passes it to the annotation components.
 */
public class b_2 extends Annotation {
}
