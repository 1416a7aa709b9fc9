package com.solvalio.android.pdf.form;

/*
 * Stand-in for com.solvalio.android.pdf.form.SignatureField of the Solvalio PDF SDK, which no registry serves.
 * ViewerController only passes it on.
 */
public class SignatureField {
}
