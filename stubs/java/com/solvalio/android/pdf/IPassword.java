package com.solvalio.android.pdf;

/*
 * Stand-in for com.solvalio.android.pdf.IPassword of the Solvalio PDF SDK,
 * which no registry serves. Implemented by ViewerController.
 */
public interface IPassword {

	String[] getPasswords();
}
