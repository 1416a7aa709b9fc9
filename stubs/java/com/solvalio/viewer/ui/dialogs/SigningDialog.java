package com.solvalio.viewer.ui.dialogs;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.ViewerController;

import java.io.File;

/*
 * Stand-in for com.solvalio.viewer.ui.dialogs.SigningDialog of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.createSigningDialog. Like SaveAsDialog, it asks
 * for the new file's name, then signs and saves there.
 */
public class SigningDialog extends SaveAsDialog {

	private final SignatureField field;
	private final SigningInformation info;

	public SigningDialog(SignatureField field, SigningInformation info, ViewerController controller, File folder, String fileName, File sourceFile) {
		super(controller, folder, fileName);
		this.field = field;
		this.info = info;
	}

	@Override
	protected void save(String path) {
		controller.signAndSave(info, field, path);
	}
}
