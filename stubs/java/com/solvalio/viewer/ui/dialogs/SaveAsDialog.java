package com.solvalio.viewer.ui.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.viewer.controller.ViewerController;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.File;

/*
 * Stand-in for com.solvalio.viewer.ui.dialogs.SaveAsDialog of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.showSaveDialog. It asks for a file name in the
 * given folder (the root directory when there is none) and saves there.
 */
public class SaveAsDialog extends Dialog {

	protected final ViewerController controller;

	public SaveAsDialog(ViewerController controller, File folder, String fileName) {
		super(controller.getActivity());
		this.controller = controller;
		final File dir = folder != null ? folder : ViewerUtils.getRootDirectory();
		final EditText name = new EditText(getContext());
		name.setText(fileName);
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				save(new File(dir, name.getText().toString()).getPath());
			}
		});
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(ok);
		setContentView(layout);
	}

	protected void save(String path) {
		controller.saveTo(path);
	}
}
