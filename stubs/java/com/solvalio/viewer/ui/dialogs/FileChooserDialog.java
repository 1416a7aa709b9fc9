package com.solvalio.viewer.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.viewer.render.ViewerUtils;

import java.io.File;
import java.util.Vector;

/*
 * Stand-in for com.solvalio.viewer.ui.dialogs.FileChooserDialog of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Caller: ViewerController.showFileChooser. It lists the files with the
 * given extensions in the root directory; a tap picks one and closes it.
 */
public class FileChooserDialog extends Dialog {

	private final Vector<String> paths = new Vector<String>();
	private String selectedFile;

	public FileChooserDialog(Activity activity, Vector<String> extensions) {
		super(activity);
		Vector<String> names = new Vector<String>();
		File[] files = ViewerUtils.getRootDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
				if (file.isFile() && extensions.contains(extension)) {
					names.add(name);
					paths.add(file.getPath());
				}
			}
		}
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedFile = paths.get(position);
				dismiss();
			}
		});
		setContentView(list);
	}

	public String getSelectedFile() {
		return selectedFile;
	}
}
