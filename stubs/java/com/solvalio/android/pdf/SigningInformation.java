package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.SigningInformation of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only passes it on.
 */
public class SigningInformation {
}
